/*
 * Base for pager fragments that delays loadData until the fragment is both visible to the user and
 * past onActivityCreated, whichever happens last. It runs loadData once unless tryLoad is called
 * with force. Visibility changes also report page start and page end to JAnalytics under the
 * class's canonical name.
 */
package com.pelvovo.smartmetro.customview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;

public abstract class BasePageFragment extends Fragment {
    /**
     * Fragment当前状态是否可见
     */
    protected boolean isUserVisible;
    protected boolean isViewCreated;
    /**
     * 标志位，数据加载完毕
     */
    protected boolean isDataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isViewCreated = true;
        lazyLoad();
    }

    public boolean lazyLoad() {
        return tryLoad(false);
    }

    public abstract void loadData();

    public boolean tryLoad(boolean force) {
        // isDataLoaded is set only after loadData returns, so a loadData that throws leaves it
        // false and the next lazyLoad tries again.
        if (isUserVisible && isViewCreated && (!isDataLoaded || force)) {
            loadData();
            isDataLoaded = true;
            return true;
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        lazyLoad();
        if (isVisibleToUser) {
            // Without a context yet, only the analytics call is skipped; the visibility flag and
            // lazyLoad above have already run.
            if (getContext() == null)
                return;
            JAnalyticsInterface.onPageStart(getContext(), getClass().getCanonicalName());
        } else {
            if (getContext() == null)
                return;
            JAnalyticsInterface.onPageEnd(getContext(), getClass().getCanonicalName());
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
