/*
 * Creates PhoneViewModel for ViewModelProvider, passing it the Application given to this factory's
 * constructor. Requests for any other ViewModel class fail with IllegalArgumentException.
 */
package com.belvonor.cloudphone.ui.phone;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class PhoneViewModelFactory implements ViewModelProvider.Factory {

    private final Application application;

    public PhoneViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(PhoneViewModel.class)) {
            return (T) new PhoneViewModel(application);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
