package com.belvonor.cloudphone.data.login;

/**
 * Class that handles authentication w/ login credentials; the requests themselves are sent by
 * LoginViewModel.
 */
public class LoginDataSource {
}
