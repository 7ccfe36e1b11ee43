/*
 * Models a surcharge option: an integer flag and a colon-separated price string such as 15:20:33.
 * parseFromJson defaults a missing flag to 0 and a missing list to "", and toJson writes the same
 * two keys back. The getters split the list into labelled strings or into ints.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加价信息类
 */
public class AddPriceInfo extends JsonUtils {
	
	private int flag;
	
	private String priceList;
	
	/**
	 * Only a flag of exactly 1 counts as set; 0, the parse default, and any other value do not.
	 */
	public boolean isFlagSet() {
		return flag == 1;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * 将  15:20:33格式的加价列表转换成["15元","20元","33元"]
	 */
	public ArrayList<String> getPriceItems(){
		ArrayList<String> items = null;
		if(priceList != null){
			// split drops trailing empty pieces, so "15:20:" gives ["15元","20元"], while the parse
			// default "" gives one empty piece and so ["元"].
			String[] prices = priceList.split(":");
			if(prices == null){
				items = null;
			}else{
				items = new ArrayList<String>();
				for(int i = 0; i < prices.length; i++){
					String price = prices[i];
					items.add(new StringBuilder(price).append("元").toString());
				}
			}
		}
		return items;
	}
	
	/**
	 * 将  15:20:33格式的加价列表转换成[15, 20, 33]
	 */
	public int[] getPriceValues(){
		int[] values = null;
		String priceListCopy = priceList;
		try {
			if(priceListCopy != null){
				String[] prices = priceList.split(":");
				if(prices == null){

					values = null;
				}else{
					values = new int[prices.length];
					for(int i = 0; i < prices.length; i++){
						// Any piece that is not an int, including the empty piece from "", throws
						// NumberFormatException; the catch then returns null for the whole list
						// instead of a partial array.
						values[i] = Integer.parseInt(prices[i]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			values = null;
		}
		return values;
	}
	
	
	public String getPriceList() {
		return priceList;
	}
	public void setPriceList(String priceList) {
		this.priceList = priceList;
	}
	


	public static AddPriceInfo parseFromJson(JSONObject jsonobject) {
		AddPriceInfo addPriceInfo;
		if(jsonobject == null){
			Log.e("AddPriceInfo", "AddPriceInfo createFormJSON jsonobject is null");
			addPriceInfo = null;
		}else{
			addPriceInfo = new AddPriceInfo();
			int flag = getIntOrDefault(jsonobject,"flag", 0);
			addPriceInfo.setFlag(flag);
			String priceList = getStringOrDefault(jsonobject,"price_list", "");
			addPriceInfo.setPriceList(priceList);
		}
		return addPriceInfo;
	}

	/**
	 * Returns null for null input; a JSONException during put is only printed, and the partly
	 * filled object is still returned.
	 */
	public static JSONObject toJson(AddPriceInfo addPriceInfo) {
		JSONObject addPriceJson = null;
		if (addPriceInfo == null) {
			addPriceJson = null;
		} else {
			addPriceJson = new JSONObject();
			try{
				addPriceJson.put("flag", addPriceInfo.getFlag());
				addPriceJson.put("price_list", addPriceInfo.getPriceList());
				
			} catch(JSONException e){
				e.printStackTrace();
			}
		}
		return addPriceJson;
	}
}
