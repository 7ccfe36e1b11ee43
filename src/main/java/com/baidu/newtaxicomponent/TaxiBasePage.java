/*
 * Base page for the taxi screens. It reports each resume and pause to the TaxiPageStateManager
 * singleton, fixes the orientation to portrait and owns at most one TaxiProgressDialog at a time.
 * Every showProgress variant funnels into showProgressDialog, which first tears down any current
 * dialog through dismissProgressDialog.
 */
package com.baidu.newtaxicomponent;

import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.ComBasePage;
import com.baidu.newtaxicomponent.state.TaxiPageStateManager;
import com.baidu.newtaxicomponent.taximain.TaxiProgressDialog;

public class TaxiBasePage extends ComBasePage {

	TaxiProgressDialog progressDialog = null;

	@Override
	public void onResume() {
		super.onResume();
		TaxiPageStateManager.getInstance().onPageChanged(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		TaxiPageStateManager.getInstance().onPagePause(this);
	}

	public int getDefaultRequestedOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public boolean shouldOverrideRequestedOrientation() {
		return true;
	}

	public void showProgressDismissable(int messageStrId, OnDismissListener listener) {
		showProgressDialog(messageStrId, 0, null, listener);
	}

	public void showProgress(int messageStrId) {
		showProgressDialog(messageStrId, 0, null, null);
	}

	public void showProgressCancelable(int messageStrId, OnCancelListener listener) {
		showProgressDialog(messageStrId, 0, listener, null);
	}

	public void showProgressWithTip(int messageStrId, int toastTipStrId, OnCancelListener onCancelListener) {
		showProgressDialog(messageStrId, toastTipStrId, onCancelListener, null);
	}

	public void showProgressDialog(int messageStrId, int toastTipStrId,
			OnCancelListener onCancelListener, OnDismissListener listener) {
		// Closing the old dialog first means a second call replaces it rather than stacking a new
		// one on top; progressDialog is null afterwards.
		dismissProgressDialog();
		if (progressDialog == null) {
			// Without an attached activity nothing is shown, and progressDialog stays null.
			if (getActivity() != null) {
				progressDialog = new TaxiProgressDialog(getActivity());
				String message = APIProxy.res().getString(messageStrId);
				progressDialog.setMessage(message);
				// The dialog can be cancelled only when a cancel listener is supplied. The plain
				// and dismissable variants pass null, so their dialogs cannot be cancelled.
				progressDialog.setCancelable(onCancelListener != null);
				progressDialog.setOnCancelListener(onCancelListener);
				progressDialog.setOnDismissListener(listener);
				// A tip id of 0 means no tip. Unlike the message, the tip is resolved through the
				// activity rather than through APIProxy.
				if (toastTipStrId > 0) {
					String toastTip = getActivity().getString(toastTipStrId);
					progressDialog.setToastTip(toastTip);
				}
				progressDialog.show();
			}
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			// The cancel listener is detached before dismiss, but the dismiss listener stays
			// attached and still fires for showProgressDismissable callers.
			progressDialog.setOnCancelListener(null);
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
