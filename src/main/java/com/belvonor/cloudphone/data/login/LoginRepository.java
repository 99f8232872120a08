/*
 * Keeps one lazily created instance. The data source passed on the first getInstance call is the
 * one kept, and the arguments of later calls are ignored.
 */
package com.belvonor.cloudphone.data.login;

/**
 * Class that requests authentication from the remote data source.
 */
public class LoginRepository {

    private static volatile LoginRepository instance;

    private final LoginDataSource dataSource;

    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }
}
