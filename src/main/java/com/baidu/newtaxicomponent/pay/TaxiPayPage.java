/*
 * Runs the payment step of a taxi order. It shows the driver's details, takes a fare amount, asks
 * TaxiApi for pay info, hands it to PayOrderManager, and then shows a result view with a rating
 * form. Three areas share the layout: input, paying and result. Each enter*Mode method shows one
 * area, hides the others and writes the matching status (0, 3 or 1) into pageState. pageState
 * comes from the argument bundle, and initData reads it again when the page is rebuilt. Pay
 * results come back through payResultListener as messages to payHandler, and a rating submit ends
 * in rateCallback, which sets hasRated.
 */
package com.baidu.newtaxicomponent.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComParams;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.ShareTask;
import com.baidu.newtaxicomponent.driver.TaxiDriverDetailPage;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.models.PayOrderInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.order.TaxiComplainPage;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

import java.math.BigDecimal;

/**
 * 支付页面
 *
 */
public class TaxiPayPage extends TaxiBasePage {
    /**
     * Inflated in onCreateView and set to null in onDestroyView; every view lookup in the init
     * methods goes through it.
     */
    private View rootView;
    /**
     * Assigned only on a fresh entry that has arguments; when navigating back it keeps the bundle
     * it already held, and initData reads that again.
     */
    private Bundle pageArgs;
    private String orderId;
    /**
     * The status object taken from the arguments bundle; the enter*Mode methods change its status
     * in place: 0 for input, 3 for paying, 1 for result.
     */
    private PageState pageState;
    private View inputContainer;// R.id.taxi_common_input_container
    private View payResultContainer;// R.id.taxi_common_payresult_container
    private View notSupportContainer;
    private View payingView;
    private EditText moneyEditText;
    private TextView inputTipTextView;
    /**
     * 司机信息区域
     */
    private View driverInfoLayout;
    private TextView driverNameTextView;
    private TextView noCompanyTextView;
    private RatingBar driverRatingBar;
    private TextView orderNumTextView;
    private Button routeButton;
    private TextView confirmPaymentTextView;
    private TextView payResultTipTextView;
    private ImageView backImageView;
    /**
     * Comment text shown in the read-only result view; it comes from the history arguments or from
     * the last commit click.
     */
    private String rateInfo;
    /**
     * Star count paired with rateInfo; the whole-star step size of the result bar keeps the int
     * cast exact.
     */
    private int rateStarLevel;
    /**
     * Set to true only by a successful rate submit, so that a rebuild in status 1 shows this
     * rating instead of the history values in the arguments.
     */
    private boolean hasRated = false;
    /**
     * Paid amount in yuan, taken from the cents string the pay SDK reports, for example "1250"
     * becomes 12.5; it stays 0 when the result view is rebuilt without a payment in this instance.
     */
    private float paidMoney;
    /**
     * Whole-yuan part of the driver reply's pay-info discount, for example 5.5 becomes 5; 0 means
     * no discount tip is shown.
     */
    private int discount;
    RatingBar payResultRatingBar;
    View ratingEditContainer;// R.id.taxi_common_payresult_rating_edit_container
    EditText ratingEditText;
    TextView ratingResultTextView;
    TextView commitCommentTextView;
    TextView extraTipTextView;

    /**
     * Copies the arguments only when the page is not being returned to, and at the same time
     * clears hasRated, so a new order starts unrated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!isNavigateBack()) {
            if (getArguments() != null) {
                pageArgs = getArguments();
                hasRated = false;
            }
        }
        // Inflated with no parent; the framework attaches the returned view.
        rootView = APIProxy.res().inflate(R.layout.new_taxi_paypage, null);
        return rootView;
    }

    /**
     * Parcelable wrapper around a single int status; writeToParcel and fromParcel write and read
     * the same one int, so a round trip keeps the value.
     */
    public static class PageState implements Parcelable {
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(status);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<PageState> CREATOR = new Parcelable.Creator<PageState>() {
            @Override
            public PageState createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }

            @Override
            public PageState[] newArray(int size) {
                return newPageStateArray(size);
            }

            // Reads back the one int that writeToParcel wrote.
            public PageState fromParcel(Parcel source) {
                PageState state = new PageState();
                state.setStatus(source.readInt());
                return state;
            }

            public PageState[] newPageStateArray(int size) {
                return new PageState[size];
            }
        };
    }

    /**
     * View binding and argument reading wait until the base class has handled the created view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * 初始化页面所需要的view
     */
    private void initViews() {
        // Order matters: the three init calls and the two lookups below bind every view that
        // initData and the enter*Mode methods change, so initData has to run last.
        initDriverInfo();
        initPayInput();
        initPayResult();
        notSupportContainer = rootView.findViewById(R.id.taxi_common_notsupport_container);
        payingView = rootView.findViewById(R.id.taxi_common_paying);
        initData();
    }

    /**
     * 读取传入的参数
     */
    private void initData() {
        if (pageArgs != null) {
            // The status stored under this key decides which area the rebuilt page shows.
            pageState = (PageState) pageArgs.getParcelable("key_page_status");
            // Status 1 rebuilds the result view from the rating saved in the arguments, or from the
            // one submitted here once hasRated is set, and status 0 shows the input view. Any other
            // status, such as 3 for paying, changes no visibility here.
            if (pageState.getStatus() == 1) {
                //界面需要重新初始化
                if (!hasRated) {
                    rateStarLevel = pageArgs.getInt("key_his_rate_star_level");
                    rateInfo = pageArgs.getString("key_his_rate_info");
                }
                enterPayResultMode(hasRated);
            } else if (pageState.getStatus() == 0) {
                enterPayInputMode("input_normal");
            }
            orderId = pageArgs.getString("key_order_id");
            String name = pageArgs.getString("key_driver_name");
            if (!TextUtils.isEmpty(name)) {
                // Shows only the first character of the driver name followed by the fixed suffix,
                // so a two-character name becomes its first character plus that suffix.
                driverNameTextView.setText(name.substring(0, 1) + "师傅");
            }
            // Joins the plate number with the company name, which shortenCompany trims to three
            // characters plus an ellipsis.
            noCompanyTextView.setText(pageArgs.getString("key_taxi_no") + " "
                    + shortenCompany(pageArgs.getString("key_taxi_company")));
            orderNumTextView.setText(pageArgs.getString("key_order_num") + "单");
            ReplyInfo data = TaxiUserInfo.getInstance().getDriverReply();
            if (data != null && data.getPayInfo() != null) {
                // The cast drops any fraction, and a missing reply or pay info leaves discount at
                // its current value.
                discount = (int) data.getPayInfo().getDiscount();
            }
            // Same discount tip that afterTextChanged and enterPayInputMode write, so the input
            // hint stays the same after every path.
            if (discount != 0) {
                inputTipTextView.setText("百度支付车费，立减"
                        + discount + "元");
                inputTipTextView.setTextColor(APIProxy.res()
                        .getResources().getColor(R.color.order_center_text_color1));
            } else {
                inputTipTextView.setText("");
            }
            try {
                // The rate arrives as a decimal string and is truncated, for example "4.7" gives 4
                // stars; a missing or non-numeric value throws and is swallowed, which leaves the
                // bar at its layout default.
                int driverStar = (int) Double.parseDouble(pageArgs.getString("key_driver_rate"));
                driverRatingBar.setRating(driverStar);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 初始化基本数据
     */
    private void initDriverInfo() {
        // 司机信息区域
        driverInfoLayout = rootView.findViewById(R.id.taxi_paypage_driverinfo_linearlayout);
        // Hides the keyboard before navigating, so it does not stay over the next page.
        driverInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                goDriverDetail();
            }
        });
        // 司机名称
        driverNameTextView = (TextView) rootView.findViewById(R.id.taxi_paypage_driver_name_textview);
        // 车牌号和运营公司
        noCompanyTextView = (TextView) rootView.findViewById(R.id.taxi_paypage_no_company_textview);
        // 司机平均满意度
        driverRatingBar = (RatingBar) rootView.findViewById(R.id.taxi_paypage_driver_ratingbar);
        // 订单编号
        orderNumTextView = (TextView) rootView.findViewById(R.id.taxi_paypage_order_num_textview);
        // 查看路线
        routeButton = (Button) rootView.findViewById(R.id.taxi_paypage_route_button);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoute();
            }
        });
        //标题栏返回
        backImageView = (ImageView) rootView.findViewById(R.id.taxi_paypage_back_imageview);
        // Back from the title bar asks for confirmation when the user UI state is 1; in any other
        // state it goes back at once.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaxiUserInfo.getInstance()
                        .getUserUiState() == 1) {
                    showBackDialog();//再回去提醒一下
                } else {
                    //回打车主页
                    APIProxy.navi().goBack();
                }
            }
        });
        //投诉
        Button complainButton = (Button) rootView
                .findViewById(R.id.taxi_paypage_title_button);
        complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                goComplain();
            }
        });

    }

    /**
     * Confirmation dialog with a custom tip view; OK goes back through the navigator and Cancel
     * only closes the dialog.
     */
    private void showBackDialog() {
        AlertDialog mPossibleDriverDetailDialog = new AlertDialog.Builder(
                getActivity())
                .setPositiveButton(R.string.taxi_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                APIProxy.navi().goBack();
                            }
                        })
                .setNegativeButton(R.string.taxi_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).create();
        View view = APIProxy.res().inflate(R.layout.new_taxi_dialog_tip, null);
        TextView textView = (TextView) view.findViewById(R.id.taxi_tip_textview);
        textView.setText("是否返回打车主页面？");
        mPossibleDriverDetailDialog.setView(view);
        mPossibleDriverDetailDialog.show();
    }

    /**
     * Strings of four or more characters become their first three characters plus "...", so a
     * five-character name keeps three; shorter strings come back unchanged, and null or empty
     * gives "".
     */
    private String shortenCompany(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        if (string.length() >= 4) {
            return string.substring(0, 3) + "...";
        }
        return string;
    }

    /**
     * Forwards four values from the page arguments to the driver detail page, renaming the phone
     * key to key_driver_phone; it does nothing when pageArgs is null.
     */
    private void goDriverDetail() {
        if (pageArgs != null) {
            TaxiUtils.reportStat("26");
            Bundle bundle = new Bundle();
            bundle.putString("key_driver_phone",
                    pageArgs.getString("key_tel_number"));
            bundle.putString("key_driver_name",
                    pageArgs.getString("key_driver_name"));
            bundle.putString("key_taxi_no",
                    pageArgs.getString("key_taxi_no"));
            bundle.putString("key_order_num",
                    pageArgs.getString("key_order_num"));
            APIProxy.navi().navigateTo(TaxiDriverDetailPage.class, bundle);
        }
    }

    /**
     * Dispatches a route search to the main map component, from the user's position with
     * coordinates cast to int to the stored end address, which is used as a keyword.
     */
    private void showRoute() {
        TaxiUtils.reportStat("33");
        ComRequest req = new DefaultComRequestFactory().newComRequest("mainmap", "DISPATCH");
        ComParams cp = new ComBaseParams();
        cp.setTargetParameter("route_search_page");
        cp.putBaseParameter("start_type", 1);
        cp.putBaseParameter("start_keyword", "我的位置");
        cp.putBaseParameter("start_longitude", (int) TaxiUserInfo.getInstance()
                .getMocLng());
        cp.putBaseParameter("start_latitude", (int) TaxiUserInfo.getInstance()
                .getMocLat());
        cp.putBaseParameter("end_type", 2);
        cp.putBaseParameter("end_keyword", TaxiUserInfo.getInstance()
                .getEndAddr());
        cp.putBaseParameter("route_type", 0);
        cp.putExtParameter("from", "taxi");
        req.setParams(cp);
        try {
            // The map controller is released only when the dispatch does not throw; a ComException
            // is swallowed and leaves the map as it was.
            ComponentManager.getComponentManager().dispatch(req);
            // 回收地图资源
            TaxiMapController.release();
        } catch (ComException e) {
        }
    }

    /**
     * 初始化评价模块
     */
    private void initPayResult() {
        // Binds the rating and sharing area; a step size of 1 limits the bar to whole stars.
        ratingResultTextView = (TextView) rootView.findViewById(R.id.taxi_common_payresult_rating_result_textview);
        payResultContainer = rootView.findViewById(R.id.taxi_common_payresult_container);
        payResultTipTextView = (TextView) payResultContainer.findViewById(R.id.taxi_common_payresult_tip_textview);
        extraTipTextView = (TextView) payResultContainer.findViewById(R.id.taxi_common_payresult_extra_tip_textview);
        payResultRatingBar = (RatingBar) payResultContainer.findViewById(R.id.taxi_common_payresult_ratingbar);
        payResultRatingBar.setStepSize(1f);
        // Returning false lets the rating bar still take the touch and change its stars; the touch
        // only also reveals the comment box.
        payResultRatingBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 让评论编辑框可见
                ratingEditContainer.setVisibility(View.VISIBLE);
                return false;
            }
        });
        ratingEditContainer = payResultContainer
                .findViewById(R.id.taxi_common_payresult_rating_edit_container);
        ratingEditText = (EditText) payResultContainer
                .findViewById(R.id.taxi_common_payresult_rating_edit_text);
        TextView sharetTextView = (TextView) payResultContainer
                .findViewById(R.id.taxi_common_payresult_share_textview);
        sharetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the root view's drawing cache and passes ShareTask an immutable copy, so
                // the task gets its own bitmap apart from the cache; the cache stays enabled
                // afterwards.
                rootView.setDrawingCacheEnabled(true);
                Bitmap sharePicBitmap = rootView.getDrawingCache();
                ShareTask shareTask = new ShareTask("百度打车", "用百度地图打车优惠啦！");
                shareTask.execute(sharePicBitmap.copy(sharePicBitmap.getConfig(),
                        false));
                TaxiUtils.reportStat("34");
            }
        });
        commitCommentTextView = (TextView) payResultContainer
                .findViewById(R.id.taxi_common_payresult_commit_comment_textview);
        commitCommentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the stars and text before sending, so rateCallback can show them once the
                // server accepts; the request reads the same values from the views again.
                rateStarLevel = (int) payResultRatingBar.getRating();
                rateInfo = ratingEditText.getText().toString();
                TaxiUtils.reportStat("41");
                ResultCallback<ServerError> callback = rateCallback;
                AsyncHttpClient asyncHttpClient = TaxiApi.getInstance().postRateOrder(orderId,
                        (int) payResultRatingBar.getRating(),
                        ratingEditText.getText().toString(), callback);
                // A progress dialog appears only when a client came back, and cancelling it
                // cancels that client's requests for the base activity.
                if (asyncHttpClient != null) {
                    final AsyncHttpClient finalClient = asyncHttpClient;
                    showProgressCancelable(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finalClient.cancelRequests(APIProxy.res().getBaseActivity(), true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs pay outcomes on the thread that created the page: what 1 carries the paid amount as a
     * cents string and what 2 carries a failure reason as a string.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        // For example "1250" / 100 gives 12.5 yuan; a parse failure skips
                        // enterPayResultMode, so the paying view stays.
                        paidMoney = Float.parseFloat((String) msg.obj) / 100;
                        enterPayResultMode(false);
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    // Each failure returns the page to input mode first, then shows a toast for
                    // reasons 1 to 6; any other code shows no toast.
                    int errorCode = Integer.parseInt((String) msg.obj);
                    enterPayInputMode("input_normal");
                    if (errorCode == 1) {
                        APIProxy.res().toast("支付中");
                    } else if (errorCode == 2) {
                        APIProxy.res().toast("支付取消");
                    } else if (errorCode == 3) {
                        APIProxy.res().toast("不支持此种支付方式");
                    } else if (errorCode == 4) {
                        APIProxy.res().toast("token失效");
                    } else if (errorCode == 5) {
                        APIProxy.res().toast("登陆失败");
                    } else if (errorCode == 6) {
                        APIProxy.res().toast("支付失败");
                    }
                    break;
            }
        }
    };

    /**
     * Turns SDK callbacks into handler messages; the failure reason is turned into a string here
     * and parsed back to an int in payHandler.
     */
    private PayOrderManager.PayResultListener payResultListener = new PayOrderManager.PayResultListener() {
        @Override
        public void onPaySuccess(String money) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = money;
            payHandler.sendMessage(msg);
            TaxiUtils.reportStat("45");
        }

        @Override
        public void onPayFailure(int reason) {
            TaxiUtils.reportStat("46");
            Message msg = new Message();
            msg.what = 2;
            msg.obj = String.valueOf(reason);
            payHandler.sendMessage(msg);
        }
    };

    /**
     * Result of a rating submit. The progress dialog is dismissed first on every path. Errno 0 and
     * -304 are both treated as success, which locks the bar, shows the text and sets hasRated. A
     * null reply gives the server-error toast, and any other errno gives the retry toast.
     */
    private ResultCallback<ServerError> rateCallback = new ResultCallback<ServerError>() {

        @Override
        public void onResult(ServerError data) {
            try {
                dismissProgressDialog();
                if (data == null) {
                    APIProxy.res().toast(R.string.taxi_server_error);
                } else {
                    int errorCode = data.getErrno();
                    if (errorCode == 0 || errorCode == -304) {
                        APIProxy.res().toast("提交成功！");
                        if (commitCommentTextView != null) {
                            commitCommentTextView.setVisibility(View.GONE);
                        }
                        if (payResultRatingBar != null) {
                            payResultRatingBar.setIsIndicator(true);
                            payResultRatingBar.setRating(rateStarLevel);
                        }
                        ratingEditText.setVisibility(View.GONE);
                        ratingResultTextView.setVisibility(View.VISIBLE);
                        ratingResultTextView.setText(rateInfo);
                        hasRated = true;
                    } else {
                        APIProxy.res().toast(R.string.taxi_network_error_retry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusCode(int statusCode) {
            dismissProgressDialog();
            APIProxy.res().toast(R.string.taxi_network_error_retry);
        }
    };

    /**
     * 初始化输入支付界面所需要的基础数据
     */
    private void initPayInput() {
        // Binds the amount input area; a tap on its background closes the keyboard.
        inputContainer = rootView.findViewById(R.id.taxi_common_input_container);
        View view = inputContainer
                .findViewById(R.id.taxi_common_input_linear_container);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
            }
        });
        moneyEditText = (EditText) inputContainer.findViewById(R.id.taxi_common_input_edittext);
        // Checks the amount again after each edit; text that does not parse, such as an emptied
        // field, is swallowed and leaves the tip as it was.
        moneyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    float money = Float.parseFloat(moneyEditText.getText().toString());
                    // Amounts below 0.01 get the red too-small tip; anything else restores the
                    // discount tip or clears it when the discount is 0.
                    if (money < 0.01) {
                        inputTipTextView.setText(R.string.taxi_money_too_small);
                        inputTipTextView.setTextColor(Color.RED);
                    } else {
                        if (discount != 0) {
                            inputTipTextView.setText("百度支付车费，立减"
                                    + discount + "元");
                            inputTipTextView.setTextColor(APIProxy.res()
                                    .getResources().getColor(R.color.order_center_text_color1));
                        } else {
                            inputTipTextView.setText("");
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // Bound after the watcher is added, but before any edit can fire it.
        inputTipTextView = (TextView) inputContainer.findViewById(R.id.taxi_common_input_tip_textview);
        confirmPaymentTextView = (TextView) inputContainer
                .findViewById(R.id.taxi_common_input_confirm_payment_textview);
        // Validates the amount with the same 0.01 threshold and converts it to cents after the
        // discount.
        confirmPaymentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    float money = Float.parseFloat(moneyEditText.getText().toString());
                    if (money >= 0.01) {
                        ReplyInfo data = TaxiUserInfo.getInstance()
                                .getDriverReply();
                        // A payment request is sent only when the driver reply carries pay info.
                        // Otherwise the page stays in input mode and nothing is sent.
                        if (data != null && data.getPayInfo() != null) {
                            float payinfo = data.getPayInfo().getDiscount();
                            BigDecimal signal = new BigDecimal(100);
                            BigDecimal input = new BigDecimal(
                                    moneyEditText.getText().toString());
                            // A whole discount becomes an integer BigDecimal; any other value is
                            // built from its String form, so it keeps the printed decimal digits
                            // and not the float's binary expansion.
                            BigDecimal discountDecimal = payinfo == (int) payinfo ? new BigDecimal((int) payinfo)
                                    : new BigDecimal(String.valueOf(payinfo));
                            // Worked case: input "25.5" with discount 5.0 gives 20.5, then times
                            // 100 gives 2050.0, which is sent as the string "2050.0".
                            BigDecimal amount = input.subtract(discountDecimal);
                            BigDecimal result = amount.multiply(signal);
                            // 减免后金额不大于0时按1分钱支付
                            if (result.compareTo(BigDecimal.ZERO) == -1
                                    || result.compareTo(BigDecimal.ZERO) == 0) {
                                result = new BigDecimal(1);
                            }
                            // Switches to the paying view before the request, so the confirm
                            // button cannot be pressed twice; requestPayInfo can switch back.
                            enterPayingMode();
                            requestPayInfo(orderId, result.toString());
                        }
                    }
                } catch (Exception e) {
                    // Reached when Float or BigDecimal cannot parse the text, for example when it
                    // is empty or "abc", and shows the red amount-error tip.
                    inputTipTextView.setText(R.string.taxi_money_exception);
                    inputTipTextView.setTextColor(Color.RED);
                }
            }
        });
    }


    /**
     * 调用支付sdk支付
     */
    private void requestPayInfo(final String orderId, final String totalFee) {
        // On a result, the SDK pay starts with the fee in cents. A status code returns the page to
        // input mode with the pay-failed tip, and no pay starts.
        ResultCallback<PayOrderInfo> payInfoCallback = new ResultCallback<PayOrderInfo>() {
            @Override
            public void onResult(PayOrderInfo data) {
                startPay(totalFee, orderId, data);
            }

            @Override
            public void onStatusCode(int statusCode) {
                enterPayInputMode("input_error");
            }
        };
        // A false return means payOrder started no request, so the page returns straight to normal
        // input mode.
        if (!TaxiApi.getInstance().payOrder(orderId, totalFee, payInfoCallback)) {
            enterPayInputMode("input_normal");
        }
    }

    /**
     * Passes the fee, the order and the server's pay info to the PayOrderManager singleton; its
     * outcome arrives through payResultListener.
     */
    private void startPay(String totalFee, String orderId, PayOrderInfo data) {
        PayOrderManager.getInstance().startPay(totalFee, orderId, data, payResultListener);
    }

    /**
     * 跳转至投诉页面
     */
    private void goComplain() {
        // The complaint page gets only the order id.
        Bundle bundle = new Bundle();
        bundle.putString("key_order_id", orderId);
        APIProxy.navi().navigateTo(TaxiComplainPage.class, bundle);
    }

    /**
     * @param command 进入输入模式的指令，支持input_normal、input_error
     */
    private void enterPayInputMode(String command) {
        // Shows only the input area. With "input_normal" it writes the discount tip only for a
        // nonzero discount, so a zero discount leaves the tip text as it was; with "input_error"
        // it writes the red pay-failed tip.
        DebugLog.logError("taxidebug", "enterPayInputMode");
        if (pageState != null) {
            pageState.setStatus(0);
        }
        inputContainer.setVisibility(View.VISIBLE);
        payResultContainer.setVisibility(View.GONE);
        notSupportContainer.setVisibility(View.GONE);
        payingView.setVisibility(View.GONE);
        if (TextUtils.equals(command, "input_normal")) {
            ReplyInfo data = TaxiUserInfo.getInstance().getDriverReply();
            if (data != null && data.getPayInfo() != null) {
                int payinfo = (int) data.getPayInfo().getDiscount();
                if (payinfo != 0) {
                    inputTipTextView.setText("百度支付车费，立减"
                            + payinfo + "元");
                    inputTipTextView.setTextColor(APIProxy.res()
                            .getResources().getColor(R.color.order_center_text_color1));
                }
            }
        } else if (TextUtils.equals(command, "input_error")) {
            inputTipTextView.setText(R.string.taxi_pay_failed);
            inputTipTextView.setTextColor(Color.parseColor("#ff0000"));
        }
    }

    /**
     * 进入支付结果页面
     */
    private void enterPayResultMode(boolean result) {
        // Shows only the result area. For example, paidMoney 12.5 and discount 5 give "已成功支付12.5元"
        // and "本次打车为您优惠5元". A true result shows the saved rating as read-only, and a false result
        // opens the editable comment form with the commit button.
        DebugLog.logError("taxidebug", "enterPayResultMode");
        if (pageState != null) {
            pageState.setStatus(1);
        }
        inputContainer.setVisibility(View.GONE);
        payResultContainer.setVisibility(View.VISIBLE);
        notSupportContainer.setVisibility(View.GONE);
        payingView.setVisibility(View.GONE);
        payResultTipTextView.setText("已成功支付" + paidMoney
                + "元");
        extraTipTextView.setText("本次打车为您优惠" + discount
                + "元");
        if (result) {
            ratingEditText.setVisibility(View.GONE);
            ratingResultTextView.setVisibility(View.VISIBLE);
            ratingResultTextView.setText(rateInfo);
            payResultRatingBar.setIsIndicator(true);
            payResultRatingBar.setRating(rateStarLevel);
            commitCommentTextView.setVisibility(View.GONE);
        } else {
            ratingEditText.setVisibility(View.VISIBLE);
            ratingResultTextView.setVisibility(View.GONE);
            payResultRatingBar.setIsIndicator(false);
            commitCommentTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the paying view and sets status 3, which initData does not act on when the page
     * is rebuilt.
     */
    private void enterPayingMode() {
        DebugLog.logError("taxidebug", "enterPayingMode");
        pageState.setStatus(3);
        inputContainer.setVisibility(View.GONE);
        payResultContainer.setVisibility(View.GONE);
        notSupportContainer.setVisibility(View.GONE);
        payingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard through the edit text's own context, so it needs no activity, then sets
     * rootView to null; the other view fields still hold the old views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (moneyEditText != null) {
            InputMethodManager inputmanger = (InputMethodManager) moneyEditText
                    .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(moneyEditText.getWindowToken(), 0);
        }
        rootView = null;
    }

    /**
     * Uses the activity's input service; any exception, such as the null pointer from a detached
     * page whose activity is null, is printed and ignored.
     */
    private void hideSoftInput() {
        if (moneyEditText != null) {
            try {
                InputMethodManager inputmanger = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(moneyEditText.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
