// Stand-in for the XPopup library (com.lxj.xpopup): callback for the cancel button; only the members this app calls.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
