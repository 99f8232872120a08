// Stand-in for the XPopup library (com.lxj.xpopup): callback for the confirm button; only the members this app calls.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
