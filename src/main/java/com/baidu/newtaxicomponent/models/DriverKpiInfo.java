/*
 * Holds a driver's plate number, name, company, order count and average rating, which
 * createFromJson fills from the "info" object of a JSON response. The getters and setters only
 * store and return these five fields.
 */
package com.baidu.newtaxicomponent.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机中间态接送返回是模型
 *
 */
public class DriverKpiInfo extends JsonHelper {

    /**
     * 车牌号码
     */
    private String taxiNo;
    /**
     * 司机名字
     */
    private String driverName;
    /**
     * 车公司
     */
    private String taxiCompany;
    /**
     * 接单次数
     */
    private int orderNum;
    /**
     * 平均评分
     */
    private int driverAverageRate;

    public String getTaxiNo() {
        return taxiNo;
    }

    public void setTaxiNo(String no) {
        taxiNo = no;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String name) {
        driverName = name;
    }

    public String getTaxiCompany() {
        return taxiCompany;
    }

    public void setTaxiCompany(String company) {
        taxiCompany = company;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int num) {
        orderNum = num;
    }

    public int getDriverAverageRate() {
        return driverAverageRate;
    }

    public void setDriverAverageRate(int rate) {
        driverAverageRate = rate;
    }


    /**
     * 从JSON解析得到DriverKpiInfo实例。
     *
     * @param jsonObject 代表DriverKpiInfo类数据的json对象。
     * @return 解析得到的DriverKpiInfo类实例。
     */
    public static DriverKpiInfo createFromJson(JSONObject jsonObject) {


        // A null argument gives null rather than an empty instance.
        if (jsonObject == null) {

            return null;
        }

        DriverKpiInfo kpi = new DriverKpiInfo();

        try {

            // Without an "info" key the method still returns the new instance, with null strings
            // and zero counts, so a null result can't be used to detect a missing payload.
            if (jsonObject.has("info")) {

                // getJSONObject throws JSONException when "info" is not an object, and the catch
                // below turns that into a null result.
                JSONObject infoJsonObject = jsonObject.getJSONObject("info");


                // Absent numeric keys fall back to 0 and absent string keys to "", so when "info"
                // is present the name, company and plate come out as "" rather than null.
                int num = getIntOrDefault(infoJsonObject, "order_num", 0);
                kpi.setOrderNum(num);

                int rate = getIntOrDefault(infoJsonObject, "driver_average_rate", 0);
                kpi.setDriverAverageRate(rate);

                String driverName = getStringOrDefault(infoJsonObject, "driver_name", "");
                kpi.setDriverName(driverName);

                String taxiCompany = getStringOrDefault(infoJsonObject, "taxi_company", "");
                kpi.setTaxiCompany(taxiCompany);
                
                String taxiNo = getStringOrDefault(infoJsonObject, "taxi_no", "");
                kpi.setTaxiNo(taxiNo);

            }

        } catch (JSONException e) {

            e.printStackTrace();

            return null;
        }

        return kpi;
    }
}
