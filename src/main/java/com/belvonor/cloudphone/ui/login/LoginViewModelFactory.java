/*
 * Creates LoginViewModel for ViewModelProvider, giving it the repository from
 * LoginRepository.getInstance with a new LoginDataSource. Requests for any other ViewModel class
 * fail with IllegalArgumentException.
 */
package com.belvonor.cloudphone.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.belvonor.cloudphone.data.login.LoginDataSource;
import com.belvonor.cloudphone.data.login.LoginRepository;

public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public  <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
