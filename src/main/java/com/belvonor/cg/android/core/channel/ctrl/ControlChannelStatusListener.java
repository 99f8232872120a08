/*
 * Empty listener interface for control channel status; it declares no methods to implement.
 */
package com.belvonor.cg.android.core.channel.ctrl;

public interface ControlChannelStatusListener {
}
