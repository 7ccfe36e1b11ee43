/*
 * Holds a login account's phone number and three integer flags: overdue, bind_phone and
 * third_login. createFromJson reads them straight from the given object with 0 defaults, and
 * toJson writes the same four keys, so the two pair up. parseFromJson instead expects a response
 * wrapped in "info" and uses -1 defaults.
 */
package com.baidu.newtaxicomponent.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pass用户接口的返回值包装
 *
 */
public class PassUserInfo extends JsonHelper {

    private String phone;
    private int overdue;
    private int bindPhone;
    private int thirdLogin;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phonenum) {
        phone = phonenum;
    }

    public int getOverdue() {
        return overdue;
    }

    public void setOverdue(int due) {
        overdue = due;
    }

    public int getBindPhone() {
        return bindPhone;
    }

    public void setBindPhone(int bind) {
        bindPhone = bind;
    }

    public int getThirdLogin() {
        return thirdLogin;
    }

    public void setThirdLogin(int third) {
        thirdLogin = third;
    }

    public static JSONObject toJson(PassUserInfo passUserInfo) {

        // Stays null for a null input. Otherwise a JSONException is printed and the partly filled
        // object is returned.
        JSONObject passUserInfoJson = null;

        if (passUserInfo == null) {
            return passUserInfoJson;
        }

        try {
            passUserInfoJson = new JSONObject();

            passUserInfoJson.put("phone", passUserInfo.getPhone());

            passUserInfoJson.put("overdue", passUserInfo.getOverdue());
            passUserInfoJson.put("bind_phone", passUserInfo.getBindPhone());
            passUserInfoJson.put("third_login", passUserInfo.getThirdLogin());

        } catch (JSONException e) {

            e.printStackTrace();

            return passUserInfoJson;
        }

        return passUserInfoJson;

    }

    /**
     * Reads the keys from the object itself, not from "info", so it pairs with toJson rather than
     * with a raw wrapped response.
     */
    public static PassUserInfo createFromJson(JSONObject infoJsonObject) {

        if (infoJsonObject == null) {
            return null;
        }

        PassUserInfo passUserInfo = null;

        try {
            passUserInfo = new PassUserInfo();

            String phone = getStringOrDefault(infoJsonObject, "phone", "");
            passUserInfo.setPhone(phone);

            int overdue = getIntOrDefault(infoJsonObject, "overdue", 0);
            passUserInfo.setOverdue(overdue);

            int bindPhone = getIntOrDefault(infoJsonObject, "bind_phone", 0);
            passUserInfo.setBindPhone(bindPhone);

            int thirdLogin = getIntOrDefault(infoJsonObject, "third_login", 0);
            passUserInfo.setThirdLogin(thirdLogin);

        } catch (Exception e) {
        }

        // Any exception is swallowed, so the instance comes back with whatever fields were set
        // before it; only a null argument gives null.
        return passUserInfo;
    }

    /**
     * 从JSON解析得到PassUserInfo实例。
     *
     * @param jsonObject 代表PassUserInfo类数据的json对象。
     * @return 解析得到的PassUserInfo类实例。
     */
    public static PassUserInfo parseFromJson(JSONObject jsonObject) {

        if (jsonObject == null) {

            return null;
        }

        PassUserInfo passUserInfo = new PassUserInfo();

        try {

            // Without "info", the result is a non-null instance with a null phone and all flags 0.
            if (jsonObject.has("info")) {

                JSONObject infoJsonObject = jsonObject.getJSONObject("info");

                String phone = getStringOrDefault(infoJsonObject, "phone", "");
                passUserInfo.setPhone(phone);

                // overdue is always written, using -1 when the key is absent; createFromJson uses
                // 0 for the same case.
                int overdue = getIntOrDefault(infoJsonObject, "overdue", -1);
                passUserInfo.setOverdue(overdue);

                // bind_phone and third_login are set only when present, so an absent key leaves 0
                // here, not -1 as for overdue.
                if (infoJsonObject.has("bind_phone")) {
                    int bindPhone = getIntOrDefault(infoJsonObject, "bind_phone", -1);
                    passUserInfo.setBindPhone(bindPhone);
                }

                if (infoJsonObject.has("third_login")) {
                    int thirdLogin = getIntOrDefault(infoJsonObject, "third_login", -1);
                    passUserInfo.setThirdLogin(thirdLogin);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();

            return null;
        }

        return passUserInfo;
    }
}
