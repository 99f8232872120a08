/*
 * Binding for the sw600dp-land variant of dialog_update. It fills the same nine slots and uses the
 * same dirty flags and listener wiring as DialogUpdateBindingImpl. Setting the dialog or
 * invalidating sets a bit and requests a rebind. executeBindings then points the three clickable
 * text views at one reused listener that forwards to UpdateDialog.onClick, or at null when the
 * dialog is null.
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

public class DialogUpdateBindingSw600dpLandImpl extends DialogUpdateBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Views without a binding tag get slots 4 to 8 by id. Slots 0 to 3 come from the tags on the
    // root and on the three text views that receive clicks.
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
  private DialogUpdateBindingSw600dpLandImpl.OnClickListenerImpl mDialogOnClickAndroidViewViewOnClickListener;

  public DialogUpdateBindingSw600dpLandImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Fills a nine-slot array from the tree under root, and the private constructor then reads the
    // views from it.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }

  private DialogUpdateBindingSw600dpLandImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slots go to parameters in this order: 8 line, 7 button row, 6 progress bar, 1 cancel, 3
    // cancel-while-updating, 2 confirm, 5 content, 4 tips. Zero observable fields are watched.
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
    // Clears the binding tags after lookup, so the tags are no longer on these views.
    this.mboundView0.setTag(null);
    this.tvUpdateCancel.setTag(null);
    this.tvUpdateCancelUpdating.setTag(null);
    this.tvUpdateConfirm.setTag(null);
    setRootTag(root);
    // Sets the 0x2 bit, so the listeners are bound on the first pass without a dialog having been
    // set.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // An overwrite is enough here, because 0x2 alone satisfies the 0x3 test in executeBindings.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Returns true while any bit is set, and before the first pass every bit is set.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only BR.dialog is accepted. Other ids return false without changing anything.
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
    // Notifies listeners on the dialog property, then schedules executeBindings.
    notifyPropertyChanged(BR.dialog);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields exist, so this always reports no change.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Takes and resets the flags under the lock, so a change that arrives during the pass is
      // kept for the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.belvonor.cloudphone.ui.dialog.UpdateDialog Dialog = mDialog;
    android.view.View.OnClickListener DialogOnClickAndroidViewViewOnClickListener = null;

    // Runs when either bit is set. With only 0x1 from setDialog, 0x1 & 0x3 is 1, which is nonzero.
    if ((dirtyFlags & 0x3L) != 0) {
      // read dialog

      if (Dialog != null) {
        // read dialog::onClick
        DialogOnClickAndroidViewViewOnClickListener = (((mDialogOnClickAndroidViewViewOnClickListener == null) ? (mDialogOnClickAndroidViewViewOnClickListener = new DialogUpdateBindingSw600dpLandImpl.OnClickListenerImpl()) : mDialogOnClickAndroidViewViewOnClickListener).setValue(Dialog));
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {

      // The same listener, or null, goes to all three views, so clicks on any of them reach
      // UpdateDialog.onClick.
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
      // Gives null back for a null dialog, so the views then get no listener at all.
      return value == null ? null : this;
    }
    @Override
    public void onClick(android.view.View arg0) {
      // Not reached with a null value, because setValue only returns this when the dialog is
      // non-null.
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
