/*
 * Declares the typed view holder for the link-subscription screen. It keeps direct references to
 * the toolbar, the web view, the web view's parent container and a video background frame, plus a
 * bindable theme. Every static inflate and bind overload ends in the data binding library's
 * inflateInternal or bind with R.layout.activity_link_subscription. Callers therefore get an
 * instance without naming the concrete subclass, which fills the view fields and implements
 * setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

public abstract class ActivityLinkSubscriptionBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final BoltWebView webview;

  @NonNull
  public final LinearLayout webviewParent;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Receives views already found in the inflated hierarchy, which the subclass supplies from its
   * mapped bindings array. _localFieldCount is the number of observable fields the subclass
   * tracks.
   */
  protected ActivityLinkSubscriptionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar, FrameLayout videoBackground, BoltWebView webview,
      LinearLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.webview = webview;
    this.webviewParent = webviewParent;
  }

  /**
   * Implemented by the subclass, which also marks the theme dirty so the next binding pass
   * recolours the views. getTheme only returns the last stored value, or null.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Overloads that take no component fall back to the library's default component from
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and never attaches, so the caller receives a detached root view.
    return ViewDataBinding.<ActivityLinkSubscriptionBinding>inflateInternal(inflater, R.layout.activity_link_subscription, null, false, component);
  }

  @NonNull
  @Deprecated
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityLinkSubscriptionBinding>inflateInternal(inflater, R.layout.activity_link_subscription, root, attachToRoot, component);
  }

  public static ActivityLinkSubscriptionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLinkSubscriptionBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that has already been inflated. The cast relies on that view coming from
    // activity_link_subscription.
    return (ActivityLinkSubscriptionBinding)bind(component, view, R.layout.activity_link_subscription);
  }
}
