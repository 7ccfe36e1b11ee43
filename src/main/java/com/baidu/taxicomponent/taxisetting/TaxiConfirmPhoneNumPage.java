/*
 * Runs a page that verifies a phone number by SMS code and can then place a taxi order. The user
 * types an 11-character number and taps the get-code button. sendSmsCode posts the number, and on
 * errno 0 startCountdown locks that button for 60 seconds. The user then types a 4-character code,
 * and confirm calls verifyPhoneNum. On a pass, the number is stored in SharedPreferences and
 * TaxiUserInfo, and the page either goes back or submits the order described by its arguments
 * through requestOrder and orderCallback. The response handlers share the errorNo, errorNoParsed
 * and isPass fields that parseServerResponse fills. onCreateView must set rootView before
 * onViewCreated runs initViews.
 */
package com.baidu.taxicomponent.taxisetting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiEventListener;
import com.baidu.taxicomponent.TaxiUserInfo;
import com.baidu.taxicomponent.api.OrderRequestCallback;
import com.baidu.taxicomponent.api.RequestParamFactory;
import com.baidu.taxicomponent.api.ResponseCallback;
import com.baidu.taxicomponent.api.TaxiApiClient;
import com.baidu.taxicomponent.api.TaxiUrls;
import com.baidu.taxicomponent.http.AsyncHttpClient;
import com.baidu.taxicomponent.http.BaseResponseHandler;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.image.ImageLoader;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.model.CheatInfo;
import com.baidu.taxicomponent.model.RepeatedOrderInfo;
import com.baidu.taxicomponent.model.ServerError;
import com.baidu.taxicomponent.model.SuccessInfo;
import com.baidu.taxicomponent.state.util.FileUtils;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.state.util.ToastUtils;
import com.baidu.taxicomponent.util.SdCardUtils;
import com.baidu.taxicomponent.reservation.ReservationPage;
import com.baidu.taxicomponent.taximain.TaxiPage;
import com.baidu.taxicomponent.taximain.TaxiProgressDialog;
import com.baidu.taxicomponent.taxitextinput.TextInputPage;
import com.baidu.taxicomponent.taxitip.TaxiBanedTipDialog;

import org.json.JSONException;
import org.json.JSONObject;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
@Deprecated
public class TaxiConfirmPhoneNumPage extends TaxiBasePage {
    private EditText phoneNumEditText, identifyCodeEditText;
    private RelativeLayout phoneNumLayout, identifyCodeLayout;
    private ImageButton clearPhoneButton, clearCodeButton;
    private Button getCodeButton, confirmButton;
    private ImageView backImageView;
    /**
     * Created once, lazily, in startCountdown and reused for later countdowns; the confirm button
     * cancels it.
     */
    private CodeCountDownTimer countDownTimer;
    private View rootView;
    /**
     * Passed to parseServerResponse; only verifyFlag makes it read info.is_pass, so the two values
     * just need to differ.
     */
    private int sendCodeFlag = 1, verifyFlag = 2;
    /**
     * Written by parseServerResponse and read by a response handler straight after the call on the
     * same callback.
     */
    private int errorNo;
    /**
     * Set true only once errno has been read from the latest response, so it tells whether errorNo
     * belongs to that response.
     */
    private boolean errorNoParsed;
    private String errorMsg;
    /**
     * Read only from the verify response; a response without info.is_pass leaves the previous
     * value in place.
     */
    private int isPass;
    /**
     * True from startCountdown until the timer finishes or confirm cancels it; while true, the
     * phone watcher leaves the get-code button to the countdown.
     */
    private boolean codeSent = false;
    /**
     * Set in onViewCreated; when false, onPause and onResume save and restore cachedPhoneNum, so a
     * number passed in arguments is not overwritten by the cache.
     */
    private boolean hasArguments = false;
    private ImageView bannerImageView;
    private View bannerProgressBar;
    /**
     * Shown while an SMS or verify request runs; not cancelable, and closed by the request's
     * onFinish.
     */
    TaxiProgressDialog loadingDialog;
    /**
     * Shown while an order request runs; showSendingDialog closes loadingDialog first so only one
     * progress dialog is visible.
     */
    TaxiProgressDialog sendingDialog;
    private String requestParam;
    /**
     * Static, so the typed number outlives this page instance: written in onPause and
     * onDestroyView, read in onResume.
     */
    private static String cachedPhoneNum;

    /**
     * Receives the result of a banner download started by loadAdBanner. Nothing is drawn once the
     * page is detached from its activity; on error only the spinner is hidden, and the image view
     * keeps its current visibility.
     */
    private ResponseCallback<ImageLoader.ImageInfo> imageCallback = new ResponseCallback<ImageLoader.ImageInfo>() {

        @Override
        public void onSuccess(ImageLoader.ImageInfo imageInfo) {
            if (getActivity() == null) {
                return;
            }
            hideBannerProgress();
            String filePath = imageInfo.path;
            try {
                // Decoding or resizing can throw here; the exception is only logged and the banner
                // stays as it was.
                showBannerImage(filePath);        
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int errorCode) {
            hideBannerProgress();
        }
        
    };

	AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * Handles the result of an order sent by submitOrderFromArguments. Every path closes the
	 * sending dialog, and navigation happens only while rootView is non-null, so callbacks that
	 * arrive after onDestroyView do not move the navigation stack.
	 */
	OrderRequestCallback<SuccessInfo> orderCallback = new OrderRequestCallback<SuccessInfo>() {
		/**
		 * 下单成功后，保存订单Id状态到本地
		 */
		@Override
		public void onSuccess(SuccessInfo data) {
			// dismiss 连线dialog
			dismissSendingDialog();
			
			String orderId = data.getOrderId();
			data.getSuccessNum();
			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
			userInfo.setOrderId(orderId);
			userInfo.setUserUiState(4);
			
            // The order id and UI state are saved even when the view is gone; only the swap to
            // TaxiPage is skipped.
            if (rootView != null) {
                APIProxy.navi().goBack();
                APIProxy.navi().navigateTo(TaxiPage.class,null);
            }
		}

		@Override
		public void onError(int statusCode) {
		    if (rootView != null) {
		        dismissSendingDialog();
		        // This status alone shows a message and moves to ReservationPage; other error
		        // codes just close the dialog.
		        if (statusCode == -126) {
		            APIProxy.res().toast(R.string.taxi_reservation_check_phone_time_setting);	
		            APIProxy.navi().goBack();
		            APIProxy.navi().navigateTo(ReservationPage.class,null);
		        }
		    }
		}

		@Override
		public void onCheatOrder(int statusCode, CheatInfo cheatInfo) {
		    if (rootView != null) {
		        dismissSendingDialog();
		        // The sending dialog is closed before the cheat tip from cheatCallback can appear.
		        ServerError.dispatchCheatError(statusCode, cheatCallback, cheatInfo);
		    }
		}

		@Override
		public void onRepeatedOrder(int statusCode, RepeatedOrderInfo repeatedOrderInfo) {
		    // A repeated order only closes the dialog: no message and no navigation from here.
		    if (rootView != null) {
		        dismissSendingDialog();
		    }
		}

	};

	/**
	 * onWarned sets the order state to 4 before returning to TaxiPage. onBanned returns
	 * without changing the state.
	 */
	private TaxiEventListener cheatCallback = new TaxiEventListener() {
		@Override
		public void onWarned(CheatInfo cheatInfo) {
			// The state change and navigation run from the tip's click, not when the warning
			// arrives.
			View.OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
        			userInfo.setUserUiState(4);
        			if (rootView != null) {
        			    APIProxy.navi().goBack();
        			    APIProxy.navi().navigateTo(TaxiPage.class,null);
        			}
				}
			};
			showCheatTip(cheatInfo, listener);
		}

		@Override
		public void onBanned(CheatInfo cheatInfo) {
			// Unlike onWarned, this click leaves the UI state alone and only returns to TaxiPage.
			View.OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (rootView != null) {
					    APIProxy.navi().goBack();
					    APIProxy.navi().navigateTo(TaxiPage.class,null);
					}
				}
			};
			showCheatTip(cheatInfo, listener);
		}
	};

	/**
	 * Uses getActivity(), so it should only run while the page is attached.
	 */
	private void showCheatTip(CheatInfo cheatInfo, View.OnClickListener listener) {
		TaxiBanedTipDialog.show(getActivity(), cheatInfo, listener);
	}

	/**
	 * The dialog can be cancelled only when a cancel listener is given; submitOrderFromArguments
	 * passes one that aborts the order request.
	 */
	public void showSendingDialog(int strId,
			DialogInterface.OnCancelListener cancelListener) {
		dismissLoadingDialog();
		sendingDialog = new TaxiProgressDialog(getActivity());
		String message = getActivity().getString(strId);
		sendingDialog.setMessage(message);
		sendingDialog.setCancelable(cancelListener != null);
		sendingDialog.setOnCancelListener(cancelListener);
		String toastTip = getActivity().getString(
				R.string.taxi_loading_sending_tip);
		sendingDialog.setToastTip(toastTip);
		sendingDialog.show();
	}

	/**
	 * Does nothing unless the dialog is showing. The listener is removed before cancel(), so
	 * closing the dialog from code does not run the request-aborting listener.
	 */
	public void dismissSendingDialog() {
		if (sendingDialog != null && sendingDialog.isShowing()) {
			sendingDialog.setOnCancelListener(null);
			sendingDialog.cancel();
			sendingDialog = null;
		}
	}

    /**
     * initViews reads rootView, so onCreateView must already have run. The argument fill comes
     * after initViews because setting the phone text fires watchers that use buttons initViews
     * assigns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        Bundle args = getArguments();
        if (args != null) {
        	fillPhoneFromArguments(args);
        	hasArguments = true;
        } else {
        	hasArguments = false;
        }
        
        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        // Hides the banner and spinner at once when there is no ad URL; loadAdBanner repeats the
        // same check later.
        if (activityInfo == null || 
                activityInfo.getVerifyAdUrl() == null || 
                activityInfo.getVerifyAdUrl().length() == 0) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
        }
        // Queued on the view so it runs after this method returns. showBannerImage sizes the
        // banner from its measured width.
        view.post(new Runnable() {
			
			@Override
			public void run() {
				loadAdBanner();
			}
		});

    }

    /**
     * Null-checked because download callbacks can call this before or after the view fields are
     * set.
     */
    private void hideBannerProgress() {
        if (bannerProgressBar != null) {
            bannerProgressBar.setVisibility(View.GONE);
        }
    }
    
    private void showBannerProgress() {
        if (bannerProgressBar != null) {
            bannerProgressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The checks run in order: no activity info, an empty URL, no SD card (toast), a full SD card
     * (toast), and each of these hides the banner. Only when all pass is the image shown from its
     * cache file or downloaded.
     */
    private void loadAdBanner() {
        hideBannerProgress();
        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        if (activityInfo == null) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
        } else {
            String VerifyAdUrl = activityInfo.getVerifyAdUrl();
            if (VerifyAdUrl == null || VerifyAdUrl.length() == 0) {
                bannerImageView.setVisibility(View.GONE);
                hideBannerProgress();
            } else if (!SdCardUtils.isSdCardMounted()) {
                APIProxy.res().toast(R.string.taxi_no_sdcard);
                bannerImageView.setVisibility(View.GONE);
                hideBannerProgress();
            } else if (SdCardUtils.isSdCardFull()) {
                bannerImageView.setVisibility(View.GONE);
                hideBannerProgress();
                APIProxy.res().toast(R.string.taxi_sdcard_full);
            } else {
                // 检查图片缓存，没有则下载
                String VerifyAdUrlMd5 = TaxiHelper.md5Hex(VerifyAdUrl);
                String filePath = ImageLoader.buildFilePath(VerifyAdUrlMd5);
                if (FileUtils.exists(filePath)) {
                    // 已经缓存，直接使用本地图片
                    showBannerImage(filePath);
                } else {
                    // 下载图片
                    // 显示progressBar
                    showBannerProgress();
                    // imageCallback later hides the spinner and shows the file at the path it
                    // reports.
                    ImageLoader.loadImage(VerifyAdUrl, imageCallback);
                }
            }
        }
    }

    /**
     * A file that decodes to null returns at once and leaves the banner's visibility unchanged. An
     * OutOfMemoryError hides the banner instead.
     */
    private void showBannerImage(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                return;
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            bannerImageView.setVisibility(View.GONE);
            outOfMemoryError.printStackTrace();
            return;
        }

        // 设置大小
        LayoutParams lp = (LayoutParams) bannerImageView.getLayoutParams();
        // The fallback is MATCH_PARENT in both directions (-1), but both values are overwritten
        // just below.
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(-1, -1);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        // 根据banner宽度和图片宽高比来确定高度

        // 根据真实的宽来确定缩放比例,获取banner宽度
        float bannerWidth = bannerImageView.getWidth();
        float bitmapWidth = bitmap.getWidth();
        float bitmpaHeight = bitmap.getHeight();
        float scale = bannerWidth / bitmapWidth;
        float bannerHeight = bitmpaHeight * scale;
        lp.width = (int) (bannerWidth);
        lp.height = (int) (bannerHeight);
        bannerImageView.setLayoutParams(lp);
        bannerImageView.setImageBitmap(bitmap);
        try{
            // Clears any placeholder background once the bitmap is set; a failure is only logged.
            bannerImageView.setBackgroundDrawable(null);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts only when from_tag equals "TaxiSettingPage", and then expects a "phonenum" string.
     * setText fires the phone watcher, which may move focus to the code field when the number has
     * 11 characters and no code is pending.
     */
    private void fillPhoneFromArguments(Bundle arguments) {
        String phonenum = null;
        String from_tag = arguments.getString("from_tag");
        if (from_tag != null && from_tag.equals("TaxiSettingPage")) {
            phonenum = arguments.getString("phonenum");
            phoneNumEditText.setFocusable(true);
            phoneNumEditText.requestFocus();
            phoneNumEditText.setCursorVisible(true);
            phoneNumEditText.setText(phonenum);
            phoneNumEditText.setSelection(phonenum.length());
            // 打开键盘
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    "input_method");
            inputMethodManager.showSoftInput(phoneNumEditText, 0);
        }
    }

    /**
     * Finds the views in rootView and wires their listeners. The watchers use getCodeButton,
     * confirmButton and identifyCodeEditText, which are assigned further down, so no text may be
     * set on phoneNumEditText before this method returns.
     */
    private void initViews() {
        clearPhoneButton = (ImageButton) rootView.findViewById(R.id.taxi_input_phonenum_clear_imagebutton);
        clearCodeButton = (ImageButton) rootView.findViewById(R.id.taxi_input_identifycode_clear_imagebutton);
        clearCodeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	
                // Whitespace-only text is not cleared, because the length is measured after trim.
                int inputIdentifySize = identifyCodeEditText.getText().toString().trim().length();
                if (inputIdentifySize > 0) {
                    identifyCodeEditText.setText("");
                }
            }
        });
        clearPhoneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int inputPhoneNumSize = phoneNumEditText.getText().toString().trim().length();
                if (inputPhoneNumSize > 0) {
                    phoneNumEditText.setText("");
                }
            }
        });
                
        phoneNumEditText = (EditText) rootView.findViewById(R.id.taxi_input_phonenum_edittext);
        // Keeps the clear button and both action buttons in step with the phone field; the block
        // at the end has the final say on the confirm button.
        TextWatcher inputPhoneNumWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int inputPhoneNumSize = phoneNumEditText.getText().length();
                CharSequence phonenumtext = phoneNumEditText.getText();  
                Spannable spannable = (Spannable) phonenumtext;
                // An empty field hides the clear button and disables both buttons.
                if (inputPhoneNumSize == 0) {
                    clearPhoneButton.setVisibility(View.GONE);
                    getCodeButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                } else {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                    // Lengths above 11 skip this branch and the one below, so the get-code button
                    // keeps its previous state.
                    if (inputPhoneNumSize < 11) {
                        getCodeButton.setEnabled(false);
                        confirmButton.setEnabled(false);
                    }
                    // Example: the 11th character of a number entered while no code is pending
                    // enables get-code, resets its label and moves focus and keyboard to the code
                    // field.
                    if (!codeSent) {
                        if (phoneNumEditText.getText().toString().length() == 11
                                && isValidPhoneNum(phoneNumEditText.getText().toString())) {
                            getCodeButton.setText("获取验证码");
                            getCodeButton.setEnabled(true);
                            if (identifyCodeEditText.getText().toString().trim().length() == 4) {
                                confirmButton.setEnabled(true);
                            }
                            identifyCodeEditText.requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                                    "input_method");
                            inputMethodManager.showSoftInput(identifyCodeEditText, 0);
                        }
                    }
                }
              //验证手机号和验证码
        		if(phoneNumEditText.getText().toString().trim().length() == 11 
						 && identifyCodeEditText.getText().toString().trim().length() == 4) {
					confirmButton.setEnabled(true);
				} else {
					confirmButton.setEnabled(false);
				}
            }
        };
        phoneNumEditText.addTextChangedListener(inputPhoneNumWatcher);
        identifyCodeEditText = (EditText) rootView.findViewById(R.id.taxi_input_identifycode_edittext);
        // Drives the code field's clear button and the confirm button. Here any untrimmed length
        // of 4 or more counts, while the phone watcher requires exactly 4 after trimming.
        TextWatcher inputIdentifyCodeWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int inputIdentifyCodeSize = identifyCodeEditText.getText().toString().length();
                if (inputIdentifyCodeSize == 0) {
                    clearCodeButton.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                } else {
                    clearCodeButton.setVisibility(View.VISIBLE);
                    if (inputIdentifyCodeSize < 4) {
                        confirmButton.setEnabled(false);
                    } else {
                        
                        if (phoneNumEditText.getText().toString().trim().length() == 11) {
                            confirmButton.setEnabled(true);
                        } else {
                            confirmButton.setEnabled(false);
                        }
                        
                    }
                }
            }
        };
        identifyCodeEditText.addTextChangedListener(inputIdentifyCodeWatcher);
        confirmButton = (Button) rootView.findViewById(R.id.taxi_confirm_phonenum_button);
        // Stops any running countdown and resets the get-code button so a new code can be
        // requested. It then hides the keyboard, rejects an empty code or a missing network, shows
        // the loading dialog and starts verification. verifyPhoneNum's onFinish closes that
        // dialog.
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击“确认”，向服务器发送校验
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    // codeSent is cleared only when a timer exists; with no timer it was never
                    // set.
                    codeSent = false;
                }
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        "input_method");
                inputMethodManager.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);
                final String phoneNum = phoneNumEditText.getText().toString().trim();
                final String identifyCode = identifyCodeEditText.getText().toString().trim();
                if (identifyCode == null || identifyCode.equals("")) {
                    TaxiHelper.showShortToast("验证码不能为空");
                    return;
                }
                TaxiPage.getAppContext();
                if (!APIProxy.sys().isNetworkAvailable()) {
                	ToastUtils.showShortToast("当前网络无法使用，请稍候重试");
                	return;
                }
                // 显示“发送中”的loading dialog
				showLoadingDialog(R.string.taxi_loading_sending);
                verifyPhoneNum(phoneNum, identifyCode);
            }
        });

        getCodeButton = (Button) rootView.findViewById(R.id.taxi_get_verify_code_button);
        if (!codeSent) {
            getCodeButton.setText("获取验证码");
        }
        String phoneNum = phoneNumEditText.getText().toString().trim();
        if (phoneNum == null || phoneNum.equals("")) {
            getCodeButton.setClickable(false);
        }
        // The number is checked in order: empty, first digit not 1, length not 11, equal to the
        // saved number. The first failing check shows its toast and stops. On success the button
        // stays disabled until sendSmsCode re-enables it or the countdown takes over.
        getCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击“获取验证码”，倒计时60秒
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        "input_method");
                inputMethodManager.hideSoftInputFromWindow(getCodeButton.getWindowToken(), 0);
                String phoneNum = phoneNumEditText.getText().toString().trim();
                if (phoneNum == null || phoneNum.equals("")) {
                    TaxiHelper.showShortToast("手机号不能为空");
                    return;
                }
                if (!phoneNum.substring(0, 1).equals("1")) {
                    TaxiHelper.showShortToast("手机号无效，请重新验证");
                    return;
                }
                if (!isValidPhoneNum(phoneNum)) {
                    TaxiHelper.showShortToast("手机号错误");
                    return;
                }
                // loadSavedPhoneNum returns "" when nothing is saved, and phoneNum is non-empty
                // here, so a first-time user never matches.
                if (phoneNum.equals(loadSavedPhoneNum(getActivity()))) {
                    TaxiHelper.showShortToast("该号码已绑定，不用再次验证");
                    return;
                }
                // 向服务器发送“获取验证码”请求
                sendSmsCode(phoneNum);
                getCodeButton.setEnabled(false);
            }
        });
        backImageView = (ImageView) rootView.findViewById(R.id.taxi_confirm_phonenum_back_imageview);
        backImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().goBack();
			}
		});
        
        phoneNumLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_input_phonenum_relativelayout);
        // Tapping the row focuses the field only while its clear button is hidden, which the
        // watcher does when the field is empty.
        phoneNumLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (clearPhoneButton.getVisibility() == View.GONE) {
                    phoneNumEditText.setFocusable(true);
                    phoneNumEditText.requestFocus();
                    // 打开键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            "input_method");
                    inputMethodManager.showSoftInput(phoneNumEditText, 0);
                }
            }
        });
        
        identifyCodeLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_input_identifycode_relativelayout);
        // Same behavior as the phone row, for the code field.
        identifyCodeLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                if (clearCodeButton.getVisibility() == View.GONE) {
                    identifyCodeEditText.setFocusable(true);
                    identifyCodeEditText.requestFocus();
                    // 打开键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            "input_method");
                    inputMethodManager.showSoftInput(identifyCodeEditText, 0);
                }
            }
        });
        bannerProgressBar = rootView.findViewById(R.id.taxi_banner_progressbar);
        bannerImageView = (ImageView) rootView.findViewById(R.id.taxi_confirmphone_banner_imageview);
        // Logs the click and opens TaxiBannerPage with no arguments.
        bannerImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	TaxiHelper.addControlLog("MCTaxiAuthPG.taxi_banner_clk");
            	APIProxy.navi().navigateTo(TaxiBannerPage.class, null);
            }
        });
        
    }

    /**
     * Stores the inflated view in rootView, which initViews reads and which the async callbacks
     * check to tell whether the view still exists.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.taxi_confirm_phonenum, null);
        return rootView;
    }

    // 向服务器发送“发送短信验证码”的请求
    private void sendSmsCode(String phoneNum) {
        // A new client is made for each request. The handler below re-enables the get-code button
        // on every outcome except errno 0, which starts the countdown instead.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = RequestParamFactory.getPhoneParams(phoneNum);
        asyncHttpClient.post(getActivity(), TaxiUrls.getSendCodeUrl(), params, new BaseResponseHandler() {
            @Override
            public void onSuccess(String content) {
                parseServerResponse(content, sendCodeFlag);
                // A null or unparseable body leaves errorNoParsed false and is reported as a
                // network error.
                if (!errorNoParsed) {
                    TaxiHelper.showShortToast(ServerError.getNetworkErrorMessage());
                    getCodeButton.setEnabled(true);
                } else if (errorNo == 0){
                    startCountdown();
                }
                else {
                    TaxiHelper.showShortToast(ServerError.getSmsErrorMessage(errorNo));
                    getCodeButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
            	TaxiHelper.showShortToast("当前网络异常，请稍后重试");
            	getCodeButton.setEnabled(true);
            }
            
            @Override
			public void onFinish() {
            	super.onFinish();
            	// Runs after success or failure and closes any loading dialog still showing.
            	dismissLoadingDialog();
			}
        });
    }

	/**
	 * Replaces any open loading dialog. It cannot be cancelled, so the user waits for the
	 * request's onFinish.
	 */
	public void showLoadingDialog(int strId) {
		dismissLoadingDialog();
		loadingDialog = new TaxiProgressDialog(getActivity());
	
		String message = "正在验证...";
		loadingDialog.setMessage(message);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
	}

    // 向服务器发送“检验短信验证码”的请求
    public void verifyPhoneNum(final String phoneNum, String identifyCode) {
        // Parses with verifyFlag so is_pass is read. Success needs errno 0 and is_pass 1; is_pass
        // with any other value shows the wrong-code toast, and a non-zero errno shows
        // ServerError's verify message. Both onFailure overloads show the network message.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = RequestParamFactory.getVerifyCodeParams(phoneNum, identifyCode);
        Log.i("RequestParam", requestParam + "1");
        asyncHttpClient.post(getActivity(), TaxiUrls.getVerifyCodeUrl(), params,
                new BaseResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        parseServerResponse(content, verifyFlag);
                        if (errorNo == 0) {
                            if (isPass == 1) {
                                TaxiHelper.showShortToast("验证手机号成功");
                                savePhoneNum(phoneNum);
                                // 保存用户电话
                                TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                                // Must come before submitOrderFromArguments, which takes the phone
                                // from TaxiUserInfo.getUserTel().
                                userInfo.setUserTel(phoneNum);
                                // Clearing the fields fires both watchers, which disable the
                                // buttons.
                                phoneNumEditText.setText("");
                                identifyCodeEditText.setText("");
                                Bundle args = getArguments();
                                // With a "where_from" argument, the order is placed right after
                                // verification and this page does not go back here; orderCallback
                                // handles the navigation.
                                if (args != null && args.containsKey("where_from")) {
                                	// 用户完成验证以后直接执行下单动作
                                	submitOrderFromArguments(args);
                                } else {
                                	APIProxy.navi().goBack();
                                }
                            } else {
                                TaxiHelper.showShortToast("验证码输入错误");
                            }
                        } else{
                            TaxiHelper.showShortToast(ServerError.getVerifyErrorMessage(errorNo));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String content) {
                    	TaxiHelper.showShortToast(ServerError.getNetworkErrorMessage());
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        TaxiHelper.showShortToast(ServerError.getNetworkErrorMessage());
                    }
                    
                    @Override
        			public void onFinish() {
                    	super.onFinish();
                    	dismissLoadingDialog();
        			}
                });
    }

    /**
     * Checks only null, empty and a length of exactly 11; any 11-character string passes.
     */
    private boolean isValidPhoneNum(String phoneNum) {
        if (phoneNum == null || phoneNum.equals("") || phoneNum.length() != 11)
            return false;
        else
            return true;
    }

    /**
     * Clearing rootView tells orderCallback, cheatCallback and startCountdown that the view is
     * gone. The field views are still referenced, so the phone text can still be read into
     * cachedPhoneNum.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        cachedPhoneNum = phoneNumEditText.getText().toString().trim();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                "input_method");
        inputMethodManager.hideSoftInputFromWindow(getCodeButton.getWindowToken(), 0);
    }

    public void savePhoneNum(String phoneNum) {
        // Does nothing when the page has no activity, through the static overload.
        savePhoneNum(getActivity(), phoneNum);
    }

    /**
     * 保存用户的电话
     */
    public static void savePhoneNum(Activity activity, String phoneNum) {
        if (activity != null) {
            SharedPreferences.Editor sharedata = activity.getSharedPreferences("taxi_phonenum", 0).edit();
            sharedata.putString("phonenum", phoneNum);
            sharedata.commit();
        }
    }

    /**
     * 加载已保存的电话
     */
    public static String loadSavedPhoneNum(Context activty) {
        SharedPreferences sharedPreferences = activty.getSharedPreferences("taxi_phonenum", 0);
        String tel = sharedPreferences.getString("phonenum", "");
        return tel;
    }
    
    /**
     * Resets errorNoParsed and then reads errno, errmsg and, for verifyFlag, info.is_pass, in that
     * order. A null body or a JSON error stops at the first missing field and keeps earlier field
     * values. Example: {"errno":0,"errmsg":"","info":{"is_pass":1}} gives errorNo 0, errorNoParsed
     * true and isPass 1.
     */
    public void parseServerResponse(String content, int flag) {
        errorNoParsed = false;
        if (content != null) {
            try {
                JSONObject serverInfo = new JSONObject(content);
                errorNo = serverInfo.getInt("errno");
                errorNoParsed = true;
                errorMsg = serverInfo.getString("errmsg");
                if (flag == verifyFlag) {
                    JSONObject info = serverInfo.getJSONObject("info");
                    isPass = info.getInt("is_pass");
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public int getDefaultRequestedOrientation() {
        return 1;
    }

    @Override
    public boolean shouldOverrideRequestedOrientation() {
        return true;
    }

    /**
     * Without arguments, restores the number cached in onPause or onDestroyView; this setText also
     * fires the phone watcher. With arguments, the number filled from them is kept.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!hasArguments) {
	        if (phoneNumEditText != null){
	            phoneNumEditText.setText(cachedPhoneNum);
	        }
	        Bundle arguments = getArguments();
	        if (arguments != null) {
	            fillPhoneFromArguments(arguments);
	            
	        }
        }
    }

    /**
     * Does nothing once the view is destroyed. Otherwise it disables get-code, moves focus and
     * keyboard to the code field, and starts the shared 60-second timer with 1-second ticks.
     * codeSent is set before start() so the phone watcher leaves the button alone.
     */
    private void startCountdown() {
        if (rootView != null) {
            getCodeButton.setEnabled(false);
            identifyCodeEditText.setFocusable(true);
            identifyCodeEditText.requestFocus();
            // 打开键盘
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    "input_method");
            inputMethodManager.showSoftInput(identifyCodeEditText, 0);
            if (countDownTimer == null) {
                // 1分钟
                countDownTimer = new CodeCountDownTimer(60000, 1000);
            }
            codeSent = true;
            countDownTimer.start();
        }
    }

    /**
     * An inner class, so it drives this page's getCodeButton and codeSent directly. onTick keeps
     * the button disabled and shows the whole seconds left; for example, 59400 ms shows 59.
     * onFinish re-enables it, resets the label and clears codeSent.
     */
    class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setEnabled(true);
            getCodeButton.setText("获取验证码");
            codeSent = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (getCodeButton != null) {
                getCodeButton.setEnabled(false);
                getCodeButton.setText(millisUntilFinished / 1000 + "秒");
            }
        }
    }

    /**
     * Caches the number only for pages opened without arguments, matching the restore in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!hasArguments) {
	        cachedPhoneNum = phoneNumEditText.getText().toString().trim();
        }
    }
    
    /**
     * Reads the route and price from arguments and the location, city, phone and bduss from
     * TaxiUserInfo. add_price is 0 when absent. "from_verify_calltaxi" sends input type "2" with
     * the geo address as start and an empty end. Anything else sends type "1" with the route from
     * arguments, and order_type and reservate_time stay 0 unless order_type is present. The
     * sending dialog appears only when a client is returned and the page is attached.
     */
    private void submitOrderFromArguments(Bundle arguments) {
    	if (arguments != null && arguments.containsKey("where_from")) {
    		String whereFrom = arguments.getString("where_from");
            int addPrice = arguments.getInt("add_price");
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            // Appending "" turns the coordinates into strings.
            String lng = userInfo.getLocationLng()+"";
            String lat = userInfo.getLocationLat()+"";
            String cityId = userInfo.getCityId();
			String phone = userInfo.getUserTel();
            String bduss = userInfo.getBduss();

            if ("from_verify_calltaxi".equals(whereFrom)) {
				String inputType = "2";
				String routeStart = userInfo.getAddressForGeo();
				String routeEnd = "";
				AsyncHttpClient asyncHttpClient = requestOrder(lng, lat,
						cityId, inputType, routeStart, routeEnd, phone,
						addPrice, bduss, orderCallback);
				if (asyncHttpClient != null && getActivity() != null) {
					showSendingDialog(R.string.taxi_loading_sending,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling the dialog aborts this client's requests for the
									// activity.
									asyncHttpClient.cancelRequests(getActivity(), true);
								}
							});
				}
			} else if (userInfo != null) {
				String inputType = "1";
				String routeStart = arguments.getString("route_start");
				String routeEnd = arguments.getString("route_end");

				int orderType = 0;
				int reservateTime = 0;
				if (arguments.containsKey("order_type")) {
					orderType = arguments.getInt("order_type");
					reservateTime = arguments.getInt("reservate_time");
				}

				AsyncHttpClient asyncHttpClient = requestOrder(lng, lat,
						cityId, inputType, routeStart, routeEnd, phone,
						addPrice, orderType, reservateTime, bduss, orderCallback);
				if (asyncHttpClient != null && getActivity() != null) {
					showSendingDialog(R.string.taxi_loading_sending,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									asyncHttpClient.cancelRequests(getActivity(), true);
								}
							});
					// Only this branch records the start and end route, and only when the request
					// was issued.
					TextInputPage.recordRoute(routeStart, routeEnd, getActivity());
				}
			}
    	}
    }

	/**
	 * Passes the values unchanged to the TaxiApiClient singleton and returns its client, which the
	 * cancel listener uses to abort the request.
	 */
	private AsyncHttpClient requestOrder(String lng, String lat,
			String cityId, String inputType, String routeStart,
			String routeEnd, String phone, int addPrice,
			String bduss, OrderRequestCallback<SuccessInfo> handleData) {
		TaxiApiClient apiClient = TaxiApiClient.getInstance();
		return apiClient.submitUserReq(lng, lat, cityId, inputType,
				routeStart, routeEnd, phone, addPrice, bduss, handleData);
	}

	/**
	 * Same as the short overload but also passes order type and reservation time, used by the
	 * input-type "1" path.
	 */
	AsyncHttpClient requestOrder(String lng, String lat, String cityId,
			String inputType, String routeStart, String routeEnd, String phone, int addPrice,
			int orderType, int reservateTime, String bduss,
			OrderRequestCallback<SuccessInfo> handleData) {
		TaxiApiClient apiClient = TaxiApiClient.getInstance();
		return apiClient.submitUserReqDetailed(lng, lat, cityId, inputType,
				routeStart, routeEnd, phone, addPrice, orderType, reservateTime, bduss,
				handleData);
	}

	
}
