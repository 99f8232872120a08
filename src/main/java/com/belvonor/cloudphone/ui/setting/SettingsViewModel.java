/*
 * Restarts the current cloud phone and reports the outcome through mSettingsMainLiveData. Calling
 * sendCloseOrOpenPhone with STOP_PHONE sends a stop request and, on HTTP 200, calls itself again
 * with START_PHONE. A 200 for that start posts RESULT_OK after 5 seconds. A non-200 reply at
 * either step posts RESULT_FAIL, and a transport error posts RESULT_NET_FAIL. The phone id is read
 * once from preferences when the model is built.
 */
package com.belvonor.cloudphone.ui.setting;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.data.Action;
import com.belvonor.cloudphone.data.Token;
import com.belvonor.cloudphone.net.DefaultDisposablePoolImpl;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.blankj.utilcode.util.LogUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsViewModel extends ViewModel {
	static final String TAG = SettingsViewModel.class.getName();
	private final Context mApplicationContext;
	private final DefaultDisposablePoolImpl heartDisposablePool;
	private MutableLiveData<SettingsMainState> mSettingsMainLiveData = new MutableLiveData<>();
	/**
	 * Read once in the constructor; an empty id makes sendCloseOrOpenPhone do nothing.
	 */
	private final String mPhoneParamsId;
	private Handler mHandler = new Handler();
	private final PhoneService phoneService;

	public SettingsViewModel(Application application) {
		this.mApplicationContext = application.getApplicationContext();
		phoneService = ApiClient.getClient().create(PhoneService.class);
		heartDisposablePool = new DefaultDisposablePoolImpl();
		mPhoneParamsId = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "current_phone_id", "");
	}

	public MutableLiveData<SettingsMainState> getSettingsMainLiveData() {
		return mSettingsMainLiveData;
	}

	/**
	 * Empties the disposable pool when the owning screen's scope ends.
	 */
	@Override
	protected void onCleared() {
		super.onCleared();
		LogUtils.iTag(TAG, "onCleared:");
		clearPool();
	}

	private void clearPool() {
		if (heartDisposablePool != null) {
			heartDisposablePool.clearPool();
		}
	}

	/**
	 * Does nothing and posts no state if the token is missing or invalid, or if no phone id is
	 * stored.
	 */
	protected void sendCloseOrOpenPhone(Action action) {
		Token token = PreferenceUtil.getPrefToken(PhoneApp.getAppContext());
		if (token != null && token.isValid() && !TextUtils.isEmpty(mPhoneParamsId)) {
			LogUtils.iTag(TAG, "sendCloseOrOpenPhone " + action);
			// 关闭当前手机调用关闭手机接口 并在成功 关闭后 调用开启接口
			Observable.create(emitter -> {
				// Wraps the enqueued Retrofit call so its reply becomes one emitted item or an
				// error. observeOn moves the result to the main thread, where LiveData.setValue
				// must run.
				Call<Void> call = phoneService.closeOrOpenPhone(token.getJWT(), mPhoneParamsId, action);
				call.enqueue(new Callback<Void>() {
					@Override
					public void onResponse(Call<Void> call, Response<Void> response) {
						emitter.onNext(response);
						emitter.onComplete();
					}

					@Override
					public void onFailure(Call<Void> call, Throwable t) {
						LogUtils.eTag(TAG, "onFailure: sendCloseOrOpenPhone");
						emitter.onError(t);
					}
				});
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> {
						Response<Void> response = (Response<Void>) result;
						int code = response.code();
						LogUtils.iTag(TAG, "sendCloseOrOpenPhone Action: = " + action + code);
						// Only a 200 continues the chain. For example, a 500 on the stop request
						// posts RESULT_FAIL, and the start request is never sent.
						if (code == 200) {
							if (action.equals(Action.STOP_PHONE)) {
								sendCloseOrOpenPhone(Action.START_PHONE);
							}else if(action.equals(Action.START_PHONE)){
								// RESULT_OK is posted 5000 ms after the start reply arrives, not
								// at once.
								mHandler.postDelayed(() -> mSettingsMainLiveData.setValue(new SettingsMainState(SettingsMainState.RESULT_OK)), 5000);
							}
						} else {
							mSettingsMainLiveData.setValue(new SettingsMainState(SettingsMainState.RESULT_FAIL));
						}
					}, error -> {
						LogUtils.eTag(TAG, "sendCloseOrOpenPhone error:" + error.getMessage());
						mSettingsMainLiveData.setValue(new SettingsMainState(SettingsMainState.RESULT_NET_FAIL));
					});
		}
	}

}
