/*
 * Shows a centred loading dialog in the progress style with one message line, which callers update
 * through setMessage.
 */
package com.baidu.taxicomponent;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class TaxiProgressDialog extends Dialog {

	public static final String TAG = "TaxiProgressDialog";
	private TextView messageView = null;
	public TaxiProgressDialog(Context context) {
		super(context, R.style.taxi_theme_comm_progressdlg);
		View view = LayoutInflater.from(context).cloneInContext(context).inflate(
				R.layout.taxi_loading, null);
		messageView = (TextView) view
				.findViewById(R.id.taxi_loadingdialog_message_textview);
		Window curWindow = getWindow();
		curWindow.getAttributes().gravity = Gravity.CENTER;
		setContentView(view);
	}

	public void setMessage(String message) {
		if (messageView != null) {
			// A null message clears the text.
			String txt = (message == null ? "" : message);
			messageView.setText(txt);
		}
	}

}
