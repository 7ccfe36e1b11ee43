/*
 * Holds three fee amounts (added price, discount and total) as floats, and moves them between JSON
 * and Android Parcels. fromJSON copies only the keys present and leaves the others at 0; toJSON
 * always writes all three. The parcel constructor reads the fields in the same order writeToParcel
 * writes them, and that order must stay matched.
 */
package com.baidu.newtaxicomponent.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析费用信息
 */
public class PayInfo implements Parcelable {

    private float addPrice;
    private float discount;
    private float total;

    public PayInfo() {
    }

    private PayInfo(Parcel in) {
        addPrice = in.readFloat();
        discount = in.readFloat();
        total = in.readFloat();
    }

    /**
     * Parcelable requires this, so Android can rebuild PayInfo objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PayInfo> CREATOR = new Parcelable.Creator<PayInfo>() {
        @Override
        public PayInfo createFromParcel(Parcel in) {
            return new PayInfo(in);
        }

        @Override
        public PayInfo[] newArray(int size) {
            return new PayInfo[size];
        }
    };

    public float getTotal() {
        return total;
    }
    public void setTotal(float total) {
        this.total = total;
    }
    public float getAddPrice() {
        return addPrice;
    }
    public void setAddPrice(float addPrice) {
        this.addPrice = addPrice;
    }
    public float getDiscount() {
        return discount;
    }
    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public static PayInfo fromJSON(JSONObject jsonobject) {
        if(jsonobject == null) {
          return null;
        }
        
        PayInfo payInfo = null;
        try {
            payInfo = new PayInfo();
        
            // Each key is optional, and an absent one leaves its field at 0; a present value that
            // is not numeric throws, and the whole parse returns null.
            if (jsonobject.has("addprice")) {
                // getDouble's result is narrowed to float, so large or very precise amounts lose
                // precision.
                float addPrice = (float) jsonobject.getDouble("addprice");
                payInfo.setAddPrice(addPrice);
            }
            
            if (jsonobject.has("discount")) {
                float discount = (float) jsonobject.getDouble("discount");
                payInfo.setDiscount(discount);
            }
            
            if (jsonobject.has("total")) {
                float total = (float) jsonobject.getDouble("total");
                payInfo.setTotal(total);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        
        return payInfo;
    }

    public static JSONObject toJSON(PayInfo payInfo) {
        if ( null == payInfo ) {
            return null;
        }
        
        // Missing inputs were stored as 0, so the output always has all three keys, even when the
        // parsed input lacked some.
        JSONObject json = new JSONObject();
        try {
            json.put("addprice", payInfo.getAddPrice());
            json.put("discount", payInfo.getDiscount());
            json.put("total", payInfo.getTotal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json;        
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order addPrice, discount, total must match the Parcel constructor; reordering either
        // side swaps the values on read.
        dest.writeFloat(addPrice);  
        dest.writeFloat(discount);
        dest.writeFloat(total);  
    }
}
