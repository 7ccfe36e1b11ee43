/*
 * Persists page state across process death and decides whether to bring it back. On pause,
 * onPagePause stamps the pause time, and for registered recordable pages savePage gathers the
 * global user info and every page holder into one JSON document, written to a file on a background
 * thread. The current page tag, pause time and save time go to SharedPreferences, so a new process
 * starts from them. On return, restoreUiStatusIfNeeded or restoreForPage reload the file when the
 * pause lies inside the restore window, and only if needRecover is set, as onUserInfoCreated does
 * for a recent save.
 */
package com.baidu.newtaxicomponent.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiConsts;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.state.holder.GlobalPageState;
import com.baidu.newtaxicomponent.util.FileUtils;
import com.baidu.newtaxicomponent.util.LogUtil;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.taximain.TaxiPage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面状态恢复管理类
 *  从{@link TaxiBasePage}中获取事件，判断需要的页面恢复
 */
public class TaxiPageStateManager implements TaxiConsts {
    /**
     * Built eagerly when the class loads, so the constructor's SharedPreferences read through
     * APP_CONTEXT happens on first use of this class.
     */
    protected static TaxiPageStateManager instance = new TaxiPageStateManager();
    /**
     * A single thread, so state file writes run one at a time in the order savePage submits them.
     */
    private static final Executor saveExecutor = Executors.newSingleThreadExecutor();

    private GlobalPageState globalState; // 暂时只记录用户信息相关的
    /**
     * Filled from the file by restorePageState and created lazily by restorePage; entries are
     * never removed, so savePage writes every holder seen in this process.
     */
    private Map<String, PageState<?>> pageStates; // 每个页面的状态Holder，key为页面tag

    private long saveTime = -1;// 上次保存状态时间
    private long pausedTime = -1; // 页面切换到后台的时间
    private boolean needRecover = false; // 是否需要恢复全局信息
    private String currentPageTag; // 当前的页面标记
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    /**
     * Set by restoreUiStatusIfNeeded once the pause is inside the restore window, even if the file
     * failed to load; callers read it and clear it.
     */
    private boolean restoreNeeded = false;
    private boolean pageRestored = false;

    /**
     * Maps status page tags to single-bit order status codes; the values are distinct, so
     * getPageTagByStatus finds at most one tag.
     */
    private Map<String,Integer> uiStatusCodes;

    protected TaxiPageStateManager() {
        // Reloads the tag and timestamps kept by the last process; non_record_page and -1 mean
        // nothing was stored.
        prefs = APP_CONTEXT.getSharedPreferences("taxi_preference", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        currentPageTag = prefs.getString("current_page", "non_record_page");
        pausedTime = prefs.getLong("page_pause_time", -1);
        saveTime = prefs.getLong("save_time", -1);
        pageStates = new HashMap<>();
        uiStatusCodes = new HashMap<>();
        uiStatusCodes.put("call_taxi",1);
        uiStatusCodes.put("verify_taxi",2);
        uiStatusCodes.put("waiting_taxi",4);
        uiStatusCodes.put("geton_taxi",16);
        uiStatusCodes.put("reception_taxi",32);
    }

    public static TaxiPageStateManager getInstance() {
        return instance;
    }

    /**
     * 当Page状态变化（切换到后台时），记录页面状态
     *
     * @param page NeedRecordPage对象，用于获取状态
     */
    public void savePage(final RecordablePage<?> page) {
        // The save time is committed synchronously before the JSON is built, so isSaveRecent in a
        // later process sees it even if the background write does not finish.
        updateSaveTime();
        // The holders' toJson runs on the calling thread; only stringifying and writing run on
        // saveExecutor.
        final JSONObject stateJson = new JSONObject();
        try {
            // 存全局的
            putGlobalState(stateJson);

            // 页面的状态
            restorePage(page);
            putPageStates(stateJson);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still handed to the write.
            e.printStackTrace();
        }
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeStateFile(stateJson);
            }
        });
    }

    /**
     * 恢复页面状态
     *
     * @param page NeedRecordPage对象，用于保存状态
     */
    protected void restorePage(RecordablePage page) {
        // Creates a missing holder from null data: waiting_taxi then starts with
        // startCountDownTime 0, and tags that yield no holder (verify_taxi, non_record_page)
        // return without touching the page.
        PageState<?> holder = pageStates.get(currentPageTag);
        if (holder == null) {
            holder = PageStateFactory.createState(currentPageTag, null);
            if (holder == null){
                return;
            }
            pageStates.put(currentPageTag, holder);
        }
        // The page gets the holder stored in the map, so whatever it sets on it is what
        // putPageStates serializes.
        page.restoreState(holder);
    }

    /**
     * 获取当前页面的state
     * @return 当前页面的状态holder
     */
    public PageState<?> getCurrentState() {
        // Null until a holder for the current tag has been loaded or created.
        return pageStates.get(currentPageTag);
    }

    private void updateSaveTime() {
        saveTime = System.currentTimeMillis();
        prefsEditor.putLong("save_time", saveTime);
        prefsEditor.commit();
    }


    public boolean isRestoreNeeded() {
        return this.restoreNeeded;
    }

    public void clearRestoreNeeded() {
        restoreNeeded = false;
    }

    public void setNeedRecover(boolean globleStateNeedRecover) {
        DebugLog.logDebug("test", "setGlobleStateNeedRecover: " + globleStateNeedRecover);
        this.needRecover = globleStateNeedRecover;
    }

    /**
     * 保存状态json到文件
     *
     * @param out 包含状态的json数据
     */
    private void writeStateFile(JSONObject out) {
        // The string is read back by TaxiUtils.loadState in tryLoadSavedState.
        TaxiUtils.saveState(out.toString());
    }

    /**
     * 尝试读取app存储的客户端状态
     *
     * @return 是否成功加载状态
     */
    private boolean tryLoadSavedState() {
        // True only if the file parsed and a holder for currentPageTag now exists; a file with no
        // entry for that tag still loads globalState and the other pages but returns false.
        boolean result = false;
        // Nothing is read unless needRecover is set, and saveGlobalState clears it on every save.
        if (needRecover) {
            if (!FileUtils.fileExists(TaxiFileStore.getInstance().getStateFilePath())) {
                LogUtil.warn("no record state file found.");
            } else {
                String stateJsonString = TaxiUtils.loadState();
                if (TextUtils.isEmpty(stateJsonString)){
                    LogUtil.warn("recore state file is empty.");
                } else {
                    try {
                        JSONObject stateJson = new JSONObject(stateJsonString);
                        restoreFromJson(stateJson);

                        if (getCurrentState() != null){
                            result = true;
                        }
                    } catch (JSONException e) {
                        LogUtil.warn("recore state file convert to json error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    private void restoreFromJson(JSONObject src) {
        restoreGlobalState(src);
        // A missing page_states array leaves pageStates as is; loaded entries merge into the map
        // and replace holders with the same tag.
        JSONArray pageArray = src.optJSONArray("page_states");
        if (pageArray != null) {
            for (int i = 0, len = pageArray.length(); i < len; i++) {
                JSONObject pageStateJson = pageArray.optJSONObject(i);
                restorePageState(pageStateJson);
            }
        }
    }

    /**
     * 从state文件的数据里恢复globalstate
     *
     * @param src 文件的全部数据
     */
    private void restoreGlobalState(JSONObject src) {
        // If globle is absent, fromJson gets null and userInfo stays null.
        JSONObject globleJson = src.optJSONObject("globle");
        globalState = new GlobalPageState().fromJson(globleJson);

    }

    /**
     * 恢复页面状态信息
     *
     * @param json 页面保存时的json数据
     */
    private void restorePageState(JSONObject json) {
        if (json == null) {
            return;
        }
        // Entries without a tag, or whose tag the factory cannot build, are skipped silently.
        String pageTag = json.optString("page_tag", "");
        if (TextUtils.isEmpty(pageTag)) {
            return;
        }
        JSONObject stateJson = json.optJSONObject("page_json");
        // page_json may be absent, in which case the holder parses null.
        PageState<?> stateRecover = PageStateFactory.createState(pageTag, stateJson);
        if (stateRecover != null) {
            pageStates.put(pageTag, stateRecover);
        }
    }

    /**
     * 保存页面状态信息
     *
     * @param out 保存状态的json
     */
    private void putPageStates(JSONObject out) throws JSONException {
        // Each element is a {page_tag, page_json} object, the shape restoreFromJson reads back.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, PageState<?>> entry : pageStates.entrySet()) {
            JSONObject json = new JSONObject();
            json.put("page_tag", entry.getKey());
            json.put("page_json", entry.getValue().toJson());
            array.put(json);
        }
        out.put("page_states", array);
    }

    /**
     * 保存全局状态holder
     *
     * @param out 保存状态的json
     */
    private void putGlobalState(JSONObject out) throws JSONException {
        // Created on first save; saveGlobalState must run before toJson so that userInfo holds the
        // current TaxiUserInfo.
        if (globalState == null) {
            globalState = new GlobalPageState();
        }
        globalState.saveGlobalState();
        out.put("globle", globalState.toJson());
    }

    /**
     * 更新切到后台时间
     */
    private void updatePausedTime() {
        pausedTime = System.currentTimeMillis();
        // Committed synchronously so that isWithinRestoreWindow in a new process measures from
        // this pause.
        prefsEditor.putLong("page_pause_time", pausedTime);
        prefsEditor.commit();
    }

    /**
     * 更新当前的页面
     *
     * @param tag 页面标识tag
     */
    private void updateCurrentPageTag(String tag) {
        // Only factory-registered tags are kept; anything else is stored as non_record_page, which
        // shouldRestorePage rejects.
        if (PageStateFactory.hasStateClass(tag)) {
            currentPageTag = tag;
        } else {
            currentPageTag = "non_record_page";
        }
        DebugLog.logDebug("test", "updateCurrentPageTag: " + currentPageTag);
        // Persisted so the next process's constructor starts from this tag.
        prefsEditor.putString("current_page", currentPageTag);
        prefsEditor.commit();
    }

    /**
     * 页面切换时，非打车主页则先尝试恢复，未恢复时更新当前页面标记
     *
     * @param toPage 返回到的Page
     */
    public void onPageChanged(TaxiBasePage toPage) {
        // The main TaxiPage, matched by class name, leaves the tag alone; any other page
        // overwrites it with its class name unless restoreForPage returns true.
        if (TaxiPage.class.getName().equals(toPage.getClass().getName())) {

        } else if (!restoreForPage(toPage)) {
            updateCurrentPageTag(toPage.getClass().getName());
        }
    }

    /**
     * 切换到后台或者关闭时，保存Page的状态
     *
     * @param page 需要保存的页面
     */
    public void onPagePause(TaxiBasePage page) {
        // The pause time is recorded for every page, so the restore window counts from the last
        // pause of any page.
        updatePausedTime();
        // Saving also needs the page to implement RecordablePage; a registered page that does not
        // only logs a warning.
        if (PageStateFactory.hasStateClass(page.getClass().getName())) {
            if (!(page instanceof RecordablePage)) {
                LogUtil.warn(
                        "!(page instanceof NeedRecordPage) : " + page.getClass().getName());
            } else {
                savePage((RecordablePage<?>) page);
            }
        }
    }

    /**
     * 判定是否应该恢复现场
     */
    private boolean shouldRestorePage() {
        // Requires a registered current tag and an elapsed pause inside the restore window.
        return PageStateFactory.hasStateClass(currentPageTag)
                && isWithinRestoreWindow();
    }

    /**
     * 尝试进行UI状态恢复
     */
    public void restoreUiStatusIfNeeded(){
        DebugLog.logDebug("test", "restoreTaxiPageUIStatusIfNeeded: " + currentPageTag);
        // Handles only tags with a status code; of those, shouldRestorePage lets through only
        // waiting_taxi, geton_taxi and verify_taxi, which are also factory tags.
        if (uiStatusCodes.containsKey(currentPageTag)){
            // 当前Page标识
            String curPage = prefs.getString("current_page", "non_record_page");
            DebugLog.logDebug("test", "curPage: " + curPage);

            if (!shouldRestorePage()) {// page恢复要先判断是否在恢复时间范围内
                DebugLog.logDebug("test", "needRestoreState: false");
            } else {

                // 从文件中恢复pageState
                if (tryLoadSavedState()) {
                    // 数据需要进行恢复
                    globalState.restoreGlobalState();
                }
                // Set whenever the window check passes, whether or not the file loaded.
                restoreNeeded = true;
            }
        }
    }

    /**
     * 尝试进行进程的Page恢复
     *
     * @param toPage 恢复的页面
     */
    public boolean restoreForPage(TaxiBasePage toPage) {
        boolean result = false;
        // Runs only for factory tags that have no status code; with the registrations shown every
        // factory tag has one, so status pages go through restoreUiStatusIfNeeded instead.
        if (shouldRestorePage() && !uiStatusCodes.containsKey(currentPageTag)) {
            // 与前条件：当前Page有效 代表有需要恢复的业务场景
            if (tryLoadSavedState()) {
                // success,数据需要进行恢复
                globalState.restoreGlobalState();
            }
            pageRestored = true;
            // Returns true either way; when the target page is not the saved tag, the in-memory
            // tag drops to non_record_page, which is not committed to prefs.
            if (currentPageTag.equals(toPage.getClass().getName())) {
                result = true;
            } else {
                currentPageTag = "non_record_page";
                result = true;
            }
        }
        return result;
    }

    public boolean isPageRestored() {
        return pageRestored;
    }

    public void clearPageRestored() {
        pageRestored = false;
    }

    /**
     * 获取恢复的页面状态
     *
     * @param tag 页面tag
     * @return 对应页面的状态holder
     */
    public <T> T getPageState(String tag) {
        // Unchecked cast: the caller's T must match the holder class stored under the tag, or a
        // ClassCastException surfaces at the caller's assignment.
        return (T) pageStates.get(tag);
    }



    /**
     * 获取恢复的页面状态
     *
     * @return 对应页面的状态holder
     */
    public <T> T getPageStateByStatus(int uiStatus) {
        // An unknown status gives a null tag, and so a null result.
        String pageTag = getPageTagByStatus(uiStatus);
        return (T) pageStates.get(pageTag);
    }

    /**
     * 离开页面的时长在限定区间内，才会进行恢复
     *
     * @return true需要恢复，否则false
     */
    private boolean isWithinRestoreWindow() {
        long leaveTaxiPageTime = System.currentTimeMillis() - getPausedTime();
        DebugLog.logDebug("test", "leaveTaxiPageTime: " + leaveTaxiPageTime);
        // The elapsed time must lie strictly between POLL_INTERVAL_MS and RESERVE_WINDOW_MS, so a
        // very short pause also returns false.
        return leaveTaxiPageTime > POLL_INTERVAL_MS
                && leaveTaxiPageTime < RESERVE_WINDOW_MS;
    }

    /**
     * 获取上次切后台的时间戳
     *
     * @return 毫秒数的时间戳
     */
    private long getPausedTime() {
        return pausedTime;
    }

    /**
     * 用户登录后回调，存储的需要的用户相关信息
     */
    public void onUserInfoCreated() {
        DebugLog.logDebug("test", "notifyUserInfoCreate");
        if (isSaveRecent()) {
            // needRecover is only set here; saveGlobalState is what clears it.
            needRecover = true;
        }
    }

    /**
     * 上次保存记录是否在保留时间内
     *
     * @return true-保留时间内，否则false
     */
    private boolean isSaveRecent() {
        return System.currentTimeMillis() - saveTime < RESERVE_WINDOW_MS;
    }

    /**
     * 根据订单状态设置常记录的页面
     *
     * @param uiStatus 订单状态码
     */
    public void setCurrentPageByStatus(int uiStatus) {
        // Example: 16 maps to geton_taxi, which is registered and kept; 1 maps to call_taxi, which
        // is not registered, so the tag becomes non_record_page; 8 matches nothing and changes
        // nothing.
        if (uiStatusCodes.containsValue(uiStatus)) {
            // 根据业务状态码设置对应的页面
            String pageTag = getPageTagByStatus(uiStatus);
            updateCurrentPageTag(pageTag);
        }
    }

    private String getPageTagByStatus(int uiStatus) {
        for (Map.Entry<String, Integer> entry : uiStatusCodes.entrySet()) {
            // The Integer is unboxed against the int argument, so values are compared; the
            // distinct codes make the first match the only one.
            if(entry.getValue() == uiStatus){
                return entry.getKey();
            }
        }

        return null;
    }
}
