/*
 * Holds a list of SOS code strings, their count and a time value, which createFromJson reads from
 * the "sos_code_num" and "sos_codes" entries of the "info" object.
 */
package com.baidu.newtaxicomponent.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单的SOS信息的数据结构
 *
 */
public class SosInfo extends JsonHelper {

    public ArrayList<String> sosCodes = new ArrayList<>();
    /**
     * Taken from "sos_code_num" and never compared with sosCodes.size(), so the two can differ.
     */
    public int sosCodeNum;
    public int time;

    public int getSosCodeNum() {
        return sosCodeNum;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Private, so outside callers can't change the count; only createFromJson sets it.
     */
    private void setSosCodeNum(int num) {
        sosCodeNum = num;
    }

    public void addSosCode(String code) {
        sosCodes.add(code);
    }

    public ArrayList<String> getSosCodes() {
        return sosCodes;
    }

    public static SosInfo createFromJson(JSONObject jsonObject) {

        SosInfo sosInfo = null;

        if (jsonObject == null) {

            return sosInfo;
        }

        try {

            // A missing or wrongly typed "info" or "sos_codes" throws JSONException and yields
            // null, while the count alone is optional with default 0.
            JSONObject infoJsonObject = jsonObject.getJSONObject("info");

            sosInfo = new SosInfo();

            int num = getIntOrDefault(infoJsonObject, "sos_code_num", 0);
            sosInfo.setSosCodeNum(num);

            JSONArray array = infoJsonObject.getJSONArray("sos_codes");

            for (int i = 0; i < array.length(); i++) {

                String codeString = (String) array.get(i);
                sosInfo.addSosCode(codeString);
            }

            // Parsed instances always have time 0, since no key is read for it.
            sosInfo.setTime(0);
        } catch (JSONException e) {

            e.printStackTrace();

            return null;
        }

        return sosInfo;
    }
}
