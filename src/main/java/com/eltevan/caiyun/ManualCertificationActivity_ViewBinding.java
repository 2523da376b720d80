/*
 * Connects the activity's annotated fields to views in the inflated layout and sends clicks on the
 * five clickable views to onViewClicked. The constructor finds, type-casts and assigns each view,
 * and keeps the clickable ones in fields. unbind clears the target's fields, removes those
 * listeners and then drops the target. Calling unbind a second time throws.
 */
package com.eltevan.caiyun;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Holds the target activity until unbind so the click listeners can call back into it.
 */
public class ManualCertificationActivity_ViewBinding<T extends ManualCertificationActivity> implements Unbinder {
  protected T target;

  /**
   * Each clickable view is kept here so unbind can detach its listener, even after the target's
   * own fields are set to null.
   */
  private View view2131231006;

  private View view2131231000;

  private View view2131231003;

  private View view2131230999;

  private View view2131231004;

  @UiThread
  public ManualCertificationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws if the ID is missing from the source or the view is not a TextView. The field
    // description names the field in that error.
    target.textView3 = Utils.findRequiredViewAsType(source, R.id.sm_t, "field 'textView3'", TextView.class);
    target.manualName = Utils.findRequiredViewAsType(source, R.id.manual_name, "field 'manualName'", EditText.class);
    target.manualHm = Utils.findRequiredViewAsType(source, R.id.manual_hm, "field 'manualHm'", EditText.class);
    // A view that is both a field and a click target is found once, cast for the field, and given
    // the listener.
    view = Utils.findRequiredView(source, R.id.manual_zm, "field 'manualZm' and method 'onViewClicked'");
    target.manualZm = Utils.castView(view, R.id.manual_zm, "field 'manualZm'", ImageView.class);
    view2131231006 = view;
    // The debouncing listener drops rapid repeat clicks before calling the shared handler, which
    // limits double submits or double camera launches from quick taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.manual_fm, "field 'manualFm' and method 'onViewClicked'");
    target.manualFm = Utils.castView(view, R.id.manual_fm, "field 'manualFm'", ImageView.class);
    view2131231000 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.manual_sc, "field 'manualSc' and method 'onViewClicked'");
    target.manualSc = Utils.castView(view, R.id.manual_sc, "field 'manualSc'", ImageView.class);
    view2131231003 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.manual_dh, "field 'manualDh' and method 'onViewClicked'");
    target.manualDh = Utils.castView(view, R.id.manual_dh, "field 'manualDh'", LinearLayout.class);
    view2131230999 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.manual_sq, "field 'manualSq' and method 'onViewClicked'");
    target.manualSq = Utils.castView(view, R.id.manual_sq, "field 'manualSq'", Button.class);
    view2131231004 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // manualTel only shows text, so it gets no listener and no kept view field.
    target.manualTel = Utils.findRequiredViewAsType(source, R.id.manual_tel, "field 'manualTel'", TextView.class);
  }

  /**
   * Order matters: the target's fields are cleared first, then listeners are removed from the kept
   * views, and the target reference is dropped last.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws IllegalStateException
    // instead of failing later on the null view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.textView3 = null;
    target.manualName = null;
    target.manualHm = null;
    target.manualZm = null;
    target.manualFm = null;
    target.manualSc = null;
    target.manualDh = null;
    target.manualSq = null;
    target.manualTel = null;

    // Removing each listener breaks the link from the view back to the activity through
    // target.onViewClicked.
    view2131231006.setOnClickListener(null);
    view2131231006 = null;
    view2131231000.setOnClickListener(null);
    view2131231000 = null;
    view2131231003.setOnClickListener(null);
    view2131231003 = null;
    view2131230999.setOnClickListener(null);
    view2131230999 = null;
    view2131231004.setOnClickListener(null);
    view2131231004 = null;

    this.target = null;
  }
}
