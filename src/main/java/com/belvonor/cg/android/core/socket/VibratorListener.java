/*
 * Callbacks for receiving a vibrator message and its cancellation.
 */
package com.belvonor.cg.android.core.socket;

import com.belvonor.cg.android.core.message.Message;

public interface VibratorListener {

    void onVibrator(Message msg);

    void onVibratorCancel();
}
