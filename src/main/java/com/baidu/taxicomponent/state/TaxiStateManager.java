/*
 * Keeps taxi page state across leaving and re-entering the flow. When a page is left, it snapshots
 * the global user info and every page holder to JSON, and a single background thread writes that
 * JSON to a file. On re-entry it reads the file back if the absence falls inside a time window.
 * The current tag, the pause time and the save time are mirrored into SharedPreferences so they
 * outlive the process. onUserInfoCreate arms recovery, restoreUiStatusIfNeeded or
 * resetPageIfChanged performs it, and every save disarms it through GlobalState.captureUserInfo.
 */
package com.baidu.taxicomponent.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.taxicomponent.TaxiBasePage;
import com.baidu.taxicomponent.TaxiManager;
import com.baidu.taxicomponent.util.TaxiLog;
import com.baidu.taxicomponent.state.model.GlobalState;
import com.baidu.taxicomponent.state.util.FileUtils;
import com.baidu.taxicomponent.state.util.LogUtils;
import com.baidu.taxicomponent.state.util.TaxiHelper;
import com.baidu.taxicomponent.taximain.TaxiPage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiStateManager implements TaxiManager {
    /**
     * A single thread runs file writes one at a time in submission order, so an older snapshot
     * cannot land after a newer one.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Built eagerly, so the constructor reads preferences through APP_CONTEXT as soon as the class
     * is first used.
     */
    protected static TaxiStateManager instance = new TaxiStateManager();

    private GlobalState globalState;

    private long saveTime = -1; // 记录最近一次保存state的时间

    private long pagePauseTime = -1; // 记录页面执行pause方法的时间点
    private boolean stateNeedRecover = false;  // 标记state是否需要恢复

    private boolean uiRestored = false;  // 记录ui状态是否已经恢复

    /**
     * Set by resetPageIfChanged when it attempted a restore; only clearPageSwitched resets it.
     */
    private boolean pageSwitched = false;

    /**
     * Keyed by page tag. attachPageHolder fills it during a save and recoverPageState fills it
     * during a restore.
     */
    private Map<String, PageState<?>> pageStates;  // 保存各个页面的state

    /**
     * Each status is a distinct bit value (1, 2, 4, 16, 32), and findUiStatusTag maps a value back
     * to its tag. Tags in this map are restored by restoreUiStatusIfNeeded and all other tags by
     * resetPageIfChanged.
     */
    private Map<String, Integer> uiStatusMap;  // 保留需要恢复的ui的状态,如计时中，未上车等

    private SharedPreferences prefs;

    private SharedPreferences.Editor prefsEditor;

    private String currentPageTag;

    protected TaxiStateManager() {
        prefs = APP_CONTEXT.getSharedPreferences("taxi_preference", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Picks up the last persisted tag and times; -1 means the value was never recorded.
        currentPageTag = prefs.getString("current_page", "non_record_page");
        pagePauseTime = prefs.getLong("page_pause_time", -1);
        saveTime = prefs.getLong("save_time", -1);
        pageStates = new HashMap<String, PageState<?>>();
        uiStatusMap = new HashMap<String, Integer>();
        uiStatusMap.put("call_taxi", 1);
        uiStatusMap.put("verify_taxi", 2);
        uiStatusMap.put("waiting_taxi", 4);
        uiStatusMap.put("geton_taxi", 16);
        uiStatusMap.put("reception_taxi", 32);
    }

    public static TaxiStateManager getInstance() {
        return instance;
    }

    /**
     * The order of steps matters. The save time is committed first, then the global state is
     * packed, and the page's holder is attached or created before all holders are packed, so a
     * newly created holder is part of this snapshot. The JSON is built on the caller's thread and
     * only the file write is deferred. A JSONException stops packing, but the write is still
     * queued with whatever was packed.
     */
    public void savePageState(final PageStateListener<?> page) {
        recordSaveTime();
        final JSONObject stateJson = new JSONObject();
        try {
            packGlobalState(stateJson);
            attachPageHolder(page);
            packPageStates(stateJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveStateToFile(stateJson);
            }
        });

    }

    /**
     * Reuses the holder for currentPageTag or creates an empty one from null JSON. If the factory
     * returns null, setPageState is not called at all.
     */
    protected void attachPageHolder(PageStateListener page) {
        PageState<?> holder = pageStates.get(currentPageTag);
        if (holder == null) {
            holder = PageStateFactory.createState(currentPageTag, null);
            if (holder == null) {
                return;
            }
            pageStates.put(currentPageTag, holder);
        }
        page.setPageState(holder);
    }

    public PageState<?> getCurrentHolder() {
        return pageStates.get(currentPageTag);
    }


    private void recordSaveTime() {
        saveTime = System.currentTimeMillis();
        prefsEditor.putLong("save_time", saveTime);
        // commit() writes synchronously, so the save time is persisted before the snapshot is
        // queued.
        prefsEditor.commit();
    }

    public boolean isUiRestored() {
        return uiRestored;
    }

    public void clearUiRestored() {
        uiRestored = false;
    }

    /**
     * GlobalState.captureUserInfo calls this with false during every save, so any save cancels a
     * pending recovery.
     */
    public void setStateNeedRecover(boolean globleStateNeedRecover) {
        TaxiLog.warning("test", "setGlobleStateNeedRecover: " + globleStateNeedRecover);
        this.stateNeedRecover = globleStateNeedRecover;
    }

    private void saveStateToFile(JSONObject stateJson) {
        TaxiHelper.writeStateFile(stateJson.toString());
    }

    /**
     * Reads the file only when recovery is armed. It returns true only if the file parses and a
     * holder exists for currentPageTag afterwards. A missing, empty or unparsable file leaves the
     * in-memory states untouched and returns false.
     */
    private boolean tryRecoverState() {
        boolean restoreResult = false;
        if (stateNeedRecover) {
            if (!FileUtils.exists(stateFilePath())) {
                LogUtils.warn("no record state file found.");
            } else {
                String stateJsonString = TaxiHelper.readStateFile();
                if (TextUtils.isEmpty(stateJsonString)) {
                    LogUtils.warn("recore state file is empty.");
                } else {
                    try {
                        JSONObject stateJson = new JSONObject(stateJsonString);
                        recoverStates(stateJson);
                        if (getCurrentHolder() != null) {
                            restoreResult = true;
                        }
                    } catch (JSONException e) {
                        LogUtils.warn("recore state file convert to json error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        return restoreResult;
    }

    /**
     * This must match the path in TaxiHelper, which reads and writes the same file.
     */
    private static String stateFilePath() {
        return new File(APP_CONTEXT.getFilesDir(), "taxi_state").getAbsolutePath();
    }

    /**
     * Restores the global state first, then each "page_states" entry. Non-object entries come back
     * null and are skipped, and a recovered holder replaces any holder with the same tag.
     */
    private void recoverStates(JSONObject stateJson) {
        recoverGlobalState(stateJson);
        JSONArray pageArray = stateJson.optJSONArray("page_states");
        if (pageArray != null) {
            int pageArraySize = pageArray.length();
            for (int i = 0; i < pageArraySize; i++) {
                JSONObject pageStateJson = pageArray.optJSONObject(i);
                recoverPageState(pageStateJson);
            }
        }
    }

    private void recoverGlobalState(JSONObject stateJson) {
        JSONObject globleJson = stateJson.optJSONObject("globle");
        // Always replaces globalState. If the "globle" object is missing, fromJson leaves the new
        // instance's user info unset.
        globalState = new GlobalState().fromJson(globleJson);
    }

    private void recoverPageState(JSONObject pageStateJson) {
        if (pageStateJson != null) {
            String pageTag = pageStateJson.optString("page_tag", "");
            if (!TextUtils.isEmpty(pageTag)) {
                JSONObject stateJson = pageStateJson.optJSONObject("page_json");
                PageState<?> stateRecover = PageStateFactory.createState(pageTag, stateJson);
                if (stateRecover != null) {
                    pageStates.put(pageTag, stateRecover);
                }
            }
        }
    }

    /**
     * Writes each entry as {"page_tag": tag, "page_json": state}, the shape recoverPageState reads
     * back.
     */
    private void packPageStates(JSONObject stateJson) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, PageState<?>> entry : pageStates.entrySet()) {
            JSONObject pageJson = new JSONObject();
            pageJson.put("page_tag", entry.getKey());
            pageJson.put("page_json", entry.getValue().toJson());
            jsonArray.put(pageJson);
        }
        stateJson.put("page_states", jsonArray);
    }

    /**
     * A GlobalState is created on the first save. captureUserInfo also clears stateNeedRecover as
     * a side effect.
     */
    private void packGlobalState(JSONObject stateJson) throws JSONException {
        if (globalState == null) {
            globalState = new GlobalState();
        }
        globalState.captureUserInfo();
        stateJson.put("globle", globalState.toJson());
    }


    /**
     * 标示当前在打车页面的时间点
     */
    private void recordPagePauseTime() {
        pagePauseTime = System.currentTimeMillis();
        prefsEditor.putLong("page_pause_time", pagePauseTime);
        prefsEditor.commit();
    }

    /**
     * A tag that is not registered becomes "non_record_page", so needRestorePage stays false for
     * it. The tag is committed so it survives a restart.
     */
    private void updateCurrentPageTag(String pageTag) {
        if (PageStateFactory.isRecordable(pageTag)) {
            currentPageTag = pageTag;
        } else {
            currentPageTag = "non_record_page";
        }
        TaxiLog.warning("test", "updateCurrentPageTag: " + currentPageTag);
        prefsEditor.putString("current_page", currentPageTag);
        prefsEditor.commit();
    }

    /**
     * Entering TaxiPage itself never changes the tag. For any other page, if resetPageIfChanged
     * attempted a restore, the tag it set is kept; otherwise the page's class name becomes the
     * current tag.
     */
    public void onPageEnter(TaxiBasePage page) {
        if (!TaxiPage.class.getName().equals(page.getClass().getName())) {
            if (!resetPageIfChanged(page)) {
                updateCurrentPageTag(page.getClass().getName());
            }
        }
    }

    /**
     * The pause time is recorded for every page. State is saved only when the class name is a
     * registered tag and the page implements PageStateListener.
     */
    public void onPageLeave(TaxiBasePage page) {
        recordPagePauseTime();
        if (PageStateFactory.isRecordable(page.getClass().getName())) {
            if (!(page instanceof PageStateListener)) {
                LogUtils.warn("!(page instanceof NeedRecordPage) : " + page.getClass().getName());
            } else {
                PageStateListener needRecordPage = (PageStateListener) page;
                savePageState(needRecordPage);
            }
        }
    }

    private boolean needRestorePage() {
        return PageStateFactory.isRecordable(currentPageTag) && isLeaveWithinWindow();
    }

    /**
     * Acts only when the current tag is a ui status. uiRestored becomes true whenever a restore is
     * attempted, even if tryRecoverState returned false; curPage is only logged.
     */
    public void restoreUiStatusIfNeeded() {
        TaxiLog.warning("test", "restoreTaxiPageUIStatusIfNeeded: " + currentPageTag);
        if (uiStatusMap.containsKey(currentPageTag)) {
            String curPage = prefs.getString("current_page", "non_record_page");
            TaxiLog.warning("test", "curPage: " + curPage);
            if (!needRestorePage()) {
                TaxiLog.warning("test", "needRestoreState: false");
            } else {
                boolean restored = tryRecoverState();
                if (restored) {
                    globalState.restoreUserInfo();
                }
                uiRestored = true;
            }
        }
    }

    /**
     * Covers registered tags that are not ui statuses. It returns true whenever a restore was
     * attempted. If the entering page's class name differs from the saved tag, only the in-memory
     * tag is reset to "non_record_page"; preferences keep the old value.
     */
    public boolean resetPageIfChanged(TaxiBasePage page) {
        boolean changed = false;
        if (needRestorePage() && !uiStatusMap.containsKey(currentPageTag)) {
            boolean restored = tryRecoverState();
            if (restored) {
                globalState.restoreUserInfo();
            }
            pageSwitched = true;
            if (currentPageTag.equals(page.getClass().getName())) {
                changed = true;
            } else {
                currentPageTag = "non_record_page";
                changed = true;
            }
        }
        return changed;
    }

    public boolean isPageSwitched() {
        return pageSwitched;
    }

    public void clearPageSwitched() {
        pageSwitched = false;
    }

    /**
     * The cast is unchecked: the caller chooses T, and a mismatch fails with ClassCastException
     * where the result is used. An unknown tag yields null.
     */
    public <T> T getPageState(String pageTag) {
        return (T) pageStates.get(pageTag);
    }

    /**
     * An unknown status gives a null tag, and HashMap.get(null) then returns null.
     */
    public <T> T getPageStateByUiStatus(int uiStatus) {
        String pageTag = findUiStatusTag(uiStatus);
        return (T) pageStates.get(pageTag);
    }


    /**
     * 上次离开打车页面的时间距离当前进入打车页面在限定区间内会返回true
     *
     * @return 上次离开打车页面的时间距离当前进入打车页面在限定区间内会返回true
     */
    private boolean isLeaveWithinWindow() {
        // Example: paused at 10,000 ms and now 70,000 ms gives 60,000 ms. The result is true only
        // if that value lies strictly between UPDATE_INTERVAL and TIMEOUT_DURATION.
        long leaveTaxiPageTime = System.currentTimeMillis() - getPagePauseTime();
        TaxiLog.warning("test", "leaveTaxiPageTime: " + leaveTaxiPageTime);
        return leaveTaxiPageTime > UPDATE_INTERVAL && leaveTaxiPageTime < TIMEOUT_DURATION;
    }

    private long getPagePauseTime() {
        return pagePauseTime;
    }

    public void onUserInfoCreate() {
        TaxiLog.warning("test", "notifyUserInfoCreate");
        // Arms recovery only when the last save was less than TIMEOUT_DURATION ago; otherwise the
        // flag is left as it was.
        if (isSaveTimeRecent()) {
            stateNeedRecover = true;
        }
    }

    private boolean isSaveTimeRecent() {
        return System.currentTimeMillis() - saveTime < TIMEOUT_DURATION;
    }

    public void updateUiStatus(int uiStatus) {
        // Values missing from the map are ignored; for example, updateUiStatus(8) changes nothing
        // because 8 is not a registered status.
        if (uiStatusMap.containsValue(uiStatus)) {
            String pageTag = findUiStatusTag(uiStatus);
            updateCurrentPageTag(pageTag);
        }
    }

    private String findUiStatusTag(int uiStatus) {
        for (Map.Entry<String, Integer> entry : uiStatusMap.entrySet()) {
            // The Integer is unboxed for ==, so this compares numbers, not references. Values are
            // distinct, so at most one key matches.
            if (entry.getValue() == uiStatus) {
                return entry.getKey();
            }
        }
        return null;
    }
}
