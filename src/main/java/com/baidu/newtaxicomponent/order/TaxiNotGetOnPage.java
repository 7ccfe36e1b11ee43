/*
 * Lets the user report why they did not board by choosing one of three reasons and submitting it
 * for an order. The three reason rows act as radio buttons: checking one clears the other two and
 * tapping a checked one clears it, so at most one flag is true. Submit maps the checked reason to
 * a command code and sends it with TaxiApi.confirmOrder behind a cancelable progress dialog.
 * commentCallback then dismisses that dialog; on errno 0 or -304 it notifies the caller's listener
 * and shows a success dialog whose OK button leaves the page.
 */
package com.baidu.newtaxicomponent.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.taximain.ReadyGeton;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.taxicomponent.R;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiNotGetOnPage extends TaxiBasePage {
    private View rootView;
    /**
     * Set only when the page was opened with arguments, so it stays null otherwise.
     */
    private Bundle arguments;
    /**
     * May stay null; submitComment then falls back to the order id held by TaxiUserInfo.
     */
    private String orderId;

    private RelativeLayout notNeedCarItem;
    private ImageView notNeedCarCheckbox;
    private RelativeLayout driverNotPickItem;
    private ImageView driverNotPickCheckbox;
    private RelativeLayout cancelOrderItem;
    private ImageView cancelOrderCheckbox;

    /**
     * At most one of these three flags is true at a time; submit reads them in a fixed priority.
     */
    private Boolean cancelOrderChecked = false;
    private Boolean driverNotPickChecked = false;
    private Boolean notNeedCarChecked = false;
    /**
     * Taken from the arguments as a Parcelable and told to cancel the order once the server
     * accepts the report.
     */
    private ReadyGeton.ReadyGetonListener readyGetonListener;
    private ResultCallback<ServerError> commentCallback = new ResultCallback<ServerError>() {
        @Override
        public void onStatusCode(final int errorCode) {
            // Any status-code callback counts as a network failure and asks the user to retry.
            dismissProgressDialog();
            APIProxy.res().toast(R.string.taxi_network_error_retry);
        }

        @Override
        public void onResult(final ServerError serverError) {
            try {
                dismissProgressDialog();
                // Null means the response could not be read as a ServerError.
                if (serverError == null) {
                    APIProxy.res().toast(R.string.taxi_server_error);
                } else {
                    final int errno = serverError.getErrno();
                    // -304 is accepted the same way as 0.
                    if (errno == 0 || errno == -304) {
                        // The listener is notified before the dialog is built, so it has run even
                        // if the user then closes the dialog with Cancel.
                        if (readyGetonListener != null) {
                            readyGetonListener.cancelOrder();
                        }
                        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setPositiveButton(R.string.taxi_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        APIProxy.navi().goBack();
                                    }
                                })
                                .setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {
                                    // Cancel only closes the dialog and keeps the user on this
                                    // page.
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                    }
                                })
                                .create();
                        final View dialogView = APIProxy.res().inflate(R.layout.new_taxi_dialog_tip, null);
                        ((TextView) dialogView.findViewById(R.id.taxi_tip_textview)).setText("提交成功");
                        alertDialog.setView(dialogView);
                        alertDialog.show();
                    } else {
                        // Any other errno is shown as a retryable error.
                        APIProxy.res().toast(R.string.taxi_network_error_retry);
                    }
                }
            } catch (Exception e) {
                // Exceptions in this handler are printed and swallowed, so none propagate from the
                // callback.
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.new_taxi_not_geton_page, null);
        if (getArguments() != null) {
            arguments = getArguments();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // orderId is read only when submit is tapped, so wiring the buttons before readArguments
        // still finds it set.
        initButtons();
        readArguments();
    }

    private void readArguments() {
        if (arguments != null) {
            orderId = arguments.getString("key_order_id");
            readyGetonListener = (ReadyGeton.ReadyGetonListener) arguments.getParcelable("key_callback");
        }
    }

    private void initButtons() {
        if (rootView != null) {
            final ImageView backImageView = (ImageView) rootView.findViewById(R.id.taxi_not_geton_back_imageview);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    APIProxy.navi().goBack();
                }
            });
            final TextView submitTextView = (TextView) rootView.findViewById(R.id.taxi_complain_submit_textview);
            submitTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Checked in a fixed order: not-need-car sends "7", driver-not-pick sends "5"
                    // and cancel-by-agreement sends "6". Because at most one is checked, only one
                    // request goes out; with nothing checked a prompt is shown and nothing is
                    // sent.
                    if (notNeedCarChecked) {
                        submitComment(orderId, "7", commentCallback);
                        TaxiUtils.reportStat("31");
                    } else if (driverNotPickChecked) {
                        submitComment(orderId, "5", commentCallback);
                        TaxiUtils.reportStat("30");
                    } else if (cancelOrderChecked) {
                        submitComment(orderId, "6", commentCallback);
                        TaxiUtils.reportStat("29");
                    } else {
                        APIProxy.res().toast(R.string.confirm_null);
                    }
                }
            });
            // All three rows must be set up before any tap, because each row's listener also
            // changes the other two checkboxes.
            initCancelOrder();
            initDriverNotPick();
            initNotNeedCar();
        }
    }

    private void initNotNeedCar() {
        notNeedCarItem = (RelativeLayout) rootView.findViewById(R.id.taxi_not_need_car);
        final TextView title = (TextView) notNeedCarItem.findViewById(R.id.taxi_check_list_item_title);
        title.setText(R.string.not_need_car);
        notNeedCarCheckbox = (ImageView) notNeedCarItem.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
        // Turning this reason on clears the other two; turning it off clears only this one.
        final View.OnClickListener notNeedCarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (notNeedCarChecked) {
                    notNeedCarCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    notNeedCarChecked = false;
                } else {
                    notNeedCarCheckbox.setImageResource(R.drawable.taxi_checkbox_on);
                    notNeedCarChecked = true;
                    driverNotPickCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    driverNotPickChecked = false;
                    cancelOrderCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    cancelOrderChecked = false;
                }
            }
        };
        // The row and its checkbox share one listener, so a tap on either toggles once.
        notNeedCarItem.setOnClickListener(notNeedCarClickListener);
        notNeedCarCheckbox.setOnClickListener(notNeedCarClickListener);
        // Only this row hides its divider.
        notNeedCarItem.findViewById(R.id.user_center_divider).setVisibility(View.GONE);
    }

    private void initDriverNotPick() {
        driverNotPickItem = (RelativeLayout) rootView.findViewById(R.id.taxi_driver_not_pick_me);
        final TextView title = (TextView) driverNotPickItem.findViewById(R.id.taxi_check_list_item_title);
        title.setText(R.string.driver_not_pick_me);
        driverNotPickCheckbox = (ImageView) driverNotPickItem.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
        // Same exclusive toggle as the other rows: checking it clears not-need-car and
        // cancel-order.
        final View.OnClickListener driverNotPickOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (driverNotPickChecked) {
                    driverNotPickCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    driverNotPickChecked = false;
                } else {
                    driverNotPickCheckbox.setImageResource(R.drawable.taxi_checkbox_on);
                    driverNotPickChecked = true;
                    notNeedCarCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    notNeedCarChecked = false;
                    cancelOrderCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    cancelOrderChecked = false;
                }
            }
        };
        driverNotPickItem.setOnClickListener(driverNotPickOnClickListener);
        driverNotPickCheckbox.setOnClickListener(driverNotPickOnClickListener);
    }

    private void initCancelOrder() {
        cancelOrderItem = (RelativeLayout) rootView.findViewById(R.id.taxi_cancel_order);
        final TextView title = (TextView) cancelOrderItem.findViewById(R.id.taxi_check_list_item_title);
        title.setText(R.string.cancel_order_on_agreement);
        cancelOrderCheckbox = (ImageView) cancelOrderItem.findViewById(R.id.taxi_check_list_item_checkbox_imageview);
        // Same exclusive toggle: checking it clears driver-not-pick and not-need-car.
        final View.OnClickListener cancelOrderOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (cancelOrderChecked) {
                    cancelOrderCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    cancelOrderChecked = false;
                } else {
                    cancelOrderCheckbox.setImageResource(R.drawable.taxi_checkbox_on);
                    cancelOrderChecked = true;
                    driverNotPickCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    driverNotPickChecked = false;
                    notNeedCarCheckbox.setImageResource(R.drawable.taxi_checkbox_off);
                    notNeedCarChecked = false;
                }
            }
        };
        cancelOrderItem.setOnClickListener(cancelOrderOnClickListener);
        cancelOrderCheckbox.setOnClickListener(cancelOrderOnClickListener);
    }

    private void submitComment(String orderId, String cmd, ResultCallback<ServerError> commentCallback) {
        // A null id falls back to the one stored in TaxiUserInfo.
        if (orderId == null) {
            orderId = TaxiUserInfo.getInstance().getOrderId();
        }
        final AsyncHttpClient httpClient = TaxiApi.getInstance().confirmOrder(orderId, cmd, commentCallback);
        // A null client means nothing was sent, so no progress dialog appears.
        if (httpClient != null) {
            showProgressCancelable(R.string.taxi_loading_sending, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface arg0) {
                    // Cancelling the progress dialog asks the returned client to cancel its
                    // requests for the base activity.
                    httpClient.cancelRequests(APIProxy.res().getBaseActivity(), true);
                }
            });
        }
    }
}
