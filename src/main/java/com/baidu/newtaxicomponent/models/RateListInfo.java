/*
 * Builds a list of rating entries from the array stored under a response's "info" key. Each
 * element goes through RateItem.fromJson and is appended in array order. A null input, or a
 * missing or non-array "info", makes the result null. A single malformed entry does not fail the
 * list: RateItem.fromJson returns null for it, and that null is still added.
 */
package com.baidu.newtaxicomponent.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateListInfo extends JsonHelper {

	/**
	 * Created eagerly, so a freshly built instance reports an empty list rather than null.
	 */
	private ArrayList<RateItem> items = new ArrayList<RateListInfo.RateItem>();

	public void addItem(RateItem item) {
		if (items != null) {
			items.add(item);
		}
	}

	public ArrayList<RateItem> getItems() {
		return items;
	}

	public static RateListInfo fromJson(JSONObject jsonObject) {
		RateListInfo rateListInfo = null;

		if (jsonObject == null) {
			rateListInfo = null;
		} else {
			try {
				JSONArray infoJsonaArray = jsonObject.getJSONArray("info");

				if (infoJsonaArray != null) {
					rateListInfo = new RateListInfo();
				}

				// Entries are appended in response order, so index i of getItems() matches element
				// i of "info". An entry that RateItem.fromJson rejects still takes its slot as a
				// null element, so callers iterating getItems() need to check for null.
				for (int i = 0; i < infoJsonaArray.length(); i++) {
					JSONObject json = (JSONObject) infoJsonaArray.get(i);
					RateItem item = RateItem.fromJson(json);
					rateListInfo.addItem(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				rateListInfo = null;
			}
		}

		return rateListInfo;

	}

	public static class RateItem extends JsonHelper {
		private String phone;
		private int level;
		private String content;
		private int time;

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String contentString) {
			this.content = contentString;
		}

		public int getTime() {
			return time;
		}

		public void setTime(int time) {
			this.time = time;
		}

		/**
		 * All four keys are read with the throwing getters. An entry lacking user_phone,
		 * star_level, content or create_time, or holding a non-numeric level or time, yields null
		 * rather than a partly filled item.
		 */
		public static RateItem fromJson(JSONObject jsonObject) {
			RateItem rateItem = null;

			if (jsonObject == null) {
				rateItem = null;
			} else {
				try {
					rateItem = new RateItem();
					String phone = jsonObject.getString("user_phone");
					rateItem.setPhone(phone);

					int level = jsonObject.getInt("star_level");
					rateItem.setLevel(level);

					String content = jsonObject.getString("content");
					rateItem.setContent(content);

					int createTime = jsonObject.getInt("create_time");
					rateItem.setTime(createTime);
				} catch (JSONException e) {
					e.printStackTrace();
					rateItem = null;
				}
			}
			return rateItem;
		}

	}
}
