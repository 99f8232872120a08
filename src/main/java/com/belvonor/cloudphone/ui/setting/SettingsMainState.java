/*
 * Carries the outcome of a phone restart from SettingsViewModel to its observers as one of
 * RESULT_OK, RESULT_NET_FAIL or RESULT_FAIL.
 */
package com.belvonor.cloudphone.ui.setting;

public class SettingsMainState {

    private Integer restartPhoneError;

    public SettingsMainState(Integer restartPhoneError) {
        this.restartPhoneError = restartPhoneError;
    }
    public static final int RESULT_OK = 0;
    public static final int RESULT_NET_FAIL = -1;
    public static final int RESULT_FAIL = 1;
    public Integer getRestartPhoneError() {
        return restartPhoneError;
    }

}
