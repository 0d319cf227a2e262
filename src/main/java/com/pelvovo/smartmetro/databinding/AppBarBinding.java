/*
 * Holds direct references to nine views of an app bar layout (a toolbar, a scroll view, a content
 * container, a divider and three title texts), along with a StationData slot for page data, on top
 * of ViewDataBinding. The class is abstract, so it is built only by a subclass, which passes the
 * views it found into the protected constructor. The constructor stores each view once in a final
 * field.
 */
package com.pelvovo.smartmetro.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovo.smartmetro.model2.StationData;

public abstract class AppBarBinding extends ViewDataBinding {
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final AppBarLayout appBarLayout;
    @NonNull
    public final ConstraintLayout clContent;
    @NonNull
    public final LinearLayout llRoot;
    @NonNull
    public final NestedScrollView scrollView;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final TextView tvSubtitle;
    @NonNull
    public final TextView tvHeader;
    @NonNull
    public final View viewDivider;
    /**
     * Page data for this layout. This class declares no setter, so only a subclass can assign it
     * or read it.
     */
    protected StationData mPageViewModel;

    /**
     * _localFieldCount goes straight to ViewDataBinding and sets how many observed values the
     * binding can track. The views arrive by position, so the order of the arguments must match
     * the fields.
     */
    protected AppBarBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, TextView tvTitle, AppBarLayout appBarLayout, ConstraintLayout clContent, LinearLayout llRoot, NestedScrollView scrollView, Toolbar toolbar, TextView tvSubtitle, TextView tvHeader, View viewDivider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tvTitle = tvTitle;
        this.appBarLayout = appBarLayout;
        this.clContent = clContent;
        this.llRoot = llRoot;
        this.scrollView = scrollView;
        this.toolbar = toolbar;
        this.tvSubtitle = tvSubtitle;
        this.tvHeader = tvHeader;
        this.viewDivider = viewDivider;
    }
}
