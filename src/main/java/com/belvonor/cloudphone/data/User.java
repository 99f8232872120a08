/*
 * Holds a user's name, password and authentication mode in public mutable fields; the two-argument
 * constructor delegates to the three-argument one.
 */
package com.belvonor.cloudphone.data;

public class User {

    public String username;
    public String password;
    /**
     * Kept when the constructor gets a null authmode.
     */
    public String authmode = "database";

    public User(String username, String password) {
        this(username, password, null);
    }

    public User(String username, String password, String authmode) {
        this.username = username;
        this.password = password;
        // Field initializers run before this body, so skipping the assignment keeps the default;
        // any non-null string, even an empty one, replaces it.
        if (authmode != null) {
            this.authmode = authmode;
        }
    }

    @Override
    public String toString() {
        // The output includes the password as-is.
        return "User{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", authmode='" + authmode + '\'' +
                '}';
    }
}
