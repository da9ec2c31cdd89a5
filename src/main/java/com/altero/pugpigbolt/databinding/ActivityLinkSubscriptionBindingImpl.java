/*
 * Concrete binding for the link-subscription layout: it maps the inflated views into a five-slot
 * array, passes them to the parent class and applies colours from the bound theme. Setting the
 * theme or invalidating everything raises bits in mDirtyFlags and requests a rebind. Later,
 * executeBindings takes and clears those bits under the object's lock. If either bit is set, it
 * paints the root and toolbar backgrounds and the toolbar title colour from the theme.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityLinkSubscriptionBindingImpl extends ActivityLinkSubscriptionBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps ids to slots 2 to 4 of the bindings array. Slots 0 and 1, the root frame and the
        // toolbar, are not listed here.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.webview_parent, 2);
        sViewsWithIds.put(R.id.webview, 3);
        sViewsWithIds.put(R.id.video_background, 4);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivityLinkSubscriptionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five matches the slots, indexes 0 to 4, that the private constructor casts out of the
        // array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityLinkSubscriptionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.FrameLayout) bindings[4]
            , (com.altero.pugpigbolt.ui.webview.BoltWebView) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            );
        // The root frame has no public field, so it is kept here for executeBindings to set its
        // background.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Clears the tags on the root and toolbar after mapping; setRootTag then links the root
        // view back to this binding.
        this.mboundView0.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass applies colours even before any theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so this leaves only flag 1 (0x2). executeBindings tests
                // 0x3, so this alone forces a full recolour, using colour 0 when the theme is
                // null.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true while any flag awaits executeBindings, including the initial all-ones
            // value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable is recognised. Any other id returns false so the caller knows
        // nothing was set, and a value of the wrong type fails the cast.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            // Flag 0 (0x1) marks the theme as changed. The rebind is only scheduled here, not run.
            mDirtyFlags |= 0x1L;
        }
        // Tells listeners observing BR.theme on this binding that it changed.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (the parent got a count of 0), so no field change ever
        // asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step, so a setTheme arriving during the pass
        // sets fresh flags and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int themeSettingsToolbarTintColour = 0;
        int themeSettingsBackgroundColour = 0;
        int themeSettingsToolbarBackgroundColour = 0;
        android.graphics.drawable.Drawable androidxDatabindingAdaptersConvertersConvertColorToDrawableThemeSettingsBackgroundColour = null;
        android.graphics.drawable.Drawable androidxDatabindingAdaptersConvertersConvertColorToDrawableThemeSettingsToolbarBackgroundColour = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null theme all three colours stay 0, which convertColorToDrawable turns
                // into a fully transparent ColorDrawable.
                if (theme != null) {
                    // read theme.settings_toolbar_tintColour
                    themeSettingsToolbarTintColour = theme.getSettings_toolbar_tintColour();
                    // read theme.settings_backgroundColour
                    themeSettingsBackgroundColour = theme.getSettings_backgroundColour();
                    // read theme.settings_toolbar_backgroundColour
                    themeSettingsToolbarBackgroundColour = theme.getSettings_toolbar_backgroundColour();
                }


                // read androidx.databinding.adapters.Converters.convertColorToDrawable(theme.settings_backgroundColour)
                androidxDatabindingAdaptersConvertersConvertColorToDrawableThemeSettingsBackgroundColour = androidx.databinding.adapters.Converters.convertColorToDrawable(themeSettingsBackgroundColour);
                // read androidx.databinding.adapters.Converters.convertColorToDrawable(theme.settings_toolbar_backgroundColour)
                androidxDatabindingAdaptersConvertersConvertColorToDrawableThemeSettingsToolbarBackgroundColour = androidx.databinding.adapters.Converters.convertColorToDrawable(themeSettingsToolbarBackgroundColour);
        }
        // Both backgrounds and the title colour are applied together whenever flag 0 or 1 is set.
        // For example, after setTheme the flags are 0x1, and 0x1 & 0x3 = 1, so the views update.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidxDatabindingAdaptersConvertersConvertColorToDrawableThemeSettingsBackgroundColour);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidxDatabindingAdaptersConvertersConvertColorToDrawableThemeSettingsToolbarBackgroundColour);
            this.toolbar.setTitleTextColor(themeSettingsToolbarTintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
