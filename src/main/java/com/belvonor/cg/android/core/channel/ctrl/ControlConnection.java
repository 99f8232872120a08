/*
 * Empty class for the control connection; it holds no state and offers no methods beyond those of
 * Object.
 */
package com.belvonor.cg.android.core.channel.ctrl;

public class ControlConnection {
}
