/*
 * Ties a fragment to its presenter. onCreateView fills the rootView, context, activity and
 * presenter fields before the subclass hooks run, and onDestroyView detaches the presenter again.
 * Errors that a presenter reports appear as a short toast.
 */
package com.alveno.map.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alveno.location.xunjimap.utils.IpsException;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;

/**
 * A fragment with a presenter: it inflates the layout, creates the presenter that its type
 * argument names, then calls initData and initViews, in that order; onVisible runs each time it
 * is shown again.
 */
public abstract class BaseMvpFragment<P extends BasePresenter> extends Fragment implements BaseView {
    protected View rootView;
    protected Context context;
    protected Activity activity;
    protected P presenter;

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initViews();

    protected abstract void onVisible();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // These are set before initData, so the hooks can use them.
        context = getContext();
        activity = getActivity();
        // Creates the presenter that the subclass names as its type argument and attaches this
        // fragment, so the presenter can reach the view from initData on.
        presenter = BasePresenter.createFor(this);
        initData(savedInstanceState);
        initViews();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged fires only for show and hide transactions, so onVisible does not run
        // when the fragment is first created.
        if (!hidden) {
            onVisible();
        }
    }

    @Override
    public void showError(IpsException e) {
        T.showShort(getString(R.string.ipsmap_request_error, e.getMessage()));
    }

    @Override
    public void onDestroyView() {
        // Once detached, presenter results that arrive later find no attached view and are not
        // reported.
        presenter.detachView();
        super.onDestroyView();
    }
}
