/*
 * Supplies shared screen plumbing. Every instance adds itself to MyApplication's activity list in
 * onCreate and removes itself in onDestroy. One lazily built, non-cancelable progress dialog
 * serves showLoading and hideLoading. Header looks the header views up on each call rather than
 * caching them.
 */
package com.mirito.szsports.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mirito.szsports.MyApplication;
import com.mirito.szsports.R;

/**
 * Base of the app's screens: a loading dialog, the header of layouts that include
 * view_header, and the list of open screens that MyApplication.finishAllActivities closes.
 */
public class BaseActivity extends Activity {

    private ProgressDialog loadingDialog;
    private Header header;

    /**
     * The header views: header_btn_left, header_title and header_btn_right.
     */
    public class Header {
        /**
         * Each lookup happens at call time, so it works only after setContentView with a layout
         * that includes view_header.
         */
        public void setTitle(int resId) {
            ((TextView) findViewById(R.id.header_title)).setText(resId);
        }

        public View getLeftView() {
            return findViewById(R.id.header_btn_left);
        }

        public View getRightView() {
            return findViewById(R.id.header_btn_right);
        }
    }

    /**
     * The Header is created on first use and reused afterwards.
     */
    public Header getHeader() {
        if (header == null) {
            header = new Header();
        }
        return header;
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getString(R.string.dialog_please_wait));
        }
        // A finishing activity gets no dialog shown, though the dialog object is still built and
        // kept.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            // hide keeps the dialog for the next showLoading; dismissLoading, called from
            // onDestroy, removes it for good.
            loadingDialog.hide();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().getActivities().add(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity leaves the list and is destroyed, so it does
        // not outlive its window.
        dismissLoading();
        MyApplication.getInstance().getActivities().remove(this);
        super.onDestroy();
    }
}
