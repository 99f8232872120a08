/*
 * Gives ViewModelProvider a way to build SettingsViewModel, whose constructor needs the
 * Application held here.
 */
package com.belvonor.cloudphone.ui.setting;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class SettingsViewModelFactory implements ViewModelProvider.Factory {
	private final Application application;

	public SettingsViewModelFactory(Application application) {
		this.application = application;
	}

	@Override
	public <T extends ViewModel> T create(Class<T> modelClass) {
		// True when the requested class is SettingsViewModel or one of its supertypes; any other
		// class throws IllegalArgumentException.
		if (modelClass.isAssignableFrom(SettingsViewModel.class)) {
			return (T) new SettingsViewModel(application);
		}
		throw new IllegalArgumentException("Unknown ViewModel class");
	}
	
}
