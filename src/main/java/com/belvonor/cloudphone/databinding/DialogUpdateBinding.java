/*
 * Abstract data-binding class for the dialog_update layout. It exposes that layout's views as
 * final fields and holds the bindable UpdateDialog variable. Its static inflate and bind methods
 * create a binding either by inflating R.layout.dialog_update or by attaching to a view that was
 * already inflated from it, and the overloads without a component pass DataBindingUtil's default
 * component. Subclasses locate the views, pass them to the constructor and implement setDialog,
 * which decides how the dialog is wired to the views.
 */
package com.belvonor.cloudphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belvonor.cloudphone.R;
import com.belvonor.cloudphone.ui.dialog.UpdateDialog;

public abstract class DialogUpdateBinding extends ViewDataBinding {
  @NonNull
  public final View lineUpdateCancel;

  @NonNull
  public final LinearLayout llUpdateButton;

  @NonNull
  public final ProgressBar pbUpdate;

  @NonNull
  public final TextView tvUpdateCancel;

  @NonNull
  public final TextView tvUpdateCancelUpdating;

  @NonNull
  public final TextView tvUpdateConfirm;

  @NonNull
  public final TextView tvUpdateContent;

  @NonNull
  public final TextView tvUpdateTips;

  /**
   * Assigned only through a subclass's setDialog. It is null until then, and getDialog returns it
   * as is.
   */
  @Bindable
  protected UpdateDialog mDialog;

  /**
   * Subclasses pass in views they have already located in the inflated tree. _localFieldCount is
   * the number of observable fields the binding watches, and the subclasses in this document pass
   * 0.
   */
  protected DialogUpdateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View lineUpdateCancel, LinearLayout llUpdateButton, ProgressBar pbUpdate,
      TextView tvUpdateCancel, TextView tvUpdateCancelUpdating, TextView tvUpdateConfirm,
      TextView tvUpdateContent, TextView tvUpdateTips) {
    super(_bindingComponent, _root, _localFieldCount);
    this.lineUpdateCancel = lineUpdateCancel;
    this.llUpdateButton = llUpdateButton;
    this.pbUpdate = pbUpdate;
    this.tvUpdateCancel = tvUpdateCancel;
    this.tvUpdateCancelUpdating = tvUpdateCancelUpdating;
    this.tvUpdateConfirm = tvUpdateConfirm;
    this.tvUpdateContent = tvUpdateContent;
    this.tvUpdateTips = tvUpdateTips;
  }

  public abstract void setDialog(@Nullable UpdateDialog dialog);

  @Nullable
  public UpdateDialog getDialog() {
    return mDialog;
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component so that callers do not need to supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates dialog_update through the data-binding library. When attachToRoot is false, root
    // only supplies layout parameters and the inflated view is not added to it.
    return ViewDataBinding.<DialogUpdateBinding>inflateInternal(inflater, R.layout.dialog_update, root, attachToRoot, component);
  }

  @NonNull
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the layout_ attributes on the root view of the XML are not
    // resolved against any container.
    return ViewDataBinding.<DialogUpdateBinding>inflateInternal(inflater, R.layout.dialog_update, null, false, component);
  }

  public static DialogUpdateBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogUpdateBinding bind(@NonNull View view, @Nullable Object component) {
    // Builds a binding for a view tree that already exists, and the cast assumes the view came
    // from dialog_update.
    return (DialogUpdateBinding)bind(component, view, R.layout.dialog_update);
  }
}
