/*
 * Base for screens driven by a presenter. onCreate sets the layout and the status-bar colour
 * before the presenter exists, so initData and initViews can both use presenter and appContext.
 * Subclasses supply the layout id and those two steps. A failed request reaches showError, which
 * puts the exception message into the request-error string. Permission helpers check and request
 * runtime permissions, and any result whose permissions are all granted ends in
 * onStoragePermissionGranted. onDestroy detaches the view from the presenter before the activity
 * is torn down.
 */
package com.alveno.map.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.alveno.location.xunjimap.utils.IpsException;
import com.alveno.location.xunjimap.utils.T;
import com.alveno.map.R;
import com.alveno.map.ui.utils.StatusBarUtils;

/**
 * A screen with a presenter: it sets the layout, creates the presenter that its type argument
 * names, then calls initData and initViews, in that order.
 */
public abstract class BasePresenterActivity<P extends BasePresenter> extends AppCompatActivity implements BaseView {
    protected P presenter;
    protected Context appContext;

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the activity itself, not the application context.
        appContext = this;
        setContentView(getLayoutId());
        // Protected, so a subclass can override it to use another colour; it runs after
        // setContentView.
        setStatusBarColor();
        presenter = BasePresenter.createFor(this);
        initData(savedInstanceState);
        initViews();
    }

    protected void setStatusBarColor() {
        StatusBarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.ipsmap_colorPrimaryDark));
    }

    @Override
    public void showError(IpsException e) {
        T.showShort(getString(R.string.ipsmap_request_error, e.getMessage()));
    }

    /**
     * True only when every entry is granted; an empty array gives true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void askPermissions(int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permissions again instead of reading grantResults, and ignores requestCode,
        // so every fully granted request reaches the same callback.
        if (hasPermissions(permissions)) {
            onStoragePermissionGranted();
        }
    }

    /** Called when the permissions that the screen asked for are granted. */
    public void onStoragePermissionGranted() {
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the activity is still intact.
        presenter.detachView();
        super.onDestroy();
    }
}
