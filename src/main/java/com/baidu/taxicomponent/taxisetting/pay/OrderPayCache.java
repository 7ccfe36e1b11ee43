/*
 * Keeps one shared in-memory list of order id and amount pairs. The pay page adds a pair after
 * each successful payment, and getMoney looks an amount up by order id.
 */
package com.baidu.taxicomponent.taxisetting.pay;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderPayCache {
	private ArrayList<HashMap<String, String>> records ;
	public static String orderIdKey = "key_order_id";
	public static String moneyKey = "key_monkey";
	private static OrderPayCache instance;
	public synchronized static OrderPayCache getInstance() {
		if (instance == null) {
			instance = new OrderPayCache();
		}
		return instance;
	}

	private OrderPayCache() {
		records = new ArrayList<HashMap<String, String>>();
	}
	public void addRecord(String id, String money) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(orderIdKey, id);
		hashMap.put(moneyKey, money);
		records.add(hashMap);
	}
	/**
	 * Scans in insertion order, so for a duplicate id the first record added wins. An unknown id
	 * returns an empty string rather than null.
	 */
	public String getMoney(String orderId) {
		for (int i = 0; i < records.size();i++) {
			if (TextUtils.equals(orderId, records.get(i).get(orderIdKey))) {
				return records.get(i).get(moneyKey);
			}
		}
		return "";
	}
}
