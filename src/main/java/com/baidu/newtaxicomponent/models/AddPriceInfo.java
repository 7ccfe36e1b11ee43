/*
 * Holds an add-price flag and a colon-separated price list read from JSON, and turns the list into
 * display labels or integer amounts. fromJSON defaults the flag to 0 and the list to an empty
 * string, and toJSON writes both back under the same keys.
 */
package com.baidu.newtaxicomponent.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPriceInfo extends JsonHelper {
    private int flag;
    private String priceList;
    
    /**
     * Only the value 1 counts as set; any other flag, including the default 0, reads as false.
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
     * Splits on ":" and appends "元" to each part; for example, "5:10:20" gives "5元", "10元" and
     * "20元". Returns null only when priceList is null, and an empty string gives the single label
     * "元".
     */
    public ArrayList<String> getPriceLabels() {
        if (priceList != null) {
            String[] priceStrings = priceList.split(":");
            
            ArrayList<String> addPriceList = null;
            if ( null != priceStrings ) {
            	addPriceList = new ArrayList<String>();
                for (int i = 0; i < priceStrings.length; i++) {
                    String price = priceStrings[i];
                    addPriceList.add(price + "元");
                }
                return addPriceList;
            }
        }
        
        return null;
    }
    
    /**
     * Uses the same split and parses each part as an int; for example, "5:10:20" gives {5, 10,
     * 20}. Any part that is not an integer, including the single empty part of an empty list,
     * makes the whole method return null.
     */
    public int[] getPriceArray() {
        try
        {
            int[] intPriceList = null;
            
            if (priceList != null) {
                String[] priceStrings = priceList.split(":");
                if ( null != priceStrings ) {
                    intPriceList = new int[priceStrings.length];
                    for (int i = 0; i < priceStrings.length; i++) {
                        String price = priceStrings[i];
                        intPriceList[i] = Integer.parseInt(price);
                    }
                }
            }
            return intPriceList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public String getPriceList() {
        return priceList;
    }

    public void setPriceList(String price_list) {
        this.priceList = price_list;
    }
    
    public static AddPriceInfo fromJSON(JSONObject jsonobject) {
        if(jsonobject == null) {
          Log.e("AddPriceInfo", "AddPriceInfo createFormJSON jsonobject is null");
          return null;
        }
        
        AddPriceInfo addPriceInfo = new AddPriceInfo();
        int flag = getIntOrDefault(jsonobject, "flag", 0);
        addPriceInfo.setFlag(flag);
        
        String priceListString = getStringOrDefault(jsonobject, "price_list", "");
        addPriceInfo.setPriceList(priceListString);   
        
        return addPriceInfo;
    }
    
    /**
     * A null input gives null rather than an empty object.
     */
    public static JSONObject toJSON(AddPriceInfo addPriceInfo) {
        if ( null == addPriceInfo ) {
            return null;
        }
        
        JSONObject json = new JSONObject();
        try {
            json.put("flag", addPriceInfo.getFlag());
            json.put("price_list", addPriceInfo.getPriceList());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;        
    }
}
