/*
 * Empty lifecycle observer for the control channel; it declares no callbacks, so registering it
 * has no effect.
 */
package com.belvonor.cg.android.core.channel.ctrl;

import androidx.lifecycle.LifecycleObserver;

public class ControlChannelLifecycleObserver implements LifecycleObserver {
}
