/*
 * Concrete binding for dialog_update that finds nine views, records pending work as bits in
 * mDirtyFlags, and on each rebind wires one click listener to the cancel, cancel-while-updating
 * and confirm text views. setDialog sets bit 0x1 and invalidateAll sets bit 0x2, and both then
 * request a rebind. executeBindings takes the flags under a lock, clears them, and gives the three
 * views a listener that forwards clicks to UpdateDialog.onClick, or a null listener when no dialog
 * is set.
 */
package com.belvonor.cloudphone.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belvonor.cloudphone.BR;
import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.dialog.UpdateDialog;

public class DialogUpdateBindingImpl extends DialogUpdateBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Gives the five views located by id the slots 4 to 8 of the bindings array. Slots 0 to 3 are
    // filled from binding tags in the layout: the root view and the three clickable text views.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.tv_update_tips, 4);
    sViewsWithIds.put(R.id.tv_update_content, 5);
    sViewsWithIds.put(R.id.pb_update, 6);
    sViewsWithIds.put(R.id.ll_update_button, 7);
    sViewsWithIds.put(R.id.line_update_cancel, 8);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;
  // listeners
  @Nullable
  private DialogUpdateBindingImpl.OnClickListenerImpl mDialogOnClickAndroidViewViewOnClickListener;

  public DialogUpdateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // mapBindings walks the tree under root and fills a nine-element array indexed by the slot
    // numbers above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private DialogUpdateBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot order: 8 line, 7 button row, 6 progress bar, 1 cancel, 3 cancel-while-updating, 2
    // confirm, 5 content, 4 tips. The 0 means there are no observable fields.
    super(bindingComponent, root, 0
        , (android.view.View) bindings[8]
        , (android.widget.LinearLayout) bindings[7]
        , (android.widget.ProgressBar) bindings[6]
        , (android.widget.TextView) bindings[1]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[4]
        );
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    // Removes the binding tags once the views have been found, so the tags do not remain on the
    // views.
    this.mboundView0.setTag(null);
    this.tvUpdateCancel.setTag(null);
    this.tvUpdateCancelUpdating.setTag(null);
    this.tvUpdateConfirm.setTag(null);
    setRootTag(root);
    // Marks the binding dirty, so the first executeBindings sets the click listeners even if
    // setDialog is never called.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Assigns instead of OR-ing, because the 0x2 bit alone already passes the 0x3 mask that
      // executeBindings checks.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any nonzero flag means work is pending. The field starts with all bits set, so this
      // returns true until the first executeBindings.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Returns true only for BR.dialog. Any other id changes nothing and returns false, and a value
    // of the wrong type makes the cast throw.
    if (BR.dialog == variableId) {
      setDialog((com.belvonor.cloudphone.ui.dialog.UpdateDialog) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setDialog(@Nullable com.belvonor.cloudphone.ui.dialog.UpdateDialog Dialog) {
    this.mDialog = Dialog;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Lets observers of the binding's dialog property know it changed before the rebind is
    // scheduled.
    notifyPropertyChanged(BR.dialog);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Nothing observable is bound, so no field change ever asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copies and clears the flags under the lock, so a setDialog made while this runs sets fresh
      // bits and schedules another pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.belvonor.cloudphone.ui.dialog.UpdateDialog Dialog = mDialog;
    android.view.View.OnClickListener DialogOnClickAndroidViewViewOnClickListener = null;

    // 0x3 covers both the dialog bit and the invalidate bit. For example, after the constructor
    // the flags are 0x2, 0x2 & 0x3 is 2, and the listeners are set.
    if ((dirtyFlags & 0x3L) != 0) {
      // read dialog

      if (Dialog != null) {
        // read dialog::onClick
        DialogOnClickAndroidViewViewOnClickListener = (((mDialogOnClickAndroidViewViewOnClickListener == null) ? (mDialogOnClickAndroidViewViewOnClickListener = new DialogUpdateBindingImpl.OnClickListenerImpl()) : mDialogOnClickAndroidViewViewOnClickListener).setValue(Dialog));
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {

      // With no dialog the variable is still null, so the same call takes the listener off all
      // three views.
      this.tvUpdateCancel.setOnClickListener(DialogOnClickAndroidViewViewOnClickListener);
      this.tvUpdateCancelUpdating.setOnClickListener(DialogOnClickAndroidViewViewOnClickListener);
      this.tvUpdateConfirm.setOnClickListener(DialogOnClickAndroidViewViewOnClickListener);
    }
  }
  // Listener Stub Implementations
  public static class OnClickListenerImpl implements android.view.View.OnClickListener{
    private UpdateDialog value;
    public OnClickListenerImpl setValue(UpdateDialog value) {
      this.value = value;
      // Returning null for a null dialog lets the caller pass null straight to setOnClickListener.
      return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View arg0) {
      // value is never null while this listener is attached, because setValue returns null instead
      // of this for a null dialog.
      this.value.onClick(arg0); 
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): dialog
      flag 1 (0x2L): null
    flag mapping end*/
}
