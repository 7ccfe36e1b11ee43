/*
 * Shows one order's details from the arguments Bundle: the layout is inflated in onCreateView and
 * filled in onViewCreated. Each text view gets its non-empty parts joined by newlines and is
 * hidden when none are left, so missing driver or payment fields drop out. The back view returns
 * through the navigation proxy. The call view opens the dialer with the passed number and is
 * hidden when there is none.
 */
package com.baidu.taxicomponent.taxisetting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;

/**
 * 订单详情：显示订单中心传来的司机、车辆、订单状态和支付信息，可返回，可呼叫司机。
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiMyOrderDetailPage extends TaxiBasePage {

    /**
     * Set in onCreateView and read by showLines, so onViewCreated must run after it.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.taxi_myorder_detail, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are used without a null check, so the page must be opened with a Bundle.
        Bundle args = getArguments();
        showLines(R.id.taxi_myorder_detail_driver_name_textview, args.getString("key_driver_name"));
        // trim removes the joining space when one part is missing, e.g. only a plate "A1" gives
        // "A1"; with both missing the view hides.
        showLines(R.id.taxi_myorder_detail_no_company_textview,
                (args.getString("key_taxi_no", "") + " " + args.getString("key_taxi_company", "")).trim());
        // getInt defaults to 0, so missing counts still show as 0 and this line is never hidden.
        showLines(R.id.taxi_myorder_detail_order_praise_textview,
                "接单" + args.getInt("key_order_num") + " 好评" + args.getInt("key_praise_num"));
        showLines(R.id.taxi_myorder_detail_order_id_textview, "订单号：" + args.getString("key_order_id"));
        showLines(R.id.taxi_myorder_detail_status_textview, args.getString("key_order_status_text1"),
                args.getString("key_order_status_text2"));
        // 支付状态1为待支付，与订单列表的支付标记一致
        showLines(R.id.taxi_myorder_detail_pay_textview, args.getInt("key_pay_status") == 1 ? "待支付" : null,
                args.getString("key_activity_text"), args.getString("key_reward"));

        rootView.findViewById(R.id.taxi_myorder_detail_back_imageview).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }
        });
        final String tel = args.getString("key_tel_number");
        View callView = rootView.findViewById(R.id.taxi_myorder_detail_call_textview);
        // A null or empty number hides the call view, so the dial listener below is only reachable
        // with a number.
        callView.setVisibility(TextUtils.isEmpty(tel) ? View.GONE : View.VISIBLE);
        callView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL只把号码填进拨号盘
                APIProxy.res().getBaseActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
            }
        });
    }

    // 非空的几段按行显示，全为空时隐藏
    private void showLines(int textViewId, String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // isEmpty treats null and "" alike, e.g. ("a", null, "b") becomes "a\nb".
            if (!TextUtils.isEmpty(line)) {
                sb.append(sb.length() == 0 ? "" : "\n").append(line);
            }
        }
        TextView textView = (TextView) rootView.findViewById(textViewId);
        textView.setText(sb);
        // Hiding on an empty result lets a missing field take no space.
        textView.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
