/*
 * A settings page for two saved shortcut addresses, "home" and "common use". setupViews reads each
 * address from TaxiPrefs, shows it, and shows its delete icon only when it is non-empty. Tapping a
 * row opens TextInputSugPage with a "who_launch_page" value that tells that page which shortcut to
 * set. Tapping a delete icon opens a confirm dialog, and OK clears both the preference and the
 * row. The addresses are read only when the view is created, so a value changed elsewhere appears
 * only after the view is built again.
 */
package com.baidu.taxicomponent.taxisetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.taxicomponent.R;
import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiPrefs;
import com.baidu.taxicomponent.taxitextinput.TextInputSugPage;

@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiCommonusePage extends TaxiBasePage {
    private View rootView;

    /**
     * The layout is inflated through APIProxy resources with no parent, and rootView is kept for
     * setupViews.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = APIProxy.res().inflate(R.layout.taxi_setting_commonuse, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    /**
     * This needs rootView, so it can only run after onCreateView has returned.
     */
    private void setupViews() {
        // 家
        View homeLinearlayout = rootView.findViewById(R.id.taxi_setting_home_linearlayout);
        // These views are final so that the dialog listeners can clear them later, long after
        // setupViews has returned.
        final TextView homeContentTextView = (TextView) rootView.findViewById(R.id.taxi_setting_home_content_textview);
        final ImageView homeDeleteImageView = (ImageView) rootView
                .findViewById(R.id.taxi_setting_home_delete_imageview);
        // 常用
        View commonuseLinearlayout = rootView.findViewById(R.id.taxi_setting_commonuse_linearlayout);
        final TextView commonuseContentTextView = (TextView) rootView
                .findViewById(R.id.taxi_setting_commonuse_content_textview);
        final ImageView commonuseDeleteImageView = (ImageView) rootView
                .findViewById(R.id.taxi_setting_commonuse_delete_imageview);

        ImageView backImg = (ImageView) rootView.findViewById(R.id.taxi_setting_commonuse_back_imageview);

        homeLinearlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 启动家的页面
                Bundle bundle = new Bundle();
                // The home and common-use rows differ only in this value ("…_home" or
                // "…_commonuse"), which the input page reads from its arguments.
                bundle.putString("who_launch_page", "who_launch_page_setting_home");
                launchInputPage(bundle);
            }
        });

        // This returns "" when the page has no activity, so an unattached page shows an empty home
        // row.
        String content = getHomeAddress();
        homeContentTextView.setText(content);
        // The null check also covers TaxiPrefs returning null. For example, both null and "" hide
        // the icon, while any saved text shows it.
        if (content == null || content.length() == 0) {
            homeDeleteImageView.setVisibility(View.GONE);
        } else {
            homeDeleteImageView.setVisibility(View.VISIBLE);
        }

        homeDeleteImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog takes getActivity() as its context. The tip text goes into an
                // inflated custom view rather than a message.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.taxi_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 清空家的地址
                                clearHomeAddress();
                                // The row is emptied right away, so the page matches the cleared
                                // preference without being rebuilt.
                                homeContentTextView.setText("");
                                homeDeleteImageView.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {

                            // An AlertDialog dismisses itself when a button is tapped, so Cancel
                            // needs no code.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                View dialogView = APIProxy.res().inflate(R.layout.taxi_dialog_tip, null);
                TextView tip_textview = (TextView) dialogView.findViewById(R.id.taxi_tip_textview);
                tip_textview.setText(R.string.taxi_home_delete_info);
                dialog.setView(dialogView);
                dialog.show();
            }
        });

        commonuseLinearlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 启动常用页面
                Bundle bundle = new Bundle();
                bundle.putString("who_launch_page", "who_launch_page_setting_commonuse");
                launchInputPage(bundle);
            }
        });

        // This works like the home row: the delete icon is visible only when a saved common-use
        // address exists.
        content = getCommonuseAddress();
        if (content == null || content.length() == 0) {
            commonuseDeleteImageView.setVisibility(View.GONE);
        } else {
            commonuseDeleteImageView.setVisibility(View.VISIBLE);
        }
        commonuseContentTextView.setText(content);
        commonuseDeleteImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 清空常用的地址
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.taxi_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 清空常用的地址
                                clearCommonuseAddress();
                                commonuseContentTextView.setText("");
                                commonuseDeleteImageView.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.taxi_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                View dialogView = APIProxy.res().inflate(R.layout.taxi_dialog_tip, null);
                TextView tip_textview = (TextView) dialogView.findViewById(R.id.taxi_tip_textview);
                tip_textview.setText(R.string.taxi_commonuse_delete_info);
                dialog.setView(dialogView);
                dialog.show();
            }
        });

        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                APIProxy.navi().goBack();
            }
        });
    }

    /**
     * getActivity() is null while the page is not attached to an activity, so there is no context
     * for TaxiPrefs.
     */
    private String getHomeAddress() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return "";
        }
        return TaxiPrefs.getHomeShortcut(activity);
    }

    private String getCommonuseAddress() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return "";
        }
        return TaxiPrefs.getCommonUseShortcut(activity);
    }

    /**
     * With no activity this returns without clearing, but the caller still empties the row.
     */
    private void clearCommonuseAddress() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        TaxiPrefs.clearCommonUseShortcut(activity);
    }

    private void clearHomeAddress() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        TaxiPrefs.clearHomeShortcut(activity);
    }

    /**
     * The bundle travels as the new page's arguments through APIProxy navigation.
     */
    private void launchInputPage(Bundle args) {
        APIProxy.navi().navigateTo(TextInputSugPage.class, args);
    }
}
