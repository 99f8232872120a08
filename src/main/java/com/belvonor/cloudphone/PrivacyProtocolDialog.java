/*
 * Shows a privacy text with refuse and agree buttons and reports which button was tapped to one
 * registered listener. Views are bound in the constructor, so the text can be set before the
 * dialog is shown. Its buttons never dismiss it; closing is left to the listener.
 */
package com.belvonor.cloudphone;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyProtocolDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "PrivacyProtocolDialog";

    private TextView privacyText;
    private Button refuse, agree;
    private OnAgreeDialogClickListener listener;

    public PrivacyProtocolDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_privacy_protocol);
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs from the constructor right after setContentView, so findViewById can already find these
     * ids in the dialog's layout.
     */
    private void initData() {
        privacyText = findViewById(R.id.privacy_content);
        refuse = findViewById(R.id.disagree);
        agree = findViewById(R.id.agree);
        refuse.setOnClickListener(this);
        agree.setOnClickListener(this);
    }

    public void SetPrivacyText(String text) {
        privacyText.setText(text);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on either button do nothing; clicks from any view other than
        // the two buttons are ignored as well.
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.disagree) {
                listener.onClickRefuse();
            } else if (id == R.id.agree) {
                listener.onClickAgree();
            }
        }
    }

    public void setListener(OnAgreeDialogClickListener listener) {
        this.listener = listener;
    }

    public interface OnAgreeDialogClickListener {

        void onClickRefuse();

        void onClickAgree();
    }

}
