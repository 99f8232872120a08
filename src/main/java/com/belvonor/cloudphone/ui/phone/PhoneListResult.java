/*
 * Carries the outcome of a phone list load. The list constructor leaves serverErrorType at 0, and
 * the error constructor leaves phones null, so a caller can tell which case occurred.
 */
package com.belvonor.cloudphone.ui.phone;

import androidx.annotation.Nullable;

import com.belvonor.cloudphone.data.Phone;

import java.util.List;

/**
 * Phone list result : success (phone list) or server error type.
 */
public class PhoneListResult {
    @Nullable
    List<Phone> phones;
    int serverErrorType;

    public PhoneListResult(@Nullable List<Phone> phones) {
        this.phones = phones;
    }

    public PhoneListResult(int serverErrorType) {
        this.serverErrorType = serverErrorType;
    }

    @Nullable
    public List<Phone> getPhones() {
        return phones;
    }

    public int getServerErrorType() {
        return serverErrorType;
    }
}
