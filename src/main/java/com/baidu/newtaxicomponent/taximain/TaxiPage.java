/*
 * Hosts the taxi main page over a shared map view and switches between status views that all sit
 * in one UI container. onCreateView restores saved state, inflates the layout when none is held,
 * binds every status view and resumes the flow for the status stored in TaxiUserInfo.
 * onViewCreated then runs a version check that either continues into the located flow or hands off
 * to the older taxi page. Every status change goes through applyUiStatus, which shows the matching
 * views, stores the status in TaxiUserInfo and TaxiPageStateManager, and replays saved view state
 * once after a restore. The singleton TaxiMapController is initialised here and released in
 * onDestroyView.
 */
package com.baidu.newtaxicomponent.taximain;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.app.fpstack.RegisterPage;
import com.baidu.mapframework.common.mapview.MapViewFactory;
import com.baidu.mapframework.common.mapview.SimpleMapLayout;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiConsts;
import com.baidu.newtaxicomponent.TaxiDialog;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.state.PageState;
import com.baidu.newtaxicomponent.state.RecordablePage;
import com.baidu.newtaxicomponent.state.TaxiPageStateManager;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapController;
import com.baidu.newtaxicomponent.mapcontrol.TaxiMapListener;
import com.baidu.newtaxicomponent.mapcontrol.overlay.NearbyTaxisOverlay;
import com.baidu.newtaxicomponent.models.NearbyInfo;
import com.baidu.newtaxicomponent.models.RealtimeTaxiInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.TaxiInfo;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.taxitextinput.TextInputPage;
import com.baidu.newtaxicomponent.tts.TtsManager;
import com.baidu.platform.comapi.basestruct.Point;
import com.baidu.platform.comapi.map.MapGLSurfaceView;
import com.baidu.platform.comjni.tools.AppTools;
import com.baidu.taxicomponent.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Hosted in the maps activity task. The page shows one of five UI states (1 idle, 2 pending, 4
 * calling, 16 trip, 32 driver reply), and each status view claims its state through getPageType.
 */
@RegisterPage(taskName = "com.baidu.baidumaps.MapsActivity")
public class TaxiPage extends TaxiBasePage {
    /**
     * Static, so setPendingArgs can fill it before any instance is showing. showLocatedState reads
     * its address, and onDestroyView clears it so it does not carry into the next entry.
     */
    private static Bundle pendingArgs = null;

    public static Context getAppContext() {
        return TaxiConsts.APP_CONTEXT;
    }

    public MapGLSurfaceView mapView; // mapView
    SimpleMapLayout mapLayout; // 地图
    public CallTaxiPanel searchView; // 搜索框
    public TtsManager ttsManager;
    private RelativeLayout rootView; // 根视图
    private View uiContainer; // 主页ui容器

    private TaxiVerifyCallTaxi nearbyView; // 附近出租车
    private TaxiWaitingController callView; // 呼叫
    private ReadyGeton readyView; // 准备上车
    private ReadyReception receptionView; // 司机已接单

    /**
     * Status views in a fixed order: search, nearby, calling, ready, reception. applyUiStatus,
     * onBackPressed, syncStatusOnPause and the pause and resume loops all walk this order.
     * refreshViews rebuilds the list.
     */
    private ArrayList<TaxiPageLifecycle> statusViews = new ArrayList<TaxiPageLifecycle>(); // 所有生命周期管理者
    /**
     * Set true after the layout inflates and false in onDestroyView.
     */
    public boolean viewReady = true;
    /**
     * Main-looper handler passed to TaxiMapController.init.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
    /**
     * Distances of the nearby taxis from the user, filled and sorted by sortNearbyTaxis. Each
     * entry points back into the NearbyInfo list by index.
     */
    ArrayList<NearbyTaxiDistance> nearbyTaxis = new ArrayList<NearbyTaxiDistance>();
    private Bundle arguments = null;
    /**
     * Set once the shortcut jump to TextInputPage has happened, so later refreshes of this page
     * instance do not jump again.
     */
    private boolean shortcutNavigated = false;

    /*
     * 创建视图 
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Saved state is restored first so that the status read from TaxiUserInfo below already
        // reflects it.
        restoreUiStatusIfNeeded();
        // The layout and map controller are set up only when no root view is held. onDestroyView
        // drops rootView, so this runs for every new view.
        if (rootView == null) {
            try {
                rootView = (RelativeLayout) APIProxy.res().inflate(R.layout.new_taxi_main);
                viewReady = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mapView = MapViewFactory.getInstance().getMapView();
            mapLayout = (SimpleMapLayout) rootView.findViewById(R.id.taxi_map_layout);
            // Without a map view, the map listener and the controller init are skipped.
            if (mapView != null) {
                mapLayout.setMapViewListener(new TaxiMapListener(this));
                TaxiMapController.getInstance().init(this, mapView, handler); // 初始化地图控制器
            }
        }
        uiContainer = rootView.findViewById(R.id.taxi_uicontainer_relativelayout);
        // Keeps the status UI drawn above the map layout that shares the same root.
        uiContainer.bringToFront();
        // Overlays from an earlier showing are cleared before refreshViews, whose status branch
        // may draw new ones.
        TaxiMapController.getInstance().clearOverlays();
        
        refreshViews();
        
        
        // When returning to this page, the existing TTS session is kept; only a fresh entry
        // rebuilds it. The map state is applied on every showing, as onDestroyView restores it.
        if (!isNavigateBack()) {
            initTts();
        }
        TaxiMapController.getInstance().applyUserState(userInfo.getUserUiState());
        return rootView;
    }

    /**
     * 初始化订单session
     */
    private void initTts() {
        ttsManager = new TtsManager();
        if (ttsManager != null) {
            ttsManager.initTts();
        }
    }

    /**
     * 重置UI状态
     */
    private void restoreUiStatusIfNeeded() {
        TaxiPageStateManager.getInstance().restoreUiStatusIfNeeded();
    }

    /**
     * 刷新所有视图
     */
    private void refreshViews() {
        // 搜索栏
        if (searchView == null) {
            // Each status object is created once per page instance but is rebound to the current
            // container on every refresh, because each inflate produces a new container.
            searchView = new CallTaxiPanel(this);
        }
        searchView.bindViews(uiContainer);

        // 附近出租车
        if (nearbyView == null) {
            nearbyView = new TaxiVerifyCallTaxi(this);
        }
        nearbyView.bindViews(uiContainer);

        // 呼叫
        if (callView == null) {
            callView = new TaxiWaitingController(this);
        }
        callView.bindView(uiContainer);

        // 准备上车
        if (readyView == null) {
            readyView = new ReadyGeton(this);
        }
        readyView.initView(uiContainer);

        // 司机已接单
        if (receptionView == null) {
            receptionView = new ReadyReception(this);
        }
        receptionView.bindViews(uiContainer);

        // The list is cleared before refilling so that repeated refreshes never register a view
        // twice.
        statusViews.clear();
        statusViews.add(searchView);
        statusViews.add(nearbyView);
        statusViews.add(callView);
        statusViews.add(readyView);
        statusViews.add(receptionView);

        // Shows or hides every view for the stored status before the branch below runs the setup
        // for that status.
        applyUiStatus(userInfo.getUserUiState());
		
        // Statuses 4, 16 and 32 resume their flows, but 32 only when a driver reply is stored.
        // Otherwise control falls to the last branch, which reapplies the status and may jump to
        // text input.
        if (userInfo.getUserUiState() == 4) {
            showCallingUi();
        } else if (userInfo.getUserUiState() == 16) {
            showRealtimeTrip();
        } else if (userInfo.getUserUiState() == 32 && 
                                  userInfo.getDriverReply() != null) {
            showDriverReply();
        } else {
            applyUiStatus(userInfo.getUserUiState());
            navigateToInputIfNeeded();
        }
    }

    /**
     * 设置首页参数
     */
    public static void setPendingArgs(Bundle sugBundle) {
        // The bundle is read on the next located entry, in showLocatedState.
        pendingArgs = sugBundle;
    }

    /**
     * 回退
     */
    public void goBack() {
        APIProxy.navi().goBack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both callbacks dismiss the loading dialog shown before the request. An error code, or
        // any result other than 1, sends the user to the older taxi page.
        ResultCallback<Integer> mHandleVersionCheck = 
                new ResultCallback<Integer>() {

            @Override
            public void onStatusCode(int errorCode) {
                dismissProgressDialog();
                // 跳转到老页面
                navigateToTaxiPage();
            }

            @Override
            public void onResult(Integer enable) {
                dismissProgressDialog();
                DebugLog.logError("jdoe", "handleData = " + enable.intValue());
                if (1 == enable.intValue()) {
                    // 显示定位信息
                    showLocatedState();
                } else {
                    // 跳转到老页面
                    navigateToTaxiPage();
                }
            }
        };

        // 版本检查
        showProgress(R.string.taxi_component_loading);

        // Checks client version "2.0.1" for the user's city. The dialog shown just above stays up
        // until one of the callbacks runs.
        TaxiApi.getInstance().checkVersion("2.0.1",
                TaxiUserInfo.getInstance().getCityId(), mHandleVersionCheck);
    }

    /**
     * 跳转到老打车页面
     */
    private void navigateToTaxiPage() {
        // 跳转到老页面前先备份打开时的参数
        arguments = getArgumentsBundle();
        // The arguments are captured before goBack pops this page, then passed unchanged to the
        // older TaxiPage class, so the old flow sees the same entry parameters.
        APIProxy.navi().goBack();
        // 跳转到老页面
        APIProxy.navi().navigateTo(
                com.baidu.taxicomponent.taximain.TaxiPage.class.getName(),
                arguments);
    }

    /**
     * 显示定位并判断定位是否成功
     */
    private void showLocatedState() {
        // With no valid location, a dialog explains the failure, and its OK button leaves the
        // page.
        if (!LocationManager.getInstance().isLocationValid()) {
            final TaxiDialog taxiDialog = new TaxiDialog(
                    getActivity(),
                    R.string.taxi_location_failed,
                    R.string.taxi_check_location_service);
            taxiDialog.setOkClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goBack();
                    taxiDialog.dismiss();
                }
            });
            taxiDialog.show();
        } else {
            // 设置地址
            if (pendingArgs != null) {
                if (searchView != null) {
                    // An address passed in through setPendingArgs becomes the start text and is
                    // stored for geocoding, and no reverse geocoding runs.
                    String sugString = pendingArgs.getString("key_center_bubble_addr");
                    searchView.setUpText(sugString);
                    TaxiUserInfo.getInstance().setAddressForGeo(sugString);
                }
            } else {
                // On a fresh entry without pending args, the start text shows a placeholder while
                // the user's position, cast to int, is reverse geocoded.
                if (!isNavigateBack()) {
                    TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
                    if (searchView != null) {
                        searchView.setUpText("正在搜索...");
                        searchView.reverseGeocodeAt(
                                (int) userInfo.getMocLng(),
                                (int) userInfo.getMocLat());
                    }
                }
            }

            // 获取附近车辆
            if (searchView != null) {
                // requestNearbyTaxi is skipped when navigating back; sendCarInfoRequest runs on
                // every located entry.
                if (!isNavigateBack()) {
                    searchView.requestNearbyTaxi();
                }
                // Car info is requested with the user's phone, the bduss value and the city. The
                // result goes to the handler that the search panel creates.
                searchView.sendCarInfoRequest(userInfo.getUserTel(),
                        userInfo.getBduss(), userInfo.getCityId(),
                        searchView.createActivityInfoHandler());
            }
        }
    }

    // ///////////////////////////////////////////////////////页面状态显示////////
    /**
     * 显示默认状态
     */
    public void showIdleUi() {
        // The search panel is rebound before status 1 is applied.
        if (searchView != null) {
            searchView.bindViews(uiContainer);
        }

        applyUiStatus(1);
        // 清理掉地图上显示的覆盖物
        TaxiMapController.getInstance().clearOverlays();
        // 刷新附近车辆
        NearbyInfo nearbyInfo = userInfo.getNearbyInfo();
        // Nearby taxis are redrawn from the cached NearbyInfo, so no request is made here. With
        // nothing cached, the map stays clear.
        if (nearbyInfo != null) {
            ArrayList<TaxiInfo> nearbyTaxiList = nearbyInfo.getNearbyTaxis();
            TaxiMapController.getInstance().showNearbyTaxis(nearbyTaxiList);
        }

    }

    /**
     * 显示等待可用出租车时的状态
     */
    public void showPendingUi() {
        // Without the nearby view, nothing changes, and the status stays the same too.
        if (nearbyView != null) {
            nearbyView.bindViews(uiContainer);
            applyUiStatus(2);
        }
    }

    /**
     * 显示呼叫出租车时的UI
     */
    public void showCallingUi() {
        // callView must exist, so this only works after refreshViews has run. Driver polling
        // starts before status 4 is applied.
        callView.bindView(uiContainer);
        callView.startDriverPolling();
        applyUiStatus(4);
        
        // 展开所有附近车辆的信息
        NearbyInfo nearbyInfo = TaxiUserInfo.getInstance().getNearbyInfo();
        if (nearbyInfo != null) {
            // Distances are recomputed and sorted into nearbyTaxis, then the overlays are reset
            // and every nearby taxi is drawn and refreshed.
            sortNearbyTaxis(nearbyInfo.getNearbyTaxis());
            TaxiMapController.getInstance().resetOverlays();
            NearbyTaxisOverlay.getInstance().showTaxis(nearbyInfo.getNearbyTaxis());
            TaxiMapController.getInstance().refreshNearbyTaxis();
        }
        
        TaxiMapController.getInstance().moveToUserLocation();
    }

    /**
     * 显示司机接单时的状态
     */
    public void showDriverReply() {
        // 停止轮询
        callView.stopDriverPolling();
        // With polling stopped, status 32 is applied and the reception panel is filled from the
        // reply stored in TaxiUserInfo.
        applyUiStatus(32);
        ReplyInfo driverReply = TaxiUserInfo.getInstance().getDriverReply();
        receptionView.setDriverReply(driverReply);
    }

    /**
     * 司机已接单时的提示
     */
    public void showReceptionTips() {
        if (receptionView != null) {
            receptionView.showReceivedTip();
        }
    }

    /**
     * 显示司机等待接客状态
     */
    public void showRealtimeTrip() {
        // 停止轮询
        callView.stopDriverPolling();

        // Status 16 swaps the nearby taxi markers for the driver's position.
        applyUiStatus(16);
        TaxiMapController.getInstance().clearNearbyTaxis();
        ReplyInfo driverReply = TaxiUserInfo.getInstance().getDriverReply();
        // With a stored reply, the driver is drawn at the reply's position and the map zooms to
        // fit both the user and the driver. Without one, the map is left as it is, but readyView
        // still receives the null reply and starts polling.
        if (driverReply != null) {
            // 显示司机位置
            RealtimeTaxiInfo realtimeTaxiInfo = new RealtimeTaxiInfo();
            realtimeTaxiInfo.setLng(driverReply.getLng());
            realtimeTaxiInfo.setLat(driverReply.getLat());
            TaxiMapController.getInstance().updateDriverPosition(realtimeTaxiInfo);
            // 计算地图level
            TaxiUserInfo mUserInfo = TaxiUserInfo.getInstance();
            TaxiMapController.getInstance().zoomToBounds(
                    mUserInfo.getMocLat(),
                    mUserInfo.getMocLng(),
                    realtimeTaxiInfo.getLat(),
                    realtimeTaxiInfo.getLng());
        }

        readyView.showDriverReply(driverReply);
        // 开始轮询订单相关信息
        readyView.startPolling();
    }

    public void showArrivedTips() {
        if (readyView != null) {
            readyView.showTips();
        }
    }

    public ArrayList<NearbyTaxiDistance> getNearbyTaxis() {
        return nearbyTaxis;
    }

    private class DistanceComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            NearbyTaxiDistance info1 = (NearbyTaxiDistance) lhs;
            NearbyTaxiDistance info2 = (NearbyTaxiDistance) rhs;
            // Sorts by ascending distance, with ties returning 0. Collections.sort is stable, so
            // equal distances keep their original index order.
            return info1.distance < info2.distance ? -1
                    : info1.distance > info2.distance ? 1 : 0;
        }

    }

    /**
     * A view matches when all of its status bits are set in uiStatus. For example, status 6
     * matches views claiming 2 and 4. Matching views get show and the rest get hide;
     * in ReadyReception these show and hide the panel.
     */
    private void applyUiStatus(int uiStatus) {
        // Ends as the last matching view in list order, and only that view is considered for state
        // restoring.
        TaxiPageLifecycle curViewStatus = null;
        for (int i = 0; i < statusViews.size(); i++) {
            TaxiPageLifecycle taxiViewStatus = statusViews.get(i);
            int viewStatus = taxiViewStatus.getPageType();
            if ((uiStatus & viewStatus) == viewStatus) {
                taxiViewStatus.show();
                curViewStatus = taxiViewStatus;
            } else {
                taxiViewStatus.hide();
            }
        }
        // The status is stored even when it matches no view.
        userInfo.setUserUiState(uiStatus);
        
        TaxiPageStateManager.getInstance().setCurrentPageByStatus(uiStatus);
        // The restore flag is cleared on first use, so saved state is applied at most once after a
        // restore.
        if (TaxiPageStateManager.getInstance().isRestoreNeeded()) {
            DebugLog.logDebug("test", "recover ui status " + uiStatus);
            TaxiPageStateManager.getInstance().clearRestoreNeeded();
            
            if (null != curViewStatus 
                    && curViewStatus instanceof RecordablePage) {
                RecordablePage needRecordViewStatus =
                        (RecordablePage)curViewStatus;
                @SuppressWarnings("rawtypes")
                PageState stateHolder = TaxiPageStateManager.getInstance()
                        .getPageStateByStatus(uiStatus);
                
                // With no saved state for this status, the method returns early; the status has
                // already been stored above.
                if (stateHolder == null) {
                    DebugLog.logDebug("test", "stateHolder == null");
                    return;
                }
                
                // recordState receives the saved holder only when acceptsState returns false for
                // it.
                if (! needRecordViewStatus.acceptsState(stateHolder)) {
                    needRecordViewStatus.recordState(stateHolder);
                }
            }
        } else {
            DebugLog.logDebug("test", "not recover ui status: " + uiStatus);
        }
    }

    /*
     * 排序展开后的车辆
     */
    private void sortNearbyTaxis(ArrayList<TaxiInfo> nearbyTaxiList) {
        if (nearbyTaxiList != null) {

            // Old entries are dropped only when a list is given; a null list leaves nearbyTaxis as
            // it was.
            nearbyTaxis.clear();

            double baiduMocLat = TaxiUserInfo.getInstance().getMocLat();
            double baiduMocLng = TaxiUserInfo.getInstance().getMocLng();

            for (int i = 0; i < nearbyTaxiList.size(); i++) {
                // Both points put latitude in x and longitude in y, each truncated to int, so the
                // Mercator distance compares like with like.
                Point locPoint = new Point();
                locPoint.x = (int) baiduMocLat;
                locPoint.y = (int) baiduMocLng;

                Point taxiPoint = new Point();
                taxiPoint.x = (int) nearbyTaxiList.get(i).getLat();
                taxiPoint.y = (int) nearbyTaxiList.get(i).getLng();

                double distace = AppTools.getDistanceByMc(locPoint, taxiPoint);
                // i is the taxi's position in nearbyTaxiList. Example: distances 300, 120 and 500
                // sort to (1,120), (0,300), (2,500).
                nearbyTaxis.add(new NearbyTaxiDistance(i, distace));
            }

            // 对展开的车辆进行排序
            Collections.sort(nearbyTaxis, new DistanceComparator());
        }
    }

    public class NearbyTaxiDistance {
        public int index; // 车辆索引
        public double distance; // 车离当前的距离

        public NearbyTaxiDistance(int in, double dis) {
            index = in;
            distance = dis;
        }
    }

    public static boolean hasLocationArgs(Bundle argumentsBundle) {
        if (argumentsBundle == null) {
            return false;
        }
        // All four from and to coordinate keys must be present; their values are not checked.
        return argumentsBundle.containsKey("taxi_from_where_loc_lat")
                && argumentsBundle.containsKey("taxi_from_where_loc_lng")
                && argumentsBundle.containsKey("taxi_go_where_loc_lat")
                && argumentsBundle.containsKey("taxi_go_where_loc_lng");
    }
    // ///////////////////////////////////////////////////页面状态显示结束////////

    public static boolean hasShortcutArgs(Bundle argumentsBundle) {
        if (argumentsBundle == null) {
            return false;
        }
        return argumentsBundle.containsKey(
                "shortcuts_calltaxi");
    }
    
    private void navigateToInputIfNeeded() {
        // Allows one jump per page instance; nothing in this class resets the flag.
        if (shortcutNavigated) {
            return;
        }

        arguments = getArgumentsBundle();
        // With full location args, the shortcut marker is added to the bundle and TextInputPage
        // opens with it.
        if (hasLocationArgs(arguments)) {
            arguments.putString("shortcuts_calltaxi",
                    "shortcuts_calltaxi");
            APIProxy.navi().navigateTo(TextInputPage.class, arguments);
            shortcutNavigated = true;
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Unlike applyUiStatus, a view handles back only when its type equals the status exactly.
        // A combined status such as 6 matches no view, so the press returns false.
        for (int i = 0; i < statusViews.size(); i++) {
            TaxiPageLifecycle taxiViewStatus = statusViews.get(i);
            int viewStatus = taxiViewStatus.getPageType();
            TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
            if (viewStatus == userInfo.getUserUiState()) {
                handled = taxiViewStatus.handleBack(null);
                break;
            }
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public Bundle getArgumentsBundle() {
        return super.getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeStatusViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every view pauses before the current view's state is saved.
        pauseStatusViews();
        syncStatusOnPause();
    }
    
    private void syncStatusOnPause() {
        int uiStatus = userInfo.getUserUiState();
        TaxiPageLifecycle curViewStatus = null;
        // Takes the first matching view in list order, whereas applyUiStatus keeps the last match.
        // Only a RecordablePage gets saved.
        for (int i = 0; i < statusViews.size(); i++) {
            TaxiPageLifecycle taxiViewStatus = statusViews.get(i);
            int viewStatus = taxiViewStatus.getPageType();
            if ((uiStatus & viewStatus) == viewStatus) {
                curViewStatus = taxiViewStatus;
                break;
            }
        }
        
        if (null != curViewStatus && curViewStatus instanceof RecordablePage) {
            TaxiPageStateManager.getInstance().savePage((RecordablePage)curViewStatus);
        }

    }

    private void pauseStatusViews() {
        if (statusViews == null) {
            return;
        }
        for (int i = 0; i < statusViews.size(); i++) {
            TaxiPageLifecycle taxiUIStatus = statusViews.get(i);
            // onPause serves as the per-view pause hook; ReadyReception leaves it empty.
            taxiUIStatus.onPause();
        }
    }

    private void resumeStatusViews() {
        if (statusViews == null) {
            return;
        }
        for (int i = 0; i < statusViews.size(); i++) {
            TaxiPageLifecycle taxiUIStatus = statusViews.get(i);
            // onResume serves as the per-view resume hook; ReadyReception leaves it empty.
            taxiUIStatus.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the touch listener leaves the shared map view with no listener set by this
        // page.
        if (mapView != null) {
            mapView.setOnTouchListener(null);
        }
        if (mapLayout != null) {
            mapLayout = null;
        }
        rootView = null;
        arguments = null;
        // Clearing the static pendingArgs keeps an old address out of the next entry.
        pendingArgs = null;
        viewReady = false;
        // The waiting countdown drives the map overlays, so it stops with the map controller.
        if (callView != null) {
            callView.stopCountDown();
        }
        // Map state is restored while the controller still exists, and only then is the controller
        // released. The next onCreateView initialises it again.
        TaxiMapController.getInstance().restoreMapState();
        TaxiMapController.release();
    }

}
