/*
 * Activity base that only forwards onCreate to AppCompatActivity and adds no setup of its own.
 */
package com.belvonor.cg.android.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseRenderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
