/*
 * Runs a phone-verification screen: the user types an 11-digit number, asks the server for a
 * verification code, then sends number and code back to be checked. On a pass the number is saved
 * to shared preferences and UserInfo, and the page either goes back or, when its arguments carry
 * WHERE_FROM, submits a taxi order and shows a sending dialog until orderCallback answers.
 * onCreateView inflates rootView, onViewCreated wires widgets through initViews, applies arguments
 * and posts banner loading. Two text watchers enable buttons from field lengths, and a 60-second
 * CodeCountDownTimer locks the get-code button, tracked by isCountingDown. Server replies pass
 * through parseResponse into the shared fields errorNo, errorMessage and isPassed, which each
 * callback reads right after.
 */
package com.baidu.taxicomponent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Selection;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.taxicomponent.api.ApiUrls;
import com.baidu.taxicomponent.api.DataCallback;
import com.baidu.taxicomponent.api.HttpClient;
import com.baidu.taxicomponent.api.RequestFactory;
import com.baidu.taxicomponent.common.util.FileUtil;
import com.baidu.taxicomponent.common.util.Md5Utils;
import com.baidu.taxicomponent.common.util.ToastHelper;
import com.baidu.taxicomponent.device.NetworkUtil;
import com.baidu.taxicomponent.device.SdCardUtil;
import com.baidu.taxicomponent.http.RequestParams;
import com.baidu.taxicomponent.http.ResponseCallback;
import com.baidu.taxicomponent.http.SugHelper;
import com.baidu.taxicomponent.image.ImageCache;
import com.baidu.taxicomponent.image.ImageCache.ImageInfo;
import com.baidu.taxicomponent.model.ActivityInfo;
import com.baidu.taxicomponent.model.OrderInfo;
import com.baidu.taxicomponent.model.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 云端验证手机号，如果验证通过，
 * 根据页面参数提交打车订单
 */
@HostActivity(name = "com.baidu.baidumaps.MapsActivity")
public class TaxiConfirmPhoneNumPage extends TaxiBasePage {

	/**
	 * After a successful verification, the presence of this key decides between submitting an
	 * order and going back; its value picks which order path submitOrderFromArgs takes.
	 */
	public static final String WHERE_FROM = "where_from"; // 页面入口标识
	/**
	 * Read with Bundle.getInt, so a missing key yields 0.
	 */
	public static final String ADD_PRICE = "add_price";

	public static final String FROM_TEXTINPUT_PAGE = "from_textinput_page"; // 路线规划（文本输入）
	/**
	 * A WHERE_FROM value selecting source "2" and the user's current location; any other value
	 * takes the route path with source "1".
	 */
	public static final String FROM_VERIFY_CALLTAXI = "from_verify_calltaxi";

	// 起终点参数键
	public static final String ROUTE_START = "route_start";
	/**
	 * Read only on the route path, passed into the location and routeCity slots of submitOrder and
	 * saved to history once submission starts.
	 */
	public static final String ROUTE_END = "route_end";

	// 日志标签
	public static final String REQUEST_PARAM_TAG = "RequestParam";

	public static final String KEY_TIME = "t";
	public static final String KEY_SIGN = "sig";

	/**
	 * Static, so it outlives a destroyed view: written in onPause (when no arguments) and
	 * onDestroyView, and put back into phoneEdit by onResume when hasArgs is false.
	 */
	private static String lastPhoneNum;

	/**
	 * Written only by parseResponse; a reply that fails to parse keeps whatever values were stored
	 * before the failing key.
	 */
	private int errorNo;
	private String errorMessage;
	private int isPassed;

	/**
	 * The verifying dialog; sendingDialog below covers order submission, and showOrderDialog
	 * closes this one before opening it.
	 */
	TaxiProgressDialog taxiProgressDialog;
	ProgressDialog sendingDialog;
	private View rootView;
	private EditText phoneEdit;
	private EditText identifyCodeEdit;
	private Button confirmButton;
	private Button getCodeButton;
	private ImageView backImage;
	private ImageButton clearPhoneButton;
	private ImageButton clearCodeButton;
	private ImageView bannerImage;
	private RelativeLayout phoneLayout;
	private RelativeLayout codeLayout;

	private String pendingPhoneNum;

	/**
	 * Created lazily once in startCountDown and reused for later requests; cancelled and dropped
	 * in onDestroyView.
	 */
	private CodeCountDownTimer codeTimer;
	SugHelper httpClient = new SugHelper();
	/**
	 * Only VERIFY_CODE_FLAG makes parseResponse also read the nested is_pass value.
	 */
	private int SEND_CODE_FLAG = 1;
	private int VERIFY_CODE_FLAG = 2; // 用于区分json解析

	// 是否处于验证码倒计时
	private boolean isCountingDown = false;

	/**
	 * Set in onViewCreated; while true, onResume and onPause leave lastPhoneNum alone so a number
	 * supplied by arguments is not overwritten.
	 */
	private boolean hasArgs = false;

	// 图片缓存回调
	private DataCallback<ImageInfo> imageCallback = new DataCallback<ImageInfo>() {
		@Override
		public void onSuccess(ImageInfo data) {
			// The download can finish after the page is detached; then nothing is drawn.
			if (getActivity() == null)
				return;
			final String filePath = data.filePath;
			// Decoding or layout errors from a bad cached file are caught here so the callback
			// cannot crash the page.
			try {
				showBannerImage(filePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int errNo) {
		}
	};

	/**
	 * 提交订单回调
	 */
	DataCallback<OrderInfo> orderCallback = new DataCallback<OrderInfo>() {
		@Override
		public void onSuccess(OrderInfo data) {
			// The dialog is closed first on both success and error.
			dismissOrderDialog();
			
			String orderId = data.getOrderId();
			String cityId = data.getCityId();
			UserInfo info = UserInfo.getInstance();
			info.setOrderId(orderId);
			info.setOrderStatus(4);
			
			// rootView is null after onDestroyView, so navigation happens only while the view
			// exists: back pops this page, then TaxiPage is opened.
			if (rootView != null) {
				APIProxy.navi().back();
				APIProxy.navi().navigateTo(TaxiPage.class, null);
			}
		}

		@Override
		public void onError(int errNo) {
			// Errors only close the dialog; no message is shown from here.
			dismissOrderDialog();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initViews needs rootView from onCreateView and must run before applyArguments, which
		// writes into phoneEdit.
		initViews();

		Bundle arguments = this.getArguments();
		if (arguments != null) {
			applyArguments(arguments);
			hasArgs = true;
		} else {
			hasArgs = false;
		}

		// 加载广告
		view.post(new Runnable() {
			@Override
			public void run() {
				// Runs after layout, so showBannerImage reads the measured bannerImage width
				// instead of 0.
				loadBanner();
			}
		});
	}

	// 加载Banner
	private void loadBanner() {
		// The banner is hidden when there is no activity info, no URL, no SD card or a full SD
		// card (the last two also toast); otherwise a cached copy is shown or a download is
		// started.
		ActivityInfo bannerData = UserInfo.getInstance().getActivityInfo();
		if (bannerData == null) {
			bannerImage.setVisibility(View.GONE);
			return;
		}

		String adUrl = bannerData.getVerifyAdUrl();
		if (adUrl == null) {
			bannerImage.setVisibility(View.GONE);
			return;
		}

		if (!SdCardUtil.hasSdCard()) {
			APIProxy.res().showToast(R.string.taxi_no_sdcard);
			bannerImage.setVisibility(View.GONE);
			return;
		}

		if (SdCardUtil.isSdCardFull()) {
			bannerImage.setVisibility(View.GONE);
			APIProxy.res().showToast(R.string.taxi_sdcard_full);
			return;
		}

		// The MD5 of the URL names the cache file, so the same URL reuses one file across visits.
		final String urlMD5 = Md5Utils.md5(adUrl);
		final String savePath = ImageCache.getImagePath(urlMD5);
		if (FileUtil.exists(savePath)) {
			showBannerImage(savePath);
			return;
		}

		// On success imageCallback receives the saved file path and shows it through
		// showBannerImage.
		ImageCache.download(adUrl, imageCallback);
	}

	private void showBannerImage(String savePath) {
		Bitmap bitmap;
		try {
			// decodeFile returns null for an unreadable file; the banner's visibility is then left
			// unchanged.
			bitmap = BitmapFactory.decodeFile(savePath);
			if (null == bitmap) {
				return;
			}
		} catch (Exception e) {
			bannerImage.setVisibility(View.GONE);
			e.printStackTrace();
			return;
		}

		// The cast assumes the banner's parent is a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerImage.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
		}

		bannerImage.setVisibility(View.VISIBLE);
		float screenWidth = bannerImage.getWidth();
		float bitmapWidth = bitmap.getWidth();
		float bitmapHeight = bitmap.getHeight();
		// Scales to the view's width and keeps the aspect ratio: a 720-wide view and a 360x120
		// bitmap give ratio 2 and height 240.
		float scaleRatio = screenWidth / bitmapWidth;
		float screenHeight = scaleRatio * bitmapHeight;

		params.width = (int) screenWidth;
		params.height = (int) screenHeight;
		bannerImage.setLayoutParams(params);
		bannerImage.setImageBitmap(bitmap);
	}

	private void applyArguments(Bundle arguments) {
		// Only this from_tag prefills the number; phonenum must then be non-null because its
		// length is read.
		String from_tag = arguments.getString("from_tag");
		if (from_tag != null && from_tag.equals("TaxiPhoneNumSettingPage")) {
			String phoneNum = arguments.getString("phonenum");
			phoneEdit.setFocusable(true);
			phoneEdit.requestFocus();
			phoneEdit.setCursorVisible(true);
			phoneEdit.setText(phoneNum);
			// Puts the cursor after the last digit.
			phoneEdit.setSelection(phoneNum.length());
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(phoneEdit, 0);
		}
	}

	private void initViews() {
		clearPhoneButton = (ImageButton) rootView.findViewById(R.id.taxi_input_phonenum_clear_imagebutton);
		clearCodeButton = (ImageButton) rootView.findViewById(R.id.taxi_input_identifycode_clear_imagebutton);

		clearCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These listeners read the EditText fields at click time, so assigning them
				// further down in initViews is in time.
				int inputIdentifySize = identifyCodeEdit.getText().toString().trim().length();
				if (inputIdentifySize > 0) {// 输入的验证码不为空时清空
					identifyCodeEdit.setText("");
				}
			}
		});

		clearPhoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int inputPhoneNumSize = phoneEdit.getText().toString().trim().length();
				if (inputPhoneNumSize > 0) {// 输入的手机号不为空时清空
					phoneEdit.setText("");
				}
			}
		});

		phoneEdit = (EditText) rootView.findViewById(R.id.taxi_input_phonenum_edittext);
		TextWatcher inputPhoneNumWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit; the final block recomputes the confirm button from both
				// lengths and overrides the earlier settings in this method.
				int inputPhoneNumSize = phoneEdit.getText().length();
				CharSequence phonenumtext = phoneEdit.getText();
				Spannable phonenumSpannable = (Spannable) phonenumtext;
				// Forces the cursor to the end after each change.
				Selection.setSelection(phonenumSpannable, phonenumtext.length());

				if (inputPhoneNumSize == 0) {
					clearPhoneButton.setVisibility(View.GONE);
					getCodeButton.setEnabled(false);
					confirmButton.setEnabled(false);
				} else {
					clearPhoneButton.setVisibility(View.VISIBLE);
					// Fewer than 11 characters disables both actions.
					if (inputPhoneNumSize < 11) {
						getCodeButton.setEnabled(false);
						confirmButton.setEnabled(false);
					}

					// 形式有效的电话号码才可以使用“获取验证码“功能
					if (!isCountingDown) {
						// Example: typing the 11th digit while no countdown runs enables get-code
						// and moves focus to the code field.
						if (phoneEdit.getText().toString().length() == 11 && isValidPhone(phoneEdit.getText().toString())) {
							getCodeButton.setText("获取验证码");
							getCodeButton.setEnabled(true);

							if (identifyCodeEdit.getText().toString().trim().length() == 4) {
								confirmButton.setEnabled(true);
							}

							// 光标自动跳入输入验证码的框
							identifyCodeEdit.requestFocus();
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(identifyCodeEdit, 0);
						}
					}
				}

				// 手机号为11位且验证码为4位时，确认验证按钮激活
				if (phoneEdit.getText().toString().trim().length() == 11 && identifyCodeEdit.getText().toString().trim().length() == 4) {
					confirmButton.setEnabled(true);
				} else {
					confirmButton.setEnabled(false);
				}
			}
		};

		phoneEdit.addTextChangedListener(inputPhoneNumWatcher);

		identifyCodeEdit = (EditText) rootView.findViewById(R.id.taxi_input_identifycode_edittext);
		TextWatcher inputIdentifyCodeWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Length here is untrimmed, and 4 or more characters enable confirm, while the
				// phone watcher wants exactly 4 trimmed characters; whichever watcher fires last
				// sets the state.
				int inputIdentifyCodeSize = identifyCodeEdit.getText().toString().length();
				if (inputIdentifyCodeSize == 0) {
					clearCodeButton.setVisibility(View.GONE);
					confirmButton.setEnabled(false);
				} else {
					clearCodeButton.setVisibility(View.VISIBLE);
					if (inputIdentifyCodeSize < 4) {
						confirmButton.setEnabled(false);
					}
					// 手机号为11位且验证码至少4位时，确认验证按钮激活
					else if (phoneEdit.getText().toString().trim().length() == 11) {
						confirmButton.setEnabled(true);
					} else {
						confirmButton.setEnabled(false);
					}
				}
			}
		};

		identifyCodeEdit.addTextChangedListener(inputIdentifyCodeWatcher);

		// Confirm stops any countdown, re-enables get-code, hides the keyboard, checks the
		// network, then shows the verifying dialog and calls verifyPhone.
		confirmButton = (Button) rootView.findViewById(R.id.taxi_confirm_phonenum_button);
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// 取消计时器操作
				if (codeTimer != null) {
					// Stopping the timer here lets the get-code button be used right away.
					codeTimer.cancel();
					isCountingDown = false;
				}

				getCodeButton.setText("获取验证码");
				getCodeButton.setEnabled(true);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);

				// 获得手机号和验证码
				String phoneNum = phoneEdit.getText().toString().trim();
				String identifyCode = identifyCodeEdit.getText().toString().trim();

				// 验证码不为空时提交验证
				if (identifyCode != null && !identifyCode.equals("")) {
					// 网络判断
					Context context = TaxiPage.getContext();
					if (!NetworkUtil.isNetworkAvailable(context)) {
						ToastHelper.show("当前网络无法使用，请稍候重试");
					} else {
						// The dialog is closed by verifyPhone's onFinish, whatever the outcome.
						showProgressDialog(R.string.taxi_loading_sending);
						verifyPhone(phoneNum, identifyCode);
					}
				} else {
					Md5Utils.showToast("验证码不能为空");
				}
			}
		});

		getCodeButton = (Button) rootView.findViewById(R.id.taxi_get_verify_code_button);

		// 若不在倒计时状态，则重置按钮名称
		if (!isCountingDown) {
			// Keeps the countdown text if a timer is still running when the view is rebuilt.
			getCodeButton.setText("获取验证码");
		}

		// 若电话号码为空，则按钮不能点击
		String phoneNum = phoneEdit.getText().toString().trim();
		if (phoneNum == null || phoneNum.equals("")) {
			// Uses setClickable at setup; the phone watcher later switches the button with
			// setEnabled.
			getCodeButton.setClickable(false);
		}

		getCodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty, first digit not 1, length not 11, already the saved
				// number; only a number passing all four gets a code request. Example:
				// "2345678901" stops at the second check.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCodeButton.getWindowToken(), 0);

				String phoneNum = phoneEdit.getText().toString().trim();
				if (phoneNum == null || phoneNum.equals("")) {
					Md5Utils.showToast("手机号不能为空");
				}

				else if (!phoneNum.substring(0, 1).equals("1")) {
					Md5Utils.showToast("手机号无效，请重新验证");
				}

				else if (!isValidPhone(phoneNum)) {
					Md5Utils.showToast("手机号错误");
				} 

				// 已经绑定，不需再次验证
				else if (phoneNum.equals(loadSavedPhone(getActivity()))) {
					Md5Utils.showToast("该号码已绑定，不用再次验证");
				} else {
					requestVerifyCode(phoneNum);
				}
			}
		});

		backImage = (ImageView) rootView.findViewById(R.id.taxi_confirm_phonenum_back_imageview);
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				APIProxy.navi().back();
			}
		});

		phoneLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_input_phonenum_relativelayout);
		phoneLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row focuses the field only while its clear button is hidden, that
				// is, while the field is empty.
				if (clearPhoneButton.getVisibility() == View.GONE) {
					phoneEdit.setFocusable(true);
					phoneEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(phoneEdit, 0);
				}
			}
		});

		codeLayout = (RelativeLayout) rootView.findViewById(R.id.taxi_input_identifycode_relativelayout);
		codeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clearCodeButton.getVisibility() == View.GONE) {
					identifyCodeEdit.setFocusable(true);
					identifyCodeEdit.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(identifyCodeEdit, 0);
				}
			}
		});

		bannerImage = (ImageView) rootView.findViewById(R.id.taxi_confirmphone_banner_imageview);
		bannerImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the click before opening the banner page.
				APIProxy.common().addLog("MCTaxiAuthPG.taxi_banner_clk");
				APIProxy.navi().navigateTo(TaxiBannerPage.class, null);
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; initViews later finds every widget through rootView.
		rootView = APIProxy.res().inflate(R.layout.taxi_confirm_phonenum, null);
		return rootView;
	}

	// 获取验证码
	private void requestVerifyCode(String phoneNum) {
		// Each request uses its own client instance.
		SugHelper asyncHttpClient = new SugHelper();
		RequestParams params = RequestFactory.buildSendCodeParams(phoneNum);
		asyncHttpClient.post(getActivity(), ApiUrls.getSendCodeUrl(), params, new ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				// parseResponse writes errorNo and isPassed into fields; errorNo is reset first so
				// a response without a readable errno counts as an error.
				errorNo = -1;
				parseResponse(response, SEND_CODE_FLAG);
				if (errorNo == 0) {
					startCountDown();
				} else {
					Md5Utils.showToast(ServerError.getSendCodeErrMsg(errorNo));
				}
			}

			@Override
			public void onFailure(Throwable error, String response) {
				Md5Utils.showToast("当前网络无法使用，请稍后重试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// dismissProgressDialog does nothing when no dialog is open.
				TaxiConfirmPhoneNumPage.this.dismissProgressDialog();
			}
		});

	}

	/**
	 * Closes any open dialog first, so at most one verifying dialog exists; the loading text is
	 * fixed.
	 */
	public void showProgressDialog(int id) {
		dismissProgressDialog();
		taxiProgressDialog = new TaxiProgressDialog(getActivity());
		taxiProgressDialog.setLoadingText("正在验证...");
		taxiProgressDialog.setCancelable(false);
		taxiProgressDialog.show();

	}

	public void dismissProgressDialog() {
		if (taxiProgressDialog != null) {
			// Clearing the reference makes repeated calls harmless.
			taxiProgressDialog.cancel();
			taxiProgressDialog = null;
		}
	}

	/**
	 * On a pass the number goes to preferences and to UserInfo before the fields are cleared;
	 * submitOrderFromArgs reads the phone back from UserInfo, so setPhone must come first.
	 */
	public void verifyPhone(final String phoneNum, String identifyCode) {

		SugHelper asyncHttpClient = new SugHelper();
		RequestParams params = RequestFactory.buildVerifyCodeParams(phoneNum, identifyCode);
		Log.i(REQUEST_PARAM_TAG, pendingPhoneNum + "" + 1);
		asyncHttpClient.post(getActivity(), ApiUrls.getVerifyCodeUrl(), params, new ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				// With VERIFY_CODE_FLAG, isPassed is also filled from info.is_pass.
				parseResponse(response, VERIFY_CODE_FLAG);
				if (errorNo != 0) { // 服务端返回错误
					Md5Utils.showToast(ServerError.getVerifyErrMsg(errorNo));
				} else if (isPassed == 1) { // errno为0且is_pass为1，验证通过
					Md5Utils.showToast("验证手机号成功");
					savePhoneNumber(phoneNum);
					UserInfo.getInstance().setPhone(phoneNum);

					// Clearing the fields fires both watchers, which disable the buttons again.
					phoneEdit.setText("");
					identifyCodeEdit.setText("");

					Bundle arguments = TaxiConfirmPhoneNumPage.this.getArguments();
					if (arguments != null && arguments.containsKey(WHERE_FROM)) {
						// 提交打车订单
						submitOrderFromArgs(arguments);
					}else{
						APIProxy.navi().back();
					}
					
				} else {
					Md5Utils.showToast("验证码输入错误");
				}
			}

			@Override
			public void onFailure(Throwable error, String response) {
				Md5Utils.showToast(ServerError.getNetworkErrMsg());
			}

			@Override
			public void onFailure(Throwable error) {
				// Both failure overloads show the same network message.
				Md5Utils.showToast(ServerError.getNetworkErrMsg());
			}

			@Override
			public void onFinish() {
				super.onFinish();
				TaxiConfirmPhoneNumPage.this.dismissProgressDialog();
			}
		});
	}

	private boolean isValidPhone(String phoneNum) {
		// Checks length only; the leading 1 is checked separately in the get-code click handler.
		return phoneNum != null && !phoneNum.equals("") && phoneNum.length() == 11;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// A null rootView tells orderCallback the view is gone.
		rootView = null;
		
		// Keeps the typed number for the next view of this page.
		lastPhoneNum = phoneEdit.getText().toString().trim();
		
		if (codeTimer != null) {
			codeTimer.cancel();
			codeTimer = null;
		}

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCodeButton.getWindowToken(), 0);
	}

	/**
	 * Builds {"phonenum": phoneNum}, prints it and returns it as a string.
	 */
	public String buildPhoneJson(String phoneNum) {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("phonenum", phoneNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println(jsonObj);
		return jsonObj.toString();

	}

	public void savePhoneNumber(String phoneNum) {
		savePhoneToPrefs(getActivity(), phoneNum);
	}

	/**
	 * Writes under key "phonenum" in the private "taxi_phonenum" preferences with a synchronous
	 * commit; a null activity writes nothing.
	 */
	public static void savePhoneToPrefs(Activity activity, String phoneNum) {
		if (activity != null) {
			SharedPreferences sharedata = activity.getSharedPreferences("taxi_phonenum", 0);
			SharedPreferences.Editor editor = sharedata.edit(); // 获取编辑器
			editor.putString("phonenum", phoneNum);
			editor.commit(); // 提交修改
		}
	}
	
	/**
	 * Returns "" when nothing is stored; the context must be non-null.
	 */
	public static String loadSavedPhone(Context activty){
		String tel;
		SharedPreferences sharedPre = activty.getSharedPreferences("taxi_phonenum", 0);
		tel = sharedPre.getString("phonenum", "");
		return tel;
	}

	/**
	 * Reads errno and errmsg, and for VERIFY_CODE_FLAG also info.is_pass; a missing key throws
	 * JSONException, which is printed, so fields read before it hold new values and later ones
	 * keep old ones. A null string changes nothing.
	 */
	public void parseResponse(String jsonString, int jsonFlag) {
		if (jsonString != null) {
			try {
				JSONObject serverInfo = new JSONObject(jsonString);
				errorNo = serverInfo.getInt("errno");
				errorMessage = serverInfo.getString("errmsg");
				if (jsonFlag == VERIFY_CODE_FLAG) {
					JSONObject responseInfo = serverInfo.getJSONObject("info");
					isPassed = responseInfo.getInt("is_pass");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public int getPageType() {
		return 1;
	}

	public boolean isCancelable() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only pages opened without arguments restore lastPhoneNum here.
		if (!hasArgs) {
			if (phoneEdit != null) {
				phoneEdit.setText(lastPhoneNum);
			}
			Bundle arguments = this.getArguments();
			if (arguments != null) {
				applyArguments(arguments);
			}
		}
	}

	// 验证码发送成功后开始倒计时
	private void startCountDown() {
		// Skips the countdown if the page is no longer attached.
		if (getActivity() == null)
			return;
		// 获取验证码发送成功，倒计时60秒
		getCodeButton.setEnabled(false);

		// 光标自动跳入输入验证码的框
		identifyCodeEdit.setFocusable(true);
		identifyCodeEdit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(identifyCodeEdit, 0);

		if (codeTimer == null) {
			// 60,000 ms total with a tick each second; each tick shows millisUntilFinished / 1000,
			// so 45,300 ms reads 45.
			codeTimer = new CodeCountDownTimer(60 * 1000, 1000);
		}
		isCountingDown = true;
		// start on a reused timer restarts the full 60 seconds.
		codeTimer.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!hasArgs) {
			// Stored on pause too, so the number survives leaving the page without destroying its
			// view.
			lastPhoneNum = phoneEdit.getText().toString().trim();
		}
	}
	
	/**
	 * Inner class so it can change getCodeButton and isCountingDown on the page.
	 */
	class CodeCountDownTimer extends CountDownTimer {

		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Ends the lock: button enabled, text reset, flag cleared so the phone watcher may
			// enable it again.
			getCodeButton.setEnabled(true);
			getCodeButton.setText("获取验证码");
			isCountingDown = false;// 标识计时结束
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Ticks can arrive after view teardown; the null check guards the button.
			if (getCodeButton != null) {
				getCodeButton.setEnabled(false);
				getCodeButton.setText(millisUntilFinished / 1000 + "秒");
			}
		}
	}

	// 提交打车订单
	private void submitOrderFromArgs(Bundle args) {
		// Coordinates are turned into strings from UserInfo, along with the city and the phone set
		// by verifyPhone just before.
		if (args == null)
			return;
		if (!args.containsKey(WHERE_FROM))
			return;

		String from_tag = args.getString(WHERE_FROM);
		int priceValue = args.getInt(ADD_PRICE);

		UserInfo info = UserInfo.getInstance();

		String scityid;
		String slon;
		String slat;
		String source;
		String sphone;

		slon = info.getLongitude() + "";
		slat = info.getLatitude() + "";

		scityid = info.getCityId();

		sphone = info.getPhone();

		if (FROM_VERIFY_CALLTAXI.equals(from_tag)) {
			source = "2";

			String slocation = info.getLocation();
			// This path sends an empty route city.
			String srouteCity = "";
			// 提交订单
			boolean isOrdered = submitVerifyOrder(slon, slat, scityid, source, slocation, srouteCity, sphone, priceValue, orderCallback);
			// The dialog opens only when submitOrder reports the request was sent; orderCallback
			// closes it.
			if (isOrdered) {
				showOrderDialog();
			}
		} else {
			if (info != null) {
				source = "1";
				String startPoint = args.getString(ROUTE_START);
				String endPoint = args.getString(ROUTE_END);
				// 提交订单
				boolean isOrdered = submitRouteOrder(slon, slat, scityid, source, startPoint, endPoint, sphone, priceValue, orderCallback);
				if (isOrdered) {
					showOrderDialog();
					// History is saved only while the page is still attached to an activity.
					if (getActivity() != null) {
						//保存最近记录
						TextInputPage.saveHistory(startPoint, endPoint, getActivity());
					}
				}
			}
		}
	}

	/**
	 * Both submit methods pass their arguments straight to HttpClient.submitOrder; they differ
	 * only in what callers place in the location and routeCity slots.
	 */
	private boolean submitVerifyOrder(String slon, String slat, String cityId, String source, String location, String routeCity,
			String sphone, int priceValue, DataCallback<OrderInfo> handleData) {
		HttpClient client = HttpClient.getInstance();
		return client.submitOrder(slon, slat, cityId, source, location, routeCity,sphone, priceValue, handleData);
	}

	private boolean submitRouteOrder(String slon, String slat, String cityId, String source, String location,
			String routeCity, String sphone, int priceValue, DataCallback<OrderInfo> handleData) {
		HttpClient client = HttpClient.getInstance();
		return client.submitOrder(slon, slat, cityId, source, location, routeCity, sphone, priceValue, handleData);
	}

	/**
	 * Replaces any verifying dialog with a non-cancellable order dialog.
	 */
	public void showOrderDialog() {
		dismissProgressDialog();
		sendingDialog = new ProgressDialog(getActivity());
		sendingDialog.setMessage("正在发送订单...");
		sendingDialog.setIndeterminate(true);
		sendingDialog.setCancelable(false);
		sendingDialog.show();
	}

	/**
	 * Called from orderCallback on both success and error.
	 */
	public void dismissOrderDialog() {
		if (sendingDialog != null) {
			sendingDialog.cancel();
			sendingDialog = null;
		}
	}
}
