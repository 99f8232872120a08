/*
 * Wraps a single token string. JWT() returns it with a "JWT " prefix; a null token gives "JWT
 * null".
 */
package com.belvonor.cg.android.core.http.entity;

public class Token {
    public String token;

    public String JWT() {
        return "JWT " + token;
    }

    @Override
    public String toString() {
        return "Token{" +
                "token='" + token + '\'' +
                '}';
    }
}
