/*
 * Carries one login outcome to the screen's observer: each constructor sets only the token or an
 * error string resource id, leaving the other null, so observers check both getters.
 */
package com.belvonor.cloudphone.ui.login;

import androidx.annotation.Nullable;

import com.belvonor.cloudphone.data.Token;

/**
 * Authentication result : success (user details) or error message.
 */
class LoginResult {
    @Nullable
    private Token success;
    @Nullable
    private Integer error;

    LoginResult(@Nullable Integer error) {
        this.error = error;
    }

    LoginResult(@Nullable Token success) {
        this.success = success;
    }

    @Nullable
    Token getSuccess() {
        return success;
    }

    @Nullable
    Integer getError() {
        return error;
    }
}
