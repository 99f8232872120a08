/*
 * Wraps an edit text so that key and deletion events from a soft keyboard are forwarded to an
 * EditKeyEventListener while the edit itself still goes through. A key listener and a wrapping
 * input connection are both installed in onCreateInputConnection, so nothing is forwarded before
 * an input method connects. Control keys are reported only when the configuration has no hardware
 * keys. Deletions are reported as key presses or as a surrounding-text length.
 */
package com.belvonor.cloudphone.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import com.belvonor.cg.android.core.socket.SocketLifecycleObserver;
import com.belvonor.cloudphone.utils.ScreenUtil;
import com.blankj.utilcode.util.LogUtils;

public class KeyBoardEdittext extends AppCompatEditText {

    private static final String TAG = "KeyBoardEdittext";
    private Context mContext;
    private EditKeyEventListener keyListener;
    private SocketLifecycleObserver mSocketLifecycleObserver;

    /**
     * Callbacks for deletions and non-digit keys; a null listener turns all forwarding off.
     */
    public interface EditKeyEventListener {

        void onDelKey();

        void onControlKey(int keyCode);

        void onDelImage(int beforeLength);
    }

    public void setKeyListener(EditKeyEventListener keyListener) {
        this.keyListener = keyListener;
    }


    public KeyBoardEdittext(Context context) {
        super(context);
        mContext = context;
    }

    public KeyBoardEdittext(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
    }

    public KeyBoardEdittext(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        mContext = context;
    }

    /**
     * Handles only ACTION_DOWN. It forwards codes other than delete, back and digits 0–9 while no
     * hardware keyboard is present, and always returns false so the edit text still processes the
     * key.
     */
    View.OnKeyListener onKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            LogUtils.iTag(TAG, " TextWatcher onKey: " + keyCode);
            if (keyCode != KeyEvent.KEYCODE_DEL && keyCode != KeyEvent.KEYCODE_BACK
                    && mContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
                // 数字键以外的按键回调
                if (keyListener != null && (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9)) {
                    keyListener.onControlKey(event.getKeyCode());
                }
            }
            return false;
        }
    };

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.d(TAG, "onCreateInputConnection: ");
        // Set here rather than in the constructors, so the listener is in place only once an input
        // connection is requested.
        setOnKeyListener(onKeyListener);
        // Passing false makes the wrapped target fixed for this wrapper.
        return new MyInputConnection(super.onCreateInputConnection(outAttrs), false);
    }

    private class MyInputConnection extends InputConnectionWrapper {

        public MyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            Log.d(TAG, "TextWatcher commitText: " + "text = " + text + "  newCursorPosition = " + newCursorPosition);

            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            Log.d(TAG, "TextWatcher deleteSurroundingTextInCodePoints: " + "beforeLength = " + beforeLength + "  afterLength = " + afterLength);
            return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // A delete key-down sent by the input method reaches onDelKey only without hardware
            // keys. The event is passed on either way.
            if (mContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
                if (keyListener != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            Log.d(TAG, "testLY sendKeyEvent: " + event.getKeyCode());
                            keyListener.onDelKey();
                        }
                    }
                }
            }

            LogUtils.iTag(TAG, "TextWatcher inputViewShown: " + ScreenUtil.isSoftKeyboardShown(mContext));
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            Log.d(TAG, "TextWatcher deleteSurroundingText: " + "beforeLength = " + beforeLength + "  afterLength = " + afterLength);
            // The listener sees the requested length before the deletion runs.
            if (keyListener != null) {
                keyListener.onDelImage(beforeLength);
            }
            // Pauses 5 ms before passing the deletion on; if interrupted, it prints the trace and
            // still deletes.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

    }
}
