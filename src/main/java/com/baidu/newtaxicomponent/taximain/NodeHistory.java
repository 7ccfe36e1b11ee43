/*
 * Keeps two short histories, one of start points and one of end points, each in its own private
 * SharedPreferences file. A counter key holds how many slots, 1 to 5, are filled, and numbered
 * keys hold the entries, with the highest number the newest. The save methods append until all
 * five slots are filled, then shift every entry down one slot, reading the current list through
 * the matching get method. The get methods return entries newest first, or null when the counter
 * is 0; containsNode accepts that null.
 */
package com.baidu.newtaxicomponent.taximain;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * 起点/终点历史记录的本地存储
 */
public class NodeHistory {
    /**
     * 保存最新的起点至本地
     */
    public static void saveStartNode(Activity activity, String keyword) {
        // A null activity makes the save a no-op, and no preference is touched.
        if (activity == null) {
            return;
        }
        SharedPreferences setting =
                activity.getSharedPreferences("start_node_history", 0);
        int startNodeIndex =
                setting.getInt("start_node_index", 0);
        // With all five slots filled, the oldest entry drops out. getStartNodes reads only
        // committed values, so it returns the history as it was before this save, newest first.
        // Example: slots 1..5 hold A,B,C,D,E and F is saved. The list is E,D,C,B, the loop writes
        // slot4=E, slot3=D, slot2=C, slot1=B, and slot5=F, which gives B,C,D,E,F after the commit.
        if (startNodeIndex == 5) {
            SharedPreferences.Editor editor = setting.edit();
            editor.putString("start_node5", keyword);
            ArrayList<String> startNodeList = getStartNodes(activity);
            for (int i = 0; i <= 3; i++) {
                editor.putString("start_node" + (4 - i), startNodeList.get(i));
            }
            editor.commit();
        } else {
            // Below five slots, the counter goes up by one and the keyword fills the new slot, so
            // the first save into an empty or cleared file lands in slot 1.
            startNodeIndex++;
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("start_node_index", startNodeIndex);
            editor.putString("start_node" + startNodeIndex, keyword);
            editor.commit();
        }
    }
    /**
     * 保存最新的终点至本地
     */
    public static void saveEndNode(Activity activity, String keyword) {
        if (activity == null) {
            return;
        }
        SharedPreferences setting =
                activity.getSharedPreferences("end_node_history", 0);
        int endNodeIndex =
                setting.getInt("end_node_index", 0);
        // Same rotation as saveStartNode, on the end-point file: old slots 2..5 move to 1..4 and
        // the keyword takes slot 5.
        if (endNodeIndex == 5) {
            SharedPreferences.Editor editor = setting.edit();
            editor.putString("end_node5", keyword);
            ArrayList<String> endNodeList = getEndNodes(activity);
            for (int i = 0; i <= 3; i++) {
                editor.putString("end_node" + (4 - i), endNodeList.get(i));
            }
            editor.commit();
        } else {
            endNodeIndex++;
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("end_node_index", endNodeIndex);
            editor.putString("end_node" + endNodeIndex, keyword);
            editor.commit();
        }
    }
    
    /**
     * 从本地获取起点历史
     */
    public static ArrayList<String> getStartNodes(Activity activity) {
        SharedPreferences setting =
                activity.getSharedPreferences(
                        "start_node_history", 0);
        int startNodeIndex =
                setting.getInt("start_node_index", 0);
        ArrayList<String> startNodeList = null;
        // A counter of 0 means nothing has been saved since the file was created or cleared, and
        // the caller gets null rather than an empty list.
        if (startNodeIndex == 0) {
            return startNodeList;
        } else {
            startNodeList = new ArrayList<String>();
        }
        // Slots are read from 1 upward and each is inserted at the front, so the result runs
        // newest to oldest. A slot missing from the file is skipped, which can make the list
        // shorter than the counter.
        for (int i = 1; i <= startNodeIndex; i++) {
            String tempStartNode = null;
            tempStartNode =
                    setting.getString(
                            "start_node" + i, null);
            if (tempStartNode != null) {
                startNodeList.add(0, tempStartNode);
            }
        }

        return startNodeList;
    }
    
    /**
     * 从本地获取终点历史
     */
    public static ArrayList<String> getEndNodes(Activity activity) {
        SharedPreferences setting =
                activity.getSharedPreferences(
                        "end_node_history", 0);
        int endNodeIndex =
                setting.getInt("end_node_index", 0);
        ArrayList<String> endNodeList = null;
        if (endNodeIndex == 0) {
            return endNodeList;
        } else {
            endNodeList = new ArrayList<String>();
        }
        for (int i = 1; i <= endNodeIndex; i++) {
            String tempEndNode = null;
            tempEndNode =
                    setting.getString(
                            "end_node" + i, null);
            if (tempEndNode != null) {
                endNodeList.add(0, tempEndNode);
            }
        }

        return endNodeList;
    }
    /**
     * 判断给定的字符串在list中是否存在
     */
    public static boolean containsNode(String key, ArrayList<String> list) {
        boolean isContains = false;
        // A null list, as returned for an empty history, counts as not containing the key.
        if (list == null) {
            return isContains;
        }
        for (int i = 0; i < list.size(); i++) {
            // Because the test is key.equals(...), key must be non-null whenever the list has
            // elements. The scan stops at the first match.
            if (key.equals(list.get(i))) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }
    
    /**
     * 清空所有本地起点纪录
     */
    public static void clearStartNodes(Activity activity) {
        SharedPreferences setting =
                activity.getSharedPreferences(
                        "start_node_history", 0);
        SharedPreferences.Editor editor = setting.edit();
        // clear also removes the counter, so the next save starts again at slot 1.
        editor.clear();
        editor.commit();
    }
    
    /**
     * 清空所有本地终点纪录
     */
    public static void clearEndNodes(Activity activity) {
        SharedPreferences setting =
                activity.getSharedPreferences(
                        "end_node_history", 0);
        SharedPreferences.Editor editor = setting.edit();
        editor.clear();
        editor.commit();
    }
}
