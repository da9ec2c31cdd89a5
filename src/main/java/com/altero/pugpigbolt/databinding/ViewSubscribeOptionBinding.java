/*
 * Declares the typed binding for one subscribe option view, holding its background container,
 * title, description, small-print text and action button, plus a bindable theme. Every static
 * inflate or bind overload passes R.layout.view_subscribe_option to the data binding library and
 * returns this abstract type. The concrete subclass supplies the views and decides what setTheme
 * does.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ViewSubscribeOptionBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout subscribeOptionBackground;

  @NonNull
  public final Button subscribeOptionButton;

  @NonNull
  public final TextView subscribeOptionDescription;

  @NonNull
  public final TextView subscribeOptionSmallprint;

  @NonNull
  public final TextView subscribeOptionTitle;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each field is set once from views the subclass found by id or as the root. _localFieldCount is
   * the number of observed fields the subclass tracks.
   */
  protected ViewSubscribeOptionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout subscribeOptionBackground, Button subscribeOptionButton,
      TextView subscribeOptionDescription, TextView subscribeOptionSmallprint,
      TextView subscribeOptionTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.subscribeOptionBackground = subscribeOptionBackground;
    this.subscribeOptionButton = subscribeOptionButton;
    this.subscribeOptionDescription = subscribeOptionDescription;
    this.subscribeOptionSmallprint = subscribeOptionSmallprint;
    this.subscribeOptionTitle = subscribeOptionTitle;
  }

  /**
   * The subclass decides what storing a theme triggers. getTheme returns whatever was last stored,
   * or null if nothing was.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the library's default component, as every overload without a component argument does.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given and attachToRoot is false, so the returned root is detached and must be
    // added to a container by the caller.
    return ViewDataBinding.<ViewSubscribeOptionBinding>inflateInternal(inflater, R.layout.view_subscribe_option, null, false, component);
  }

  @NonNull
  @Deprecated
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root. With false, root only supplies
    // layout parameters.
    return ViewDataBinding.<ViewSubscribeOptionBinding>inflateInternal(inflater, R.layout.view_subscribe_option, root, attachToRoot, component);
  }

  public static ViewSubscribeOptionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewSubscribeOptionBinding bind(@NonNull View view, @Nullable Object component) {
    // Expects a view already inflated from view_subscribe_option; the cast assumes the library
    // returns this binding type for it.
    return (ViewSubscribeOptionBinding)bind(component, view, R.layout.view_subscribe_option);
  }
}
