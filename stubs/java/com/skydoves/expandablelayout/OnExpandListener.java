// Stand-in for the ExpandableLayout library (com.skydoves.expandablelayout): expand/collapse callback; only the members this app calls.
package com.skydoves.expandablelayout;

public interface OnExpandListener {
    void onExpand(boolean isExpanded);
}
