/*
 * Keeps two small histories, start nodes and end nodes, as numbered string slots in two private
 * SharedPreferences files, each with a counter of filled slots. A push fills slots 1 to 5 in
 * order. Once the counter reaches 5, each further push keeps five entries by dropping the oldest.
 * Reads return the entries newest first, and the full-history push relies on that order to shift
 * entries. Clearing empties a whole file, so the counter falls back to 0 and the next push starts
 * again at slot 1.
 */
package com.baidu.taxicomponent.taximain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class NodeHistoryStore {

    /**
     * Does nothing for a null activity. The counter runs from 0 to 5. Below 5 it is incremented
     * and the string is stored in that slot, so pushes of A, B, C give slots 1=A, 2=B, 3=C and
     * counter 3.
     */
    public static void pushStartNode(Activity activity, String startNodeStr) {
        if (activity == null) {
            return;
        }
        SharedPreferences settings = activity.getSharedPreferences("start_node_history",
                Context.MODE_PRIVATE);
        int currentIndex = settings.getInt("start_node_index", 0);
        if (currentIndex == 5) {
            // History is full: newest goes to slot 5, the previous entries shift down one slot
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("start_node5", startNodeStr);
            // The editor's writes are not visible before commit, so this list still holds the old
            // slots, newest first. With slots 1..5 = A..E it is [E, D, C, B, A].
            ArrayList<String> startNodeList = getStartNodes(activity);
            // Copies list[0..3] into slots 4..1. With new entry F the slots become 1=B, 2=C, 3=D,
            // 4=E, 5=F, so A is dropped while the counter stays 5.
            for (int i = 0; i <= 3; ++i) {
                editor.putString("start_node" + (4 - i), startNodeList.get(i));
            }
            editor.commit();
        } else {
            currentIndex++;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("start_node_index", currentIndex);
            editor.putString("start_node" + currentIndex, startNodeStr);
            editor.commit();
        }
    }

    /**
     * Same slot scheme as pushStartNode, on the end-node file and keys.
     */
    public static void pushEndNode(Activity activity, String endNodeStr) {
        if (activity == null) {
            return;
        }
        SharedPreferences settings = activity.getSharedPreferences("end_node_history",
                Context.MODE_PRIVATE);
        int currentIndex = settings.getInt("end_node_index", 0);
        if (currentIndex == 5) {
            // History is full: newest goes to slot 5, the previous entries shift down one slot
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("end_node5", endNodeStr);
            ArrayList<String> endNodeList = getEndNodes(activity);
            for (int i = 0; i <= 3; ++i) {
                editor.putString("end_node" + (4 - i), endNodeList.get(i));
            }
            editor.commit();
        } else {
            currentIndex++;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("end_node_index", currentIndex);
            editor.putString("end_node" + currentIndex, endNodeStr);
            editor.commit();
        }
    }

    /**
     * Returns null rather than an empty list when the counter is 0, which includes the state after
     * clearStartNodes. Inserting each slot at index 0 reverses the order, so slots 1=A, 2=B, 3=C
     * give [C, B, A]. Slots holding no string are skipped.
     */
    public static ArrayList<String> getStartNodes(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("start_node_history",
                Context.MODE_PRIVATE);
        int currentIndex = settings.getInt("start_node_index", 0);
        if (currentIndex == 0) {
            return null;
        }
        ArrayList<String> startNodeList = new ArrayList<String>();
        for (int i = 1; i <= currentIndex; ++i) {
            String node = settings.getString("start_node" + i, null);
            if (node != null) {
                startNodeList.add(0, node);
            }
        }
        return startNodeList;
    }

    /**
     * Mirror of getStartNodes for end nodes, with the same null-when-empty and newest-first rules.
     */
    public static ArrayList<String> getEndNodes(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("end_node_history",
                Context.MODE_PRIVATE);
        int currentIndex = settings.getInt("end_node_index", 0);
        if (currentIndex == 0) {
            return null;
        }
        ArrayList<String> endNodeList = new ArrayList<String>();
        for (int i = 1; i <= currentIndex; ++i) {
            String node = settings.getString("end_node" + i, null);
            if (node != null) {
                endNodeList.add(0, node);
            }
        }
        return endNodeList;
    }

    /**
     * A null list counts as not containing the node. Otherwise the scan stops at the first element
     * equal to node under String.equals.
     */
    public static boolean containsNode(String node, ArrayList<String> nodeList) {
        boolean result = false;
        if (nodeList == null) {
            return result;
        }
        for (int i = 0; i < nodeList.size(); ++i) {
            if (node.equals(nodeList.get(i))) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Removing every key also removes the counter, so getStartNodes then returns null and the next
     * push writes slot 1.
     */
    public static void clearStartNodes(Activity context) {
        SharedPreferences settings = context.getSharedPreferences("start_node_history",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
    
    /**
     * Same reset for the end-node history.
     */
    public static void clearEndNodes(Activity context) {
        SharedPreferences settings = context.getSharedPreferences("end_node_history",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
}
