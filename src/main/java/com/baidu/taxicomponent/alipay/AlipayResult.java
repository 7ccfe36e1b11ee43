package com.baidu.taxicomponent.alipay;

/**
 * 解析支付结果串 resultStatus={...};memo={...};result={...}
 */
public class AlipayResult {
    private final String resultStatus;
    private final String result;

    public AlipayResult(String raw) {
        resultStatus = getPart(raw, "resultStatus");
        result = getPart(raw, "result");
    }

    // key={value} 中的value，没有这一段时为""
    private static String getPart(String raw, String key) {
        int start = raw.indexOf(key + "={");
        if (start < 0) {
            return "";
        }
        start += key.length() + 2;
        int end = raw.indexOf("};", start);
        return raw.substring(start, end < 0 ? raw.lastIndexOf('}') : end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * The total_fee field of the result part, e.g. total_fee="12.00" gives "12.00".
     */
    public String getTotalFee() {
        for (String field : result.split("&")) {
            if (field.startsWith("total_fee=")) {
                return field.substring("total_fee=".length()).replace("\"", "");
            }
        }
        return "";
    }
}
