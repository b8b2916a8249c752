/*
 * Base screen that fixes the setup order and routes clicks. onCreate calls initView and then
 * initListener, so listeners attach to views that initView has already looked up. Subclasses
 * register this as the listener and handle every click in processClick. It also wraps the toolbar
 * as action bar, closes the screen on the home button, shows toasts through T and keeps at most
 * one progress dialog.
 */
package com.evtetia.lensfly.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.evtetia.lensfly.utils.T;

/**
 * A screen that is its views' click listener: initView and initListener run on create, and
 * clicks reach processClick.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    public abstract void initView();

    public abstract void initListener();

    public abstract void processClick(View v);

    @Override
    public void onClick(View v) {
        processClick(v);
    }

    public void initToolbar(int toolbarId) {
        // setBackEnabled and setToolbarTitle go through getActionBar, so this (or a theme's action
        // bar) has to come first.
        setActionBar((Toolbar) findViewById(toolbarId));
    }

    public void setBackEnabled(boolean enabled) {
        getActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    public void setToolbarTitle(String title) {
        getActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, returning to whatever lies below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showToast(String message) {
        T.show(this, message);
    }

    public void showProgress(String message, boolean cancelable) {
        // Dismissing the previous dialog first keeps only one dialog referenced, so
        // dismissProgress always closes the one on screen.
        dismissProgress();
        progressDialog = ProgressDialog.show(this, null, message, true, cancelable);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
