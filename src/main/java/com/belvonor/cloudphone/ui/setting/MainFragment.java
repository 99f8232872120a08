/*
 * Builds the main settings page shown inside MineActivity: user name, plan expiry, a contact
 * popup, and rows that open other screens, restart the current cloud phone or log out.
 * onCreateView resolves the parent activity and gets the activity-scoped SettingsViewModel only
 * when the parent is a MineActivity. onViewCreated then observes the restart result and wires
 * every row. A confirmed restart sends a stop action through the ViewModel and shows a blocking
 * TipsErrorDialog, which the observer closes on success, finishing MineActivity, or turns into a
 * dismissible error. Logout clears the cached address, posts a token-invalid event on EventBus and
 * finishes the parent.
 */
package com.belvonor.cloudphone.ui.setting;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belvonor.cg.android.core.EventMessageInfo;
import com.belvonor.cloudphone.PhoneApp;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.content.CloudPhoneContents;
import com.belvonor.cloudphone.data.Action;
import com.belvonor.cloudphone.data.ContactInformation;
import com.belvonor.cloudphone.ui.BaseActivity;
import com.belvonor.cloudphone.ui.PhoneList2Activity;
import com.belvonor.cloudphone.ui.PhoneListActivity;
import com.belvonor.cloudphone.ui.phone.SelectPhoneActivity;
import com.belvonor.cloudphone.ui.webview.WebViewActivity;
import com.belvonor.cloudphone.ui.widget.TipsErrorDialog;
import com.belvonor.cloudphone.utils.FastClickUtils;
import com.belvonor.cloudphone.utils.PermissionUtils;
import com.belvonor.cloudphone.utils.PreferenceUtil;
import com.belvonor.cloudphone.utils.RomUtil;
import com.belvonor.cloudphone.utils.ToastUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class MainFragment extends Fragment {
    static final String TAG = MainFragment.class.getName();

    /**
     * Held weakly so the fragment does not keep a finished activity alive; each use re-checks
     * parent.get() with instanceof, which is false once the reference is cleared.
     */
    WeakReference<Object> parent;

    /**
     * Null unless the parent is a MineActivity; the restart observer in onViewCreated is
     * registered only when it is set.
     */
    SettingsViewModel mSettingsViewModel;
    
    /**
     * Created in the restart confirm and read by the restart observer; set back to null after a
     * successful restart closes it.
     */
    TipsErrorDialog mTipsErrorDialog;

    /**
     * The framework needs a public no-argument constructor to recreate fragments. Only the other
     * constructor sets parent; onCreateView sets it otherwise.
     */
    public MainFragment() {
    }

    public MainFragment(AppCompatActivity parent) {
        this.parent = new WeakReference<>(parent);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to the activity, so everything in MineActivity shares one SettingsViewModel. If
        // parent is not a MineActivity, the ViewModel stays null and restart results are not
        // observed.
        // A fragment recreated by the framework came through the no-argument constructor.
        if (parent == null) {
            parent = new WeakReference<>(getActivity());
        }
        if (parent.get() instanceof MineActivity) {
            mSettingsViewModel = new ViewModelProvider((MineActivity) parent.get(),
                    new SettingsViewModelFactory((Application) PhoneApp.getAppContext()))
                    .get(SettingsViewModel.class);
        }
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return LayoutInflater.from(getContext()).inflate(R.layout.settings_main, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (mSettingsViewModel != null) {
            // The activity is the lifecycle owner, so this observer stays active for the
            // activity's lifetime rather than only this view's.
            mSettingsViewModel.getSettingsMainLiveData().observe(getActivity(), restartPhoneState -> {
                int error = restartPhoneState.getRestartPhoneError();
                LogUtils.iTag(TAG, "onViewCreated: restartPhoneError = " + error);
                // On success, the dialog is closed and MineActivity finished only while a restart
                // dialog is showing; an OK result with no dialog open changes nothing.
                if (error == SettingsMainState.RESULT_OK) {
                    if (mTipsErrorDialog != null && mTipsErrorDialog.isShowing()) {
                        mTipsErrorDialog.dismiss();
                        mTipsErrorDialog = null;
                        if (parent.get() instanceof MineActivity) {
                            MineActivity mineActivity = (MineActivity) parent.get();
                            mineActivity.finish();
                        }
                    }
                } else {
                    // A non-OK result does not close the blocking dialog. It makes the dialog
                    // dismissible and replaces its text with an error, so the user can tap outside
                    // to leave.
                    mTipsErrorDialog.isNeedDismiss(true);
                    mTipsErrorDialog.setCanceledOnTouchOutside(true);
                    mTipsErrorDialog.setTipsText("重启失败，请稍候再试");
                }
            });
        }

        // The name row keeps its layout text when no user name is stored.
        String username = PreferenceUtil.getUsername(PhoneApp.getAppContext());
        if (!TextUtils.isEmpty(username)) {
            TextView userName = view.findViewById(R.id.user_name_tv);
            userName.setText(username);
        }

        view.findViewById(R.id.system_message).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("web_url", CloudPhoneContents.WebViewConstants.SYSTEM_MESSAGE_URL);
            intent.putExtra("is_click_notification", true);
            startActivity(intent);
        });


        // 个人用户有套餐到期时间
        RelativeLayout individualTimeLayout = view.findViewById(R.id.individual_time_rl);
        TextView stopTime = view.findViewById(R.id.phone_stop_time);
        TextView payView = view.findViewById(R.id.pay_phone);

        // Hidden by default; the individual-user check further down is the only place that shows
        // it again.
        individualTimeLayout.setVisibility(View.GONE);
        // The contact popup is wired only when customer info is stored under this key; otherwise
        // tapping the pay view does nothing.
        ContactInformation customerInfo = (ContactInformation) PreferenceUtil.getObject(PhoneApp.getAppContext(), "customer_information");
        if(customerInfo != null) {
            initPayPhoneView(payView, customerInfo);
        }

        // 定义重启相关view
        View restartView = view.findViewById(R.id.restart_view);
        RelativeLayout restartBtn = view.findViewById(R.id.restart_rl);

        restartBtn.setOnClickListener((v) -> {
            // FastClickUtils drops rapid repeat taps, so a double tap does not open two confirm
            // popups.
            if (!FastClickUtils.isFastClick()) {
                new XPopup.Builder(getActivity())
                        .asConfirm("", "是否确认重启？", "取消", "确认",
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        LogUtils.iTag(TAG, "设置页面，点击重启云手机。");
                                        // The stop request and dialog run only when the parent is
                                        // a MineActivity, which is also the only case in which
                                        // onCreateView created mSettingsViewModel.
                                        if (parent.get() instanceof MineActivity) {
                                            MineActivity mineActivity = (MineActivity) parent.get();
                                            // The restart is started by sending STOP_PHONE; its
                                            // outcome arrives through the LiveData observed in
                                            // onViewCreated.
                                            mSettingsViewModel.sendCloseOrOpenPhone(Action.STOP_PHONE);
                                            mTipsErrorDialog = new TipsErrorDialog(mineActivity,
                                                    mineActivity.getWindowManager());
                                            // Back presses and outside taps cannot cancel the
                                            // dialog until the observer reports a result.
                                            mTipsErrorDialog.setCanceledOnTouchOutside(false);
                                            mTipsErrorDialog.setCancelable(false);
                                            mTipsErrorDialog.isNeedDismiss(false);
                                            mTipsErrorDialog.setTipsText("正在重启，请稍等");
                                            mTipsErrorDialog.show();
                                        }

                                    }
                                }, null, false)
                        .show();


            }
        });

        //切换手机：我的云手机列表
        view.findViewById(R.id.switch_phone).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), PhoneListActivity.class));
        });

        //本地手机绑定
        view.findViewById(R.id.binding_phone).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), PhoneList2Activity.class));
        });

        //检测更新
        view.findViewById(R.id.check_update).setOnClickListener(v -> {
           ToastUtils.showToast("该功能正在开发中");
        });

        //帮助中心：客服联系方式
        view.findViewById(R.id.help).setOnClickListener(v -> {
           startActivity(new Intent(getActivity(), SelectPhoneActivity.class));
        });

        //意见反馈
        view.findViewById(R.id.feedback)
                .setOnClickListener(
                        (v) -> {
                            if (!FastClickUtils.isFastClick()) {
                                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                            }
                        });

        //切换账号
        view.findViewById(R.id.replace_user_account)
                .setOnClickListener(
                        (v) -> {
                            // Switching account takes the same logout path as the logout row, but
                            // without the fast-click guard.
                            logout();
                        });

        //退出登录
        view.findViewById(R.id.logout_tv).setOnClickListener(v -> {
                if (!FastClickUtils.isFastClick()) {
                    logout();
                }
        });

        //当前手机ID
        String currentServerId = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "current_phone_id", "");

        //是否为个人用户
        boolean individual = (boolean) PreferenceUtil.get(PhoneApp.getAppContext(), "is_individual_users", false);

        // Expiry text priority: a trial end time wins over the plan end time, and the expired text
        // is used only when both are empty. For example, an empty day with a set month shows the
        // plan end time. With all three unset, the row stays visible with its layout text.
        if (individual) {
            individualTimeLayout.setVisibility(View.VISIBLE);
            String month = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "individual_user_end_time", "");
            String day = (String) PreferenceUtil.get(PhoneApp.getAppContext(), "today_expire_time","");
            boolean isExpire = (boolean) PreferenceUtil.get(PhoneApp.getAppContext(), "is_expire", false);
            if (!TextUtils.isEmpty(day)) {
                LogUtils.iTag(TAG, "试用结束时间 " + day);
                stopTime.setText("试用结束时间:" + day);
            } else if (!TextUtils.isEmpty(month)) {
                LogUtils.iTag(TAG, "套餐到期时间 " + month);
                stopTime.setText("套餐到期时间:" + month);
            } else if (isExpire) {
                LogUtils.iTag(TAG, "已过期。");
                stopTime.setText("已过期");
            }
        }
        // The restart row and its divider are hidden when no current phone id is stored or when
        // RomUtil reports an IPTV device.
        if (TextUtils.isEmpty(currentServerId) || RomUtil.isIPTV()) {
            restartBtn.setVisibility(View.GONE);
            restartView.setVisibility(View.GONE);
        }

        // 更改密码
        view.findViewById(R.id.change_pwd)
                .setOnClickListener(
                        (v) -> {
                            if (!FastClickUtils.isFastClick()) {
                                startActivity(new Intent(getActivity(), ModifyPwdActivity.class));
                            }
                        });

        //关于
        view.findViewById(R.id.about)
                .setOnClickListener((v) -> {
                            if (!FastClickUtils.isFastClick()) {
                                startActivity(new Intent(getActivity(), AboutActivity.class));
                            }
                        }
                );
    }

    private void initPayPhoneView(TextView phoneText, ContactInformation contactInfo) {

        // The popup is built once with a custom layout and reused on every tap of the pay view;
        // its views are filled before it is first shown.
        ConfirmPopupView confirmPopupView = new XPopup.Builder(getActivity()).asConfirm("",
                getActivity().getResources().getString(R.string.phone_pay_tips), null, null,
                null, null, true, R.layout.popup_contact_information);
        TextView phone = confirmPopupView.findViewById(R.id.tv_phone);
        phone.setText(contactInfo.telephone);
        phone.setOnClickListener(v -> {
            // ACTION_CALL dials directly, so it is started only when CALL_PHONE is already
            // granted; without that permission the tap does nothing here.
            if (PermissionUtils.hasPermissions(getActivity(), android.Manifest.permission.CALL_PHONE)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + contactInfo.telephone);
                intent.setData(data);
                startActivity(intent);
            }
        });

        TextView qqNum = confirmPopupView.findViewById(R.id.tv_qq_num);
        qqNum.setText(contactInfo.qqGroupNum);
        qqNum.setOnClickListener(v -> {
            // Without an Android key the link cannot be formed, so the tap only logs.
            if (TextUtils.isEmpty(contactInfo.qqKeyAndroid)) {
                LogUtils.eTag(TAG, "QQ 群号没有生成key，跳转失败。");
                return;
            }
            Intent intent = new Intent();
            // The key is appended to the end of a fixed, already percent-encoded deep link for the
            // QQ app.
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"
                    + contactInfo.qqKeyAndroid));
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // scheme; the catch only logs it.
            try {
                startActivity(intent);
            } catch (Exception e) {
                LogUtils.eTag(TAG, Log.getStackTraceString(e));
            }
        });

        phoneText.setOnClickListener(v -> confirmPopupView.show());
    }

    private void jumpFragment(MineActivity parent, int titleId, Fragment fragment) {
        // Adds the replacement to the back stack, so MineActivity's back-stack listener restores
        // the mine title once the stack is empty again.
        if (parent != null) {
            parent.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, fragment)
                    .addToBackStack(null)
                    .commit();
            parent.setTitleText(titleId);
        }
    }

    private void logout() {
        LogUtils.iTag(TAG, "退出登录");
        // 清除缓存的连接地址
        PreferenceUtil.put(PhoneApp.getAppContext(), "current_http_ip", "");
        // 调用EventBus退出登录流程
        EventBus.getDefault().post(new EventMessageInfo<>(null, CloudPhoneContents.EventMessageType.TOKEN_UN_VALID));
        // The parent is finished after the event is posted. If the weak reference was cleared,
        // only the cleared address and the posted event take effect.
        if (parent.get() instanceof BaseActivity) {
            ((BaseActivity) parent.get()).finish();
        }
    }

}
