/*
 * A dialog shown when a trip ends, with a title and three buttons that share one caller-supplied
 * listener, sized to 90% of the screen width. setReservationTime takes a time in epoch seconds. If
 * that time is within 10 seconds of now, the go button is enabled at once. Otherwise polling
 * starts: a handler message checks every 3 seconds and keeps the go button disabled until the time
 * is reached, then stops. stopPolling removes the pending message and nulls the handler, which
 * also blocks any later setReservationTime from starting a new poll.
 */
package com.baidu.taxicomponent.taxisetting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.taxicomponent.R;

/**
 * 行程结束提示
 * 
 */
public class TaxiFinishReadygoDialog extends Dialog {
    private final static String TAG = "TaxiFinishReadygoDialog";
    private TextView titleTextView;// 标题栏
    private Button gotoButton;
    private Button driverAgreementButton;
    private Button noneedButton;
    
    /**
     * Epoch seconds, compared with System.currentTimeMillis()/1000.
     */
    private int reservationTime;
    
    /**
     * The delay in milliseconds between checks, given to sendEmptyMessageDelayed.
     */
    private static final int POLL_TIME = 3000;
    
    private static final int MSG_POLL_CHECK_TO_REVERATION = 1012;

    public TaxiFinishReadygoDialog(Activity context) {
        // A theme id of 0 gives the platform's default dialog theme.
        super(context, 0);
        initViews(context);
    }

    private void initViews(Activity context) {
        // A window feature must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        View contentView = getLayoutInflater().cloneInContext(context).inflate(R.layout.taxi_finish_readygo_dialog_layout, null);
        setContentView(contentView);

        WindowManager m = context.getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度

        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值

        p.gravity = Gravity.CENTER;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度自适应
        // For example, a screen 1080 px wide gives a dialog 972 px wide. The height follows the
        // content.
        p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕宽度的0.9

        window.setAttributes(p);
        
        titleTextView = (TextView) contentView.findViewById(R.id.taxi_dialog_title_textview);
        gotoButton = (Button) contentView.findViewById(R.id.taxi_finish_readygo_dialog_goton_button);
        driverAgreementButton = (Button) contentView.findViewById(R.id.taxi_finish_readygo_dialog_driver_agreement_button);
        noneedButton = (Button) contentView.findViewById(R.id.taxi_finish_readygo_dialog_noneed_button);
    }
    
    /**
     * The same listener gets clicks from all three buttons, so it has to tell them apart by the
     * clicked view.
     */
    public void setButtonListeners (View.OnClickListener listener) {
    	gotoButton.setOnClickListener(listener);
    	driverAgreementButton.setOnClickListener(listener);
    	noneedButton.setOnClickListener(listener);
    }

    /**
     * 设置对话框的抬头
     * @param resId : 抬头资源Id
     */
    @Override
    public void setTitle(int resId) {
        Context context = getContext();
        String title = context.getString(resId);
        setTitleText(title);
    }

    /**
     * A null message hides the title view instead of showing empty text.
     */
    public void setTitleText(String message) {
        if (titleTextView != null) {
            if (message != null) {
                titleTextView.setText(message);
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }
    }
    
    public void setReservationTime(int time) {
    	reservationTime = time;
    	// When the time is not yet reached, the first check is posted without delay, so the go
    	// button is disabled as soon as the message is handled.
    	if (isReservationReached()) {
    		setButtonsEnabled(true);
    	} else {
    		// The handler is null after stopPolling, and then no polling starts.
    		if (handler!=null)
    			handler.sendEmptyMessage(MSG_POLL_CHECK_TO_REVERATION);
    	}
    }
    
    /**
     * Created without a Looper argument, this handler runs on the looper of the thread that builds
     * the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_POLL_CHECK_TO_REVERATION:
                Context context = getContext();
                // Only this check runs when a context exists; otherwise the message is dropped and
                // polling ends.
                if (context!=null) {
                    Log.d(TAG, "MSG_POLL_CHECK_TO_REVERATION");
                    if (isReservationReached()) {
                        setButtonsEnabled(true);
                        // Removing queued messages and nulling the handler ends the 3-second loop.
                        stopPolling();
                    } else {
                    	// The next check is queued 3 seconds out. Only reaching the time or
                    	// calling stopPolling ends this loop.
                    	sendEmptyMessageDelayed(MSG_POLL_CHECK_TO_REVERATION, POLL_TIME);
                    	setButtonsEnabled(false);
                    }
                }
                break;

            }
        }
    };
    
    public void stopPolling() {
        if (handler!=null) {
            handler.removeMessages(MSG_POLL_CHECK_TO_REVERATION, null);
        }
        handler = null;
    }
    
    private boolean isReservationReached() {
    	int currentTime = (int)(System.currentTimeMillis()/1000);
    	
    	Log.d(TAG, "currentTime = "+currentTime);
    	Log.d(TAG, "mReservationTime = "+reservationTime);
    	// There is 10 seconds of tolerance. For example, with a reservation of 1000: at 990 the
    	// sum is 1000, which counts as reached, but at 989 it is 999, which does not.
    	return currentTime+10>=reservationTime;
    }
    
    private void setButtonsEnabled(boolean enabled) {
    	// Only the go button is toggled; the agreement and no-need buttons keep their default
    	// enabled state.
    	if (gotoButton!=null)
    	    gotoButton.setEnabled(enabled);
    }
    


}
