/*
 * Shows customer-service contacts: a hotline number that can be dialled directly and a QQ group
 * entry opened through a URI. The contact data is fetched from the server when the view is created
 * and again each time the fragment is shown after being hidden. A 200 response is cached in
 * preferences under "customer_information", kept in a field and written into both text views. The
 * click handlers read the cached copy rather than calling the network. The CALL_PHONE permission
 * is requested when the view is created but checked only when the number is tapped.
 */
package com.belvonor.cloudphone.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.api.ApiClient;
import com.belvonor.cloudphone.api.PhoneService;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.ContactInformation;
import com.belvonor.cloudphone.utils.PermissionUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 云手机空间模块显示与业务
 */
public class PhoneListFragment extends Fragment {

    private static final String TAG = "PhoneFragment";


    private TextView mCustomerServicePhone;
    private TextView mQqNum;
    /**
     * Holds the last body received with status 200, and stays null until a fetch succeeds in this
     * fragment instance.
     */
    private ContactInformation mContactInformation;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged: " + hidden);
        // Runs when a hosting transaction hides or shows this fragment. Data is refreshed on show
        // only, not on hide.
        if (!hidden) {

            updateCustomerInformation();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // The container supplies layout params, and false leaves attaching the view to the
        // fragment framework.
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_phone_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated: ");

        mCustomerServicePhone = view.findViewById(R.id.customer_service_phone);
        mQqNum = view.findViewById(R.id.jump_qq);

        // The result callback is empty because the grant is checked again on each tap.
        PermissionUtils.request(getActivity(), Manifest.permission.CALL_PHONE, result -> {
        });
        //拨打电话
        mCustomerServicePhone.setOnClickListener(v -> {
            ContactInformation information = (ContactInformation) PreferenceUtil.getObject(PhoneApp.getAppContext(), "customer_information");
            // Does nothing when nothing is cached yet or the cached phone number is empty.
            if (information == null || TextUtils.isEmpty(information.telephone)) {
                LogUtils.eTag(TAG, "客服电话为空。");
                return;
            }
            if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.CALL_PHONE)) {
                //直接拨打客服电话
                Intent dialIntent = new Intent();
                // ACTION_CALL places the call without the dialler confirming, which is why the
                // CALL_PHONE grant is checked first.
                dialIntent.setAction(Intent.ACTION_CALL);
                dialIntent.setData(Uri.parse("tel:" + information.telephone));
                startActivity(dialIntent);
            } else {
                ToastUtils.showToast("请打开拨打开电话权限。");
            }
        });

        //qq加群
        mQqNum.setOnClickListener(v -> {
            ContactInformation information = (ContactInformation) PreferenceUtil.getObject(PhoneApp.getAppContext(), "customer_information");
            if (mContactInformation == null || TextUtils.isEmpty(information.qqKeyAndroid)) {
                return;
            }
            joinQQGroup(information.qqKeyAndroid);
        });

        // First fetch for a fresh view; onHiddenChanged does not fire when the fragment is first
        // added visible.
        updateCustomerInformation();
    }

    private void updateCustomerInformation() {
        //获取手机后台用于显示的QQ群号码和热线号码。
        LogUtils.iTag(TAG, "向web端发送请求，获取客服联系方式。");
        PhoneService phoneService = ApiClient.getClient().create(PhoneService.class);
        Call<ContactInformation> call = phoneService.getContactInformation();
        call.enqueue(new Callback<ContactInformation>() {
            @Override
            public void onResponse(Call<ContactInformation> call, Response<ContactInformation> response) {
                int code = response.code();
                if (code == 200) {
                    // The body is cached before the views are updated, so taps made after this
                    // point use the new data.
                    mContactInformation = response.body();
                    LogUtils.iTag(TAG, "请求客服联系方式成功，" + mContactInformation.toString());

                    PreferenceUtil.saveObject(PhoneApp.getAppContext(), "customer_information", mContactInformation);
                    // The views are assigned in onViewCreated; these checks skip the text updates
                    // if they are still unset.
                    if (mQqNum != null)
                        mQqNum.setText("QQ:" + mContactInformation.qqGroupNum);
                    if (mCustomerServicePhone != null)
                        mCustomerServicePhone.setText("TEL:" + mContactInformation.telephone.trim());
                } else {
                    LogUtils.eTag(TAG, "请求客服联系方式失败，" + "code == " + code);
                }
            }

            @Override
            public void onFailure(Call<ContactInformation> call, Throwable t) {
                // A failed request is only logged, so the views and the cached copy keep their
                // previous values.
                LogUtils.eTag(TAG, "onFailure() 请求客服联系方式失败." + Log.getStackTraceString(t));

            }
        });
    }

    /**
     * Opens the QQ URI built from CloudPhoneContents.QQ_OPEN_SDK_API plus the key. If no installed
     * app can handle it, startActivity throws, the error is logged and false is returned.
     */
    private boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(CloudPhoneContents.QQ_OPEN_SDK_API + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.eTag(TAG, Log.getStackTraceString(e));
            return false;
        }
    }
}
