package com.belvonor.cloudphone.ui.phone;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 云手机界面。
 */
public class PhoneActivity extends AppCompatActivity {

    public static class TempState {
        public int phoneStatus;
        public int restartCheckPhoneResult;

        public TempState() {
        }
    }
}
