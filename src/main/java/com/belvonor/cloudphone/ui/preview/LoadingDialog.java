/*
 * A loading dialog with a progress text, a content text and a cancel label, built from the
 * dialog_loading layout in the constructor, so the getters return bound views as soon as it
 * exists. Back-key and outside-touch cancel are both turned off, so inside this class only the
 * cancel label closes it, and that tap dismisses first and then calls the optional listener.
 */
package com.belvonor.cloudphone.ui.preview;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.belvonor.cloudphone.R;

public class LoadingDialog extends Dialog {

    private static final String TAG = LoadingDialog.class.getName();
    private TextView tvDialogLoadingProgress;
    private TextView tvDialogLoadingContent;
    private OnDialogDismissListener onDialogDismissListener;

    /**
     * The listener may stay null; the cancel tap checks for null and then only dismisses.
     */
    public void setOnDialogDismissListener(OnDialogDismissListener onDialogDismissListener) {
        this.onDialogDismissListener = onDialogDismissListener;
    }

    public LoadingDialog(Context context) {
        super(context, R.style.MyCommonDialog);
        Log.d(TAG, "LoadingDialog: create");
        initView();
    }

    public TextView getTvDialogLoadingProgress() {
        return tvDialogLoadingProgress;
    }

    public void setTvDialogLoadingProgress(TextView tvDialogLoadingProgress) {
        this.tvDialogLoadingProgress = tvDialogLoadingProgress;
    }

    public TextView getTvDialogLoadingContent() {
        return tvDialogLoadingContent;
    }

    public void setTvDialogLoadingContent(TextView tvDialogLoadingContent) {
        this.tvDialogLoadingContent = tvDialogLoadingContent;
    }

    /**
     * Runs from the constructor after super, so the dialog already has a window to inflate into.
     */
    private void initView() {
        setContentView(R.layout.dialog_loading);
        tvDialogLoadingProgress = findViewById(R.id.tv_dialog_loading_progress);
        tvDialogLoadingContent = findViewById(R.id.tv_dialog_loading_content);
        TextView tvDialogLoadingCancel = findViewById(R.id.tv_dialog_loading_cancel);
        tvDialogLoadingCancel.setOnClickListener(view -> {
            // Dismiss runs before the listener, so the listener always sees an already-closed
            // dialog.
            dismiss();
            if (onDialogDismissListener != null) {
                onDialogDismissListener.onDialogDismiss();
            }
        });
        setCancelable(false);

    }

    @Override
    public void show() {
        // The guard keeps a second show() from re-showing a visible dialog, while outside-touch
        // cancel is reset on every call.
        if (!isShowing()) {
            super.show();
        }
        setCanceledOnTouchOutside(false);

    }

    public interface OnDialogDismissListener {
        void onDialogDismiss();
    }
}
