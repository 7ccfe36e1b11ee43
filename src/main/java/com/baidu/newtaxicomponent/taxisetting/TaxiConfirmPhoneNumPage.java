/*
 * Runs the taxi phone verification screen: the user types an 11-character number, asks for an SMS
 * code, types the code and submits it. On a passing check the page saves the number to shared
 * preferences and to TaxiUserInfo, then goes back or places the taxi order described by its
 * arguments. Two text watchers enable the get-code and confirm buttons only when the field lengths
 * fit. A 60-second CountDownTimer locks the get-code button after a successful send, and the
 * shared isCounting flag stops the phone watcher from unlocking it early. Each network reply is
 * parsed into the shared fields errno, errmsg, isPass and errnoParsed, which the handler reads
 * right after parsing. onCreateView must run before onViewCreated, because initViews looks up
 * every view in rootView.
 */
package com.baidu.newtaxicomponent.taxisetting;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiOrderListener;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.newtaxicomponent.http.ResponseHandler;
import com.baidu.newtaxicomponent.cache.ImageDownloader;
import com.baidu.newtaxicomponent.cache.SdCardUtils;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.models.ActivityInfo;
import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.models.SuccessInfo;
import com.baidu.newtaxicomponent.network.ApiUrls;
import com.baidu.newtaxicomponent.network.RequestFactory;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.network.TripCallback;
import com.baidu.newtaxicomponent.reservation.ReservationPage;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.taximain.TaxiProgressDialog;
import com.baidu.newtaxicomponent.taxitextinput.TextInputPage;
import com.baidu.newtaxicomponent.taxitip.TaxiBanedTipDialog;
import com.baidu.newtaxicomponent.util.FileUtils;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.util.ToastHelper;
import com.baidu.taxicomponent.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述: 确认手机号页面
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
@Deprecated
public class TaxiConfirmPhoneNumPage extends TaxiBasePage {
    // 缓存手机号
    private static String cachedPhoneNum;
    AsyncHttpClient httpClient = new AsyncHttpClient();

    private View rootView;
    private EditText phoneNumEdit;
    private EditText identifyCodeEdit;
    private ImageButton clearPhoneButton;
    private ImageButton clearCodeButton;
    private Button confirmButton;
    private Button getCodeButton;
    private ImageView backImageView;
    private RelativeLayout phoneNumLayout;
    private RelativeLayout identifyCodeLayout;
    private ImageView bannerImageView;
    private View bannerProgress;
    /**
     * Result of the last parseServerResponse call. Send and verify replies both overwrite it, so
     * each handler reads it straight after parsing.
     */
    private int errno;
    /**
     * False until errno has been read from the current reply. requestVerifyCode treats false as an
     * unreadable reply.
     */
    private boolean errnoParsed;
    private String errmsg;
    /**
     * Read only from verify replies. A value of 1 means the entered code passed.
     */
    private int isPass;
    private String requestTag;
    /**
     * Created once in startCountdown and reused for later sends. Cancelled when the confirm button
     * is pressed.
     */
    private VerifyCountdown countdownTimer;
    /**
     * Flags passed to parseServerResponse. Only verifyRequestType makes it read info.is_pass.
     */
    private int codeRequestType = 1;
    private int verifyRequestType = 2;
    /**
     * The verify dialog and the order dialog are held separately so that each can be closed by its
     * own hide method.
     */
    TaxiProgressDialog verifyDialog;
    TaxiProgressDialog sendDialog;
    /**
     * True from startCountdown until the timer finishes or confirm cancels it. The phone watcher
     * checks it so that typing does not relabel or re-enable get-code during the countdown.
     */
    private boolean isCounting = false;
    /**
     * Set in onViewCreated. When false, onPause and onResume carry the typed number through the
     * static cachedPhoneNum.
     */
    private boolean hasArguments = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();

        Bundle bundle = getArguments();
        if (bundle != null) {
            fillPhoneFromArgs(bundle);
            hasArguments = true;
        } else {
            hasArguments = false;
        }

        // Hides the banner before first display when there is no banner entry. loadBanner repeats
        // these checks when it runs.
        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        if (activityInfo == null){
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
        } else if (activityInfo.getShowBanners() == null) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
        } else if (activityInfo.getShowBanners().get(0) == null) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
        }

        // Queues loadBanner to run after this callback returns, normally after layout. By then
        // bannerImageView.getWidth(), which showBannerImage uses for scaling, is usually set.
        view.post(new Runnable() {

            @Override
            public void run() {
                loadBanner();
            }

        });
    }

    /**
     * bannerProgress is null-checked because it is only assigned near the end of initViews.
     */
    private void hideBannerProgress() {
        if (bannerProgress != null) {
            bannerProgress.setVisibility(View.GONE);
        }
    }

    private void showBannerProgress() {
        if (bannerProgress != null) {
            bannerProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the URL of the first banner, gives up on a missing URL or on an absent or full SD
     * card, and otherwise shows a cached file or downloads one. Each give-up path leaves the
     * banner GONE.
     */
    private void loadBanner() {
        hideBannerProgress();
        ActivityInfo activityInfo = TaxiUserInfo.getInstance().getActivityInfo();
        if (activityInfo == null) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
            return;
        }
        // Starts empty so that a missing banner list or entry falls into the hide branch below.
        String verifyAdUrl = "";
        if (activityInfo != null) {
            if (activityInfo.getShowBanners() != null) {
                if (activityInfo.getShowBanners().get(0) != null) {
                    verifyAdUrl = activityInfo.getShowBanners().get(0).getVerifyAdUrl();
                }
            }

        }
        if (verifyAdUrl == null || verifyAdUrl.length() == 0) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
            return;
        }

        // The banner is cached as a file, so a missing or full SD card shows a toast and drops the
        // banner instead.
        if (!SdCardUtils.isSdCardAvailable()) {
            APIProxy.res().toast(R.string.taxi_no_sdcard);
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
            return;
        }
        if (SdCardUtils.isSdCardFull()) {
            bannerImageView.setVisibility(View.GONE);
            hideBannerProgress();
            APIProxy.res().toast(R.string.taxi_sdcard_full);
            return;
        }

        // The cache file name is the MD5 of the URL, so the same URL always looks up the same file
        // and a cached banner is shown without downloading.
        String adUrlMd5 = TaxiUtils.md5(verifyAdUrl);
        String filePath = TaxiFileStore.getInstance().getTaxiFilePath(adUrlMd5);

        if (FileUtils.fileExists(filePath)) {
            showBannerImage(filePath);
        } else {
            showBannerProgress();
            // The spinner stays visible until imageCallback reports a result or a status code.
            ImageDownloader.download(verifyAdUrl, imageCallback);
        }

    }

    /**
     * Receives the result of the download started in loadBanner. It shows the file path reported
     * by the download, not the MD5 path computed in loadBanner.
     */
    private ResultCallback<ImageDownloader.DownloadResult> imageCallback =
            new ResultCallback<ImageDownloader.DownloadResult>() {

        @Override
        public void onResult(ImageDownloader.DownloadResult imageInfo) {
            // The download can finish after the page has left its activity. In that case nothing
            // is touched, not even the spinner.
            if (getActivity() != null) {
                hideBannerProgress();
                String filePath = imageInfo.filePath;

                try {
                    // Any exception from decoding or laying out the banner is caught and printed,
                    // so a bad file cannot crash the page.
                    showBannerImage(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onStatusCode(int errorCode) {
            hideBannerProgress();
        }
    };

    /**
     * Decodes the file, sizes the view to its current width and scales the height to keep the
     * image's aspect ratio. For example, a view 1080 px wide and a 540x200 bitmap give scale 2.0,
     * so the view becomes 1080x400. A file that does not decode leaves the view unchanged. Running
     * out of memory hides it.
     */
    private void showBannerImage(String filePath) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                return;
            }
        } catch (OutOfMemoryError e) {
            bannerImageView.setVisibility(View.GONE);
            e.printStackTrace();
            return;
        }

        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) bannerImageView.getLayoutParams();
        // Falls back to new MATCH_PARENT params when the view has none. Both sizes are overwritten
        // below.
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        bannerImageView.setVisibility(View.VISIBLE);

        float bannerWidth = bannerImageView.getWidth();
        float bitmapWidth = bitmap.getWidth();
        float bitmpaHeight = bitmap.getHeight();
        float scale = bannerWidth / bitmapWidth;
        float bannerHeight = scale * bitmpaHeight;
        lp.width = (int) bannerWidth;
        lp.height = (int) bannerHeight;
        bannerImageView.setLayoutParams(lp);
        bannerImageView.setImageBitmap(bitmap);
        try {
            // Clears the view's background so that only the bitmap shows. The call is wrapped so a
            // failure is only printed.
            bannerImageView.setBackgroundDrawable(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when from_tag is "TaxiSettingPage". It pre-fills the number from "phonenum",
     * places the cursor at its end and opens the keyboard on the phone field. Other tags leave the
     * fields untouched.
     */
    private void fillPhoneFromArgs(Bundle bundle) {
        String from_tag = bundle.getString("from_tag");
        if (from_tag != null) {
            if (from_tag.equals("TaxiSettingPage")) {

                String phoneNum = bundle.getString("phonenum");

                phoneNumEdit.setFocusable(true);
                phoneNumEdit.requestFocus();
                phoneNumEdit.setCursorVisible(true);
                phoneNumEdit.setText(phoneNum);
                phoneNumEdit.setSelection(phoneNum.length());
    
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneNumEdit, 0);
            }
        }
    }

    /**
     * Finds the views and attaches every listener. The listeners refer to fields that are assigned
     * further down this method, which is safe because they run only on later user or text events.
     */
    private void initViews() {

        clearPhoneButton = (ImageButton) rootView
                .findViewById(R.id.taxi_input_phonenum_clear_imagebutton);
        clearCodeButton = (ImageButton) rootView
                .findViewById(R.id.taxi_input_identifycode_clear_imagebutton);

        // Clears the field only when its trimmed text is non-empty. Text made only of spaces trims
        // to length 0 and is left as it is.
        clearCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int inputIdentifySize = identifyCodeEdit.getText().toString().trim().length();
                if (inputIdentifySize > 0) {
                    identifyCodeEdit.setText("");
                }
            }
        });

        clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int inputPhoneNumSize = phoneNumEdit.getText().toString().trim().length();
                if (inputPhoneNumSize > 0) {
                    phoneNumEdit.setText("");
                }
            }
        });

        phoneNumEdit = (EditText) rootView.findViewById(R.id.taxi_input_phonenum_edittext);

        TextWatcher inputPhoneNumWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Empty text hides the clear button and disables both buttons. Fewer than 11
            // characters keeps them disabled. When no countdown runs and the text is exactly 11
            // characters, it restores the get-code label, enables that button and moves focus and
            // the keyboard to the code field.
            public void afterTextChanged(Editable s) {
                int inputPhoneNumSize = phoneNumEdit.getText().length();

                CharSequence phonenumtext = phoneNumEdit.getText();
                Spannable spanText = (Spannable) phonenumtext;

                if (inputPhoneNumSize == 0) {
                    clearPhoneButton.setVisibility(View.GONE);
                    getCodeButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                } else {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                    if (inputPhoneNumSize < 11) {
                        getCodeButton.setEnabled(false);
                        confirmButton.setEnabled(false);
                    }

                    if (!isCounting) {
                        if (phoneNumEdit.getText().toString().length() == 11) {
                            if (isValidPhone(phoneNumEdit.getText().toString())) {
                                getCodeButton.setText("获取验证码");
                                getCodeButton.setEnabled(true);
                                if (identifyCodeEdit.getText().toString().trim().length() == 4) {
                                    confirmButton.setEnabled(true);
                                }
                                identifyCodeEdit.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(identifyCodeEdit, 0);
                            }
                        }
                    }
                }

                // Decides the final state of confirmButton in every case, overriding the settings
                // above. It is enabled only when the trimmed phone is 11 characters and the
                // trimmed code is exactly 4. For example, an 11-character phone and the code
                // "1234" enable it.
                if (phoneNumEdit.getText().toString().trim().length() == 11
                        && identifyCodeEdit.getText().toString().trim().length() == 4) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }

            }
        };
        phoneNumEdit.addTextChangedListener(inputPhoneNumWatcher);

        identifyCodeEdit = (EditText) rootView.findViewById(R.id.taxi_input_identifycode_edittext);

        TextWatcher inputIdentifyCodeWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Confirm is enabled once the untrimmed code has 4 or more characters and the trimmed
            // phone has exactly 11. An empty code also hides the code's clear button.
            public void afterTextChanged(Editable s) {
                int inputIdentifyCodeSize = identifyCodeEdit.getText().toString().length();
                if (inputIdentifyCodeSize == 0) {
                    clearCodeButton.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                } else {
                    clearCodeButton.setVisibility(View.VISIBLE);

                    if (inputIdentifyCodeSize < 4) {
                        confirmButton.setEnabled(false);
                    } else if (phoneNumEdit.getText().toString().trim().length() == 11) {
                        confirmButton.setEnabled(true);
                    } else {
                        confirmButton.setEnabled(false);
                    }

                }
            }
        };
        identifyCodeEdit.addTextChangedListener(inputIdentifyCodeWatcher);

        confirmButton = (Button) rootView.findViewById(R.id.taxi_confirm_phonenum_button);
        // Submits the code. It first stops the countdown and re-enables get-code so the user can
        // ask again whether or not verification succeeds. The phone length is not checked here, so
        // this relies on the watchers having enabled the button.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (null != countdownTimer) {
                    countdownTimer.cancel();
                    isCounting = false;
                }
                getCodeButton.setText("获取验证码");
                getCodeButton.setEnabled(true);

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);

                String phoneNum = phoneNumEdit.getText().toString().trim();
                String identifyCode = identifyCodeEdit.getText().toString().trim();

                if (identifyCode != null && !identifyCode.equals("")) {
                    TaxiPage.getAppContext();
                    // With no network, only a toast is shown and no request or dialog starts.
                    if (!APIProxy.sys().isNetworkAvailable()) {
                        ToastHelper.showShortToast("当前网络无法使用，请稍候重试");
                    } else {
                        // The dialog is closed by requestLogin's onFinish.
                        showProgress(R.string.taxi_loading_sending);
                        requestLogin(phoneNum, identifyCode);
                    }
                } else {
                    TaxiUtils.showShortToast("验证码不能为空");
                }
            }
        });

        getCodeButton = (Button) rootView.findViewById(R.id.taxi_get_verify_code_button);

        // Runs once when the views are built, before any countdown could have started in this
        // view.
        if (!isCounting) {
            getCodeButton.setText("获取验证码");
        }

        String phoneNum = phoneNumEdit.getText().toString().trim();
        if (phoneNum == null || phoneNum.equals("")) {
            getCodeButton.setClickable(false);
        }

        // Checks the trimmed number in order: it must start with "1", be 11 characters long and
        // differ from the number already saved. For example, a number equal to getSavedPhone's
        // value gets the "already bound" toast and no request.
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCodeButton.getWindowToken(), 0);
                String phoneNum = phoneNumEdit.getText().toString().trim();
                if (phoneNum != null && !phoneNum.equals("")) {
                    // substring is safe here because the empty case was excluded just above.
                    String phoneStartNum = phoneNum.substring(0, 1);
                    if (!phoneStartNum.equals("1")) {
                        TaxiUtils.showShortToast("手机号无效，请重新验证");
                    } else if (!isValidPhone(phoneNum)) {
                        TaxiUtils.showShortToast("手机号错误");
                    } else if (phoneNum.equals(getSavedPhone(getActivity()))) {
                        TaxiUtils.showShortToast("该号码已绑定，不用再次验证");
                    } else {
                        // phone number is valid, request sms verify code.
                        requestVerifyCode(phoneNum);
                        // Stays disabled while the request runs. A failure or error reply re-enables
                        // it, and success starts the countdown.
                        getCodeButton.setEnabled(false);
                    }
                } else {
                    TaxiUtils.showShortToast("手机号不能为空");
                }

            }
        });

        backImageView = (ImageView) rootView.findViewById(R.id.taxi_confirm_phonenum_back_imageview);

        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves the page through the navigation API. No cached state is cleared here.
                APIProxy.navi().goBack();
            }
        });

        phoneNumLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_input_phonenum_relativelayout);
        // A tap anywhere on the row focuses the field, but only while its clear button is GONE,
        // which the watcher sets only for empty text.
        phoneNumLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clearPhoneButton.getVisibility() == View.GONE) {
                    phoneNumEdit.setFocusable(true);
                    phoneNumEdit.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumEdit, 0);

                }
            }
        });

        identifyCodeLayout = (RelativeLayout) rootView
                .findViewById(R.id.taxi_input_identifycode_relativelayout);
        identifyCodeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (clearCodeButton.getVisibility() == View.GONE) {
                    identifyCodeEdit.setFocusable(true);
                    identifyCodeEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(identifyCodeEdit, 0);
                }
            }
        });

        // Banner views are looked up last. onViewCreated and loadBanner use them only after
        // initViews has returned.
        bannerProgress = rootView.findViewById(R.id.taxi_banner_progressbar);
        bannerImageView = (ImageView) rootView.findViewById(R.id.taxi_confirmphone_banner_imageview);

        bannerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens TaxiBannerPage with no arguments.
                APIProxy.navi().navigateTo(TaxiBannerPage.class, null);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent. Later view lookups in initViews depend on rootView being set
        // here.
        rootView = APIProxy.res().inflate(R.layout.new_taxi_confirm_phonenum, null);

        return rootView;
    }

    /**
     * Posts the phone number to the send-code URL. An unreadable reply or a nonzero errno shows a
     * toast and re-enables get-code. An errno of 0 starts the countdown. A network failure also
     * re-enables the button.
     */
    private void requestVerifyCode(final String phoneNum) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = RequestFactory.phoneParams(phoneNum);

        asyncHttpClient.post(getActivity(), ApiUrls.getSendCodeUrl(), params, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                parseServerResponse(content, codeRequestType);
                if (!errnoParsed) {
                    TaxiUtils.showShortToast(ServerError.getNetworkErrorMessage());
                    getCodeButton.setEnabled(true);
                } else if (errno == 0) {
                    // 倒计时
                    startCountdown();
                } else {
                    TaxiUtils.showShortToast(ServerError.getSmsSendErrorMessage(errno));
                    getCodeButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                TaxiUtils.showShortToast("当前网络异常，请稍后重试");
                getCodeButton.setEnabled(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // This flow opens no dialog itself. Hiding verifyDialog only closes one that is
                // already on screen.
                hideVerifyDialog();
            }
        });
    }

    @Override
    public void showProgress(int strId) {
        // Only one verify dialog is kept. It cannot be dismissed by the user and is closed in
        // onFinish of both requests.
        hideVerifyDialog();
        // strId is not read. The message is fixed, and a new dialog is built on every call.
        TaxiProgressDialog dialog = new TaxiProgressDialog(getActivity());
        verifyDialog = dialog;
        dialog.setMessage("正在验证...");
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The reference is cleared only when the dialog was showing. A dialog that was never shown
     * stays referenced.
     */
    public void hideVerifyDialog() {
        if (verifyDialog != null && verifyDialog.isShowing()) {
            verifyDialog.cancel();
            verifyDialog = null;
        }
    }

    /**
     * Posts the phone number and code to the verify URL. A nonzero errno shows the server's error
     * message for that code. isPass of 1 runs the success path, and any other value shows a
     * wrong-code toast.
     */
    public void requestLogin(final String phoneNum, final String identifyCode) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        RequestParams params = RequestFactory.verifyCodeParams(phoneNum, identifyCode);
        Log.i("RequestParam", requestTag + '1');
        asyncHttpClient.post(getActivity(), ApiUrls.getVerifyCodeUrl(), params, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                parseServerResponse(content, verifyRequestType);
                if (errno != 0) {
                    TaxiUtils.showShortToast(ServerError.getSmsVerifyErrorMessage(errno));
                } else {
                    if (isPass == 1) {
                        TaxiUtils.showShortToast("验证手机号成功");
                        // The number is stored in preferences and in TaxiUserInfo before
                        // handleArguments runs, because handleArguments reads the phone from
                        // TaxiUserInfo.getUserTel().
                        saveBoundPhone(phoneNum);
                        // 设置成用户信息
                        TaxiUserInfo.getInstance().setUserTel(phoneNum);

                        // 每次成功后都清空
                        phoneNumEdit.setText("");
                        // Clearing both fields fires the watchers, which disable both buttons
                        // again.
                        identifyCodeEdit.setText("");

                        Bundle bundle = getArguments();
                        // Only arguments that carry "where_from" lead to placing an order.
                        // Otherwise the page simply goes back.
                        if (null != bundle && bundle.containsKey("where_from")) {
                            handleArguments(bundle);
                        } else {
                            APIProxy.navi().goBack();
                        }
                        TaxiUserInfo.getInstance().setServiceEnabled(true);
                    } else {
                        TaxiUtils.showShortToast("验证码输入错误");
                    }
                }
            }

            // Both failure overloads show the same network error toast. Neither re-enables any
            // control.
            @Override
            public void onFailure(Throwable error, String content) {
                TaxiUtils.showShortToast(ServerError.getNetworkErrorMessage());
            }

            @Override
            public void onFailure(Throwable error) {
                TaxiUtils.showShortToast(ServerError.getNetworkErrorMessage());
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideVerifyDialog();
            }
        });
    }

    /**
     * Checks only that the text is non-empty and 11 characters long. Digits are not checked, so 11
     * letters also pass.
     */
    private boolean isValidPhone(String phoneNum) {
        if (phoneNum == null || phoneNum.equals("")) {
            return false;
        }
        return phoneNum.length() == 11;
    }

    @Override
    public void onDestroyView() {
        // rootView is set to null here. startCountdown and the order callbacks test it to skip
        // work once the view is gone.
        super.onDestroyView();
        rootView = null;
        // Unlike onPause, this caches the number whether or not the page had arguments.
        cachedPhoneNum = phoneNumEdit.getText().toString().trim();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCodeButton.getWindowToken(), 0);
    }

    /**
     * Uses the current activity, so nothing is saved when the page is detached.
     */
    public void saveBoundPhone(final String phoneNum) {
        savePhoneNum(getActivity(), phoneNum);
    }

    /**
     * Writes to the "taxi_phonenum" preferences file under the key "phonenum". Mode 0 equals
     * MODE_PRIVATE. commit writes synchronously. A null activity saves nothing.
     */
    public static void savePhoneNum(Activity activity, String phoneNum) {
        if (activity != null) {
            SharedPreferences.Editor sharedata =
                    activity.getSharedPreferences("taxi_phonenum", 0).edit();
            sharedata.putString("phonenum", phoneNum);
            sharedata.commit();
        }
    }

    /**
     * Returns an empty string when no number was ever saved, so the "already bound" check in
     * initViews never matches then.
     */
    public static String getSavedPhone(Context activty) {
        String tel =
                activty.getSharedPreferences("taxi_phonenum", Context.MODE_PRIVATE).getString(
                        "phonenum", "");
        return tel;
    }

    /**
     * A null string leaves errno, errmsg and isPass unchanged. On a JSON error, the fields read
     * before the failing key keep their new values and the rest keep their old ones. Only verify
     * responses are read for "info"."is_pass". errnoParsed tells whether errno was read.
     */
    public void parseServerResponse(String jsonString, int jsonFlag) {
        // Reset first so that a reply without a readable errno leaves it false.
        errnoParsed = false;
        if (jsonString != null) {
            try {
                JSONObject serverInfo = new JSONObject(jsonString);
                errno = serverInfo.getInt("errno");
                errnoParsed = true;
                errmsg = serverInfo.getString("errmsg");
                if (jsonFlag == verifyRequestType) {
                    JSONObject jobj = serverInfo.getJSONObject("info");
                    isPass = jobj.getInt("is_pass");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getDefaultRequestedOrientation() {
        return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean shouldOverrideRequestedOrientation() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasArguments) {
            if (null != phoneNumEdit) {
                phoneNumEdit.setText(cachedPhoneNum);
            }
            Bundle bundle = getArguments();
            if (bundle != null) {
                fillPhoneFromArgs(bundle);
            }
        }
    }

    /**
     * Runs only while the view exists, since the send reply can arrive after onDestroyView. It
     * moves focus to the code field and starts a 60,000 ms timer that ticks every 1,000 ms.
     * Calling start on the reused timer begins a fresh countdown.
     */
    private void startCountdown() {
        if (rootView != null) {
            getCodeButton.setEnabled(false);
            identifyCodeEdit.setFocusable(true);
            identifyCodeEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(identifyCodeEdit, 0);

            if (null == countdownTimer) {
                countdownTimer = new VerifyCountdown(60000, 1000);
            }

            isCounting = true;
            countdownTimer.start();
        }
    }

    /**
     * Inner timer that drives getCodeButton through the page's fields. Ticks show the whole
     * seconds left, and the finish restores the button and clears isCounting.
     */
    class VerifyCountdown extends CountDownTimer {
        public VerifyCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setEnabled(true);
            getCodeButton.setText("获取验证码");
            isCounting = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (getCodeButton != null) {
                getCodeButton.setEnabled(false);
                // Integer division drops the fraction. For example, 45,300 ms left shows "45秒".
                getCodeButton.setText(String.valueOf(millisUntilFinished / 1000) + "秒");
            }
        }

    }

    @Override
    public void onPause() {
        // Only pages opened without arguments cache the number here, and onResume restores it.
        super.onPause();
        if (!hasArguments) {
            cachedPhoneNum = phoneNumEdit.getText().toString().trim();
        }
    }

    /**
     * 验证手机号成功后，按参数创建订单
     * @param bundle
     */
    private void handleArguments(Bundle bundle) {
        // Places an order once verification passes. "from_verify_calltaxi" sends an immediate
        // order with input type "2", the current geocoded address as start and an empty end. Any
        // other value sends an order with input type "1" and the route from the bundle. In both
        // cases, absent "add_price", "order_type" or "reservate_time" read as 0.
        if (null != bundle && bundle.containsKey("where_from")) {
            String whereFrom = bundle.getString("where_from");
            int addPrice = bundle.getInt("add_price");
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            String lng = String.valueOf(userInfo.getMocLng());
            String lat = String.valueOf(userInfo.getMocLat());
            String cityId = userInfo.getCityId();
            String phone = userInfo.getUserTel();
            String bduss = userInfo.getBduss();

            if ("from_verify_calltaxi".equals(whereFrom)) {
                String inputType = "2";
                String routeStart = userInfo.getAddressForGeo();
                String routeEnd = "";
                final AsyncHttpClient asyncHttpClient = createOrder(lng, lat, cityId, inputType,
                        routeStart, routeEnd, phone, addPrice, bduss, orderCallback);

                // The send dialog is cancelable, and cancelling it aborts the order request.
                if (null != asyncHttpClient && getActivity() != null) {
                    showSendDialog(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                asyncHttpClient.cancelRequests(getActivity(), true);
                            }

                        });
                }
            } else {
                if (null == userInfo) {
                    return;
                }
                String inputType = "1";
                String routeStart = bundle.getString("route_start");
                String routeEnd = bundle.getString("route_end");

                int orderType = 0;
                int reservateTime = 0;
                // reservate_time is read only when order_type is present. Otherwise both stay 0.
                if (bundle.containsKey("order_type")) {
                    orderType = bundle.getInt("order_type");
                    reservateTime = bundle.getInt("reservate_time");
                }
                final AsyncHttpClient asyncHttpClient = createReservationOrder(lng,
                        lat, cityId, inputType, routeStart, routeEnd, phone, addPrice, orderType,
                        reservateTime, bduss, orderCallback);

                if (null != asyncHttpClient && getActivity() != null) {
                    showSendDialog(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            asyncHttpClient.cancelRequests(getActivity(), true);
                        }

                    });
                    // The route is saved only on this path and only when the request was created
                    // and the page is still attached.
                    TextInputPage.saveRoute(routeStart, routeEnd, getActivity());
                }
            }
        }

    }

    /**
     * Delegates directly to TaxiApi.createOrder. The returned client is what the send dialog's
     * cancel listener uses to abort.
     */
    private AsyncHttpClient createOrder(String lng, String lat, String cityId,
            String inputType, String routeStart, String routeEnd, String phone, int addPrice,
            String bduss, TripCallback<SuccessInfo> handleData) {
        return TaxiApi.getInstance().createOrder(lng, lat, cityId, inputType, routeStart, routeEnd,
                phone, addPrice, bduss, handleData);
    }
  
    /**
     * Delegates to TaxiApi.createOrderWithType, adding orderType and reservateTime to the plain
     * order's fields.
     */
    AsyncHttpClient createReservationOrder(String lng, String lat, String cityId,
            String inputType, String routeStart, String routeEnd, String phone, int addPrice,
            int orderType, int reservateTime, String bduss, TripCallback<SuccessInfo> handleData) {
        return TaxiApi.getInstance().createOrderWithType(lng, lat, cityId, inputType, routeStart,
                routeEnd, phone, addPrice, orderType, reservateTime, bduss, handleData);
    }

    /**
     * Handles the order reply. On success it stores the order id, sets user UI state 4 and, if the
     * view still exists, replaces this page with TaxiPage. The other callbacks act only while the
     * view exists.
     */
    TripCallback<SuccessInfo> orderCallback = new TripCallback<SuccessInfo>() {

        @Override
        public void onResult(SuccessInfo data) {
            hideSendDialog();
            String orderId = data.getOrderId();
            data.getSuccessNum();
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            userInfo.setOrderId(orderId);
            userInfo.setUserUiState(4);
            if (rootView != null) {
                APIProxy.navi().goBack();
                APIProxy.navi().navigateTo(TaxiPage.class, null);
            }
        }

        @Override
        public void onStatusCode(int errorCode) {
            if (rootView != null) {
                hideSendDialog();
                // Only errorCode -126 shows a toast and opens ReservationPage. Any other code just
                // closes the dialog.
                if (errorCode == -126) {
                    APIProxy.res().toast(R.string.taxi_reservation_check_phone_time_setting);
                    APIProxy.navi().goBack();
                    APIProxy.navi().navigateTo(ReservationPage.class, null);
                }
            }
        }

        @Override
        public void onCheatOrder(int errorCode, CheatInfo cheatInfo) {
            if (rootView != null) {
                hideSendDialog();
                // Passes the cheat info to cheatCallback, which shows the tip dialog.
                ServerError.dispatchCheatError(errorCode, cheatCallback, cheatInfo);
            }
        }

        @Override
        public void onRepeatedOrder(int errorCode, RepeatedOrderInfo repeatedOrderInfo) {
            if (rootView != null) {
                hideSendDialog();
            }
        }
    };

    /**
     * The listener runs when the user clicks the tip, and it carries out the navigation.
     */
    private void showCheatTip(CheatInfo cheatInfo, View.OnClickListener l) {
        TaxiBanedTipDialog.showBanedTip(getActivity(), cheatInfo, l);
    }

    /**
     * 作弊返回处理
     */
    private TaxiOrderListener cheatCallback = new TaxiOrderListener() {

        @Override
        public void onWarned(CheatInfo cheatInfo) {
            View.OnClickListener l = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiUserInfo.getInstance().setUserUiState(4);
                    if (rootView != null) {
                        APIProxy.navi().goBack();
                        APIProxy.navi().navigateTo(TaxiPage.class, null);
                    }
                }
            };
            showCheatTip(cheatInfo, l);
        }

        @Override
        public void onBanned(CheatInfo cheatInfo) {
            View.OnClickListener l = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (rootView != null) {
                        APIProxy.navi().goBack();
                        APIProxy.navi().navigateTo(TaxiPage.class, null);
                    }
                }
            };
            showCheatTip(cheatInfo, l);
        }
    };
    
    /**
     * Unlike showProgress, this uses strId for the message. The dialog can be cancelled only when
     * a listener is given.
     */
    public void showSendDialog(int strId, DialogInterface.OnCancelListener l) {
        // The verify dialog may still be on screen here, because handleArguments runs inside the
        // verify response's onSuccess, before that request's onFinish hides it.
        hideVerifyDialog();
        TaxiProgressDialog dialog = new TaxiProgressDialog(getActivity());
        sendDialog = dialog;
        String message = getActivity().getString(strId);
        dialog.setMessage(message);
        dialog.setCancelable(l != null);
        dialog.setOnCancelListener(l);

        String toastTip = getActivity().getString(R.string.taxi_loading_sending_tip);
        dialog.setToastTip(toastTip);
        dialog.show();
    }

    /**
     * Removing the cancel listener before cancel keeps a programmatic close from running the
     * listener that aborts the order request. Like hideVerifyDialog, it clears the reference only
     * when the dialog was showing.
     */
    public void hideSendDialog() {
        if (sendDialog != null && sendDialog.isShowing()) {
            sendDialog.setOnCancelListener(null);
            sendDialog.cancel();
            sendDialog = null;
        }
    }

}
