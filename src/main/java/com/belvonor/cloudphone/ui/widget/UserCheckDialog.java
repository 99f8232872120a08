/*
 * Asks the user to confirm or cancel in a modal dialog that ignores back presses and outside
 * touches, so only its two buttons close it. The constructor inflates the layout and binds the
 * views, so the chained setters for title, message and listener work right away. A tap reports
 * confirm or cancel to the listener and then dismisses the dialog.
 */
package com.belvonor.cloudphone.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvonor.cloudphone.R;

public class UserCheckDialog extends Dialog implements View.OnClickListener {

    private TextView mTitleTv;
    private TextView tipsMsgTv;
    private OnCheckDialogClickListener listener;

    public UserCheckDialog(Context context) {
        super(context, R.style.MyCommonDialog);
        // The layout must be set before initView, because findViewById only finds views once the
        // content is inflated.
        setContentView(R.layout.dialog_user_check);
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView(){
        mTitleTv = (TextView)findViewById(R.id.title_tv);
        tipsMsgTv = (TextView)findViewById(R.id.tips_msg_tv);
        TextView cancelTv = (TextView)findViewById(R.id.cancel_tv);
        TextView confirmTv = (TextView)findViewById(R.id.confirm_tv);

        cancelTv.setOnClickListener(this);
        confirmTv.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, a tap does nothing, not even dismiss. Since the dialog cannot be
        // cancelled, it then stays open.
        if (listener != null){
            if (v.getId() == R.id.confirm_tv){
                listener.onClickConfirm();
            }else if (v.getId() == R.id.cancel_tv){
                listener.onClickCancel();
            }
            dismiss();
        }
    }

    /**
     * Takes a string resource id, unlike setTipsTv, which takes literal text.
     */
    public UserCheckDialog setTitleTv(int titleResId){
        mTitleTv.setText(titleResId);
        return this;
    }

    public UserCheckDialog setTipsTv(String tipsTitle){
        tipsMsgTv.setText(tipsTitle);
        return this;
    }

    public UserCheckDialog setListener(OnCheckDialogClickListener listener){
        this.listener = listener;
        return this;
    }

    /**
     * Each button tap calls exactly one of these methods before the dialog dismisses.
     */
    public interface OnCheckDialogClickListener{
        void onClickConfirm();
        void onClickCancel();
    }
}
