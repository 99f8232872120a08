/*
 * Shows the forgotten-password screen by inflating R.layout.activity_forget_password, with no
 * further logic.
 */
package com.belvonor.cloudphone.ui.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvonor.cloudphone.R;

public class ForgetPasswordActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
    }
}
