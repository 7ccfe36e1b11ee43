/*
 * Builds the parameter sets for the dispatch API requests. Every builder starts from baseParams,
 * directly or through phoneParams. baseParams returns a RequestParams whose string put URL-encodes
 * values, pre-filled with a seconds timestamp and its sig token, fixed api and channel values, and
 * os, version and cuid from addCommonParams. Each builder then adds its own fields and ends by
 * putting a checksum built from params.getReverseOrderString() taken at that moment. A field put
 * after that string is read is therefore not part of the checksum input. Several builders also
 * write field values to DebugLog under trace tags.
 */
package com.baidu.newtaxicomponent.network;

import android.util.Log;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.cache.TaxiFileStore;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.taxipassenger.jni.security.SecurityTokens;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestFactory {
    public static RequestParams orderDetailParams(String orderId, String cityId, String bduss) {
        RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("city_code", cityId);
        params.put("bduss", bduss);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
    public static RequestParams userPageParams(String phone, String bduss, String page_num) {
        RequestParams params = baseParams();
        params.put("phone", phone);
        params.put("bduss", bduss);
        params.put("page_num", page_num);
        // The string is read once, before checksum is added, so the checksum sent and the one
        // recomputed for the log below come from the same input.
        String orderString = params.getReverseOrderString();
        params.put("checksum", buildChecksum(orderString));
        DebugLog.logError("trace10", "phone:"+phone);
        DebugLog.logError("trace10", "page_num:"+page_num);
        DebugLog.logError("trace10", "checksum:"+buildChecksum(orderString));
        return params;
    }
    
    public static RequestParams nearbyParams(String lng, String lat, String cityId) {
        RequestParams params = baseParams();
        // lng and lat go through encodeValue here and again inside the overriding put, so any
        // reserved character is encoded twice, e.g. a space becomes + and then %2B; digits, dots
        // and minus signs pass both steps unchanged.
        params.put("lng", encodeValue(lng));
        params.put("lat", encodeValue(lat));
        params.put("city_code", cityId);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
	public static RequestParams createOrderParams(String lng, String lat, String cityId, String source, 
			String start, String end, String phone, int addPrice, int orderType, int reserveTime, String bduss) {
		RequestParams params = baseParams();
		// Only when source is "2" is the file at TaxiFileStore's call sound path attached, through
		// the File overload of put, which baseParams does not intercept. A FileNotFoundException
		// is printed and the order is still built without audio.
		if("2".equals(source)) {
			try {
				File soundFile = new File(TaxiFileStore.getInstance().getCallTaxiSoundPath());
				params.put("audio", soundFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		params.put("lng", lng);
		params.put("lat", lat);
		params.put("city_code", cityId);
		params.put("input_type", source);
		params.put("route_start", start);
		params.put("route_end", end);
		params.put("phone", phone);
		// Numeric arguments are sent as decimal strings, e.g. addPrice 5 becomes "5", and pass the
		// encoding put unchanged.
		params.put("add_price", String.valueOf(addPrice));
	    params.put("order_type", String.valueOf(orderType));
		params.put("reserve_time", String.valueOf(reserveTime));
		params.put("bduss", bduss);
		params.put("checksum", buildChecksum(params.getReverseOrderString()));
		return params;
	}

	// MD5 of "dache" + serialized parameters + a key supplied by the security layer
	private static String buildChecksum(String orderString) {
	    StringBuilder checksumBase = new StringBuilder();
	    checksumBase.append("dache");
	    checksumBase.append(orderString);
	    checksumBase.append(SecurityTokens.createPostfixKey());
	    // If hashing throws, the error is logged and this empty initial value is returned, so the
	    // request is still built with an empty checksum instead of failing.
	    String checksum = "";
	    try {
	        checksum = TaxiUtils.md5(checksumBase.toString());
	    } catch (Exception e) {
	        Log.e("RequestParam", Log.getStackTraceString(e));
	    }
	    return checksum;
	}

	public static RequestParams bdussParams(String bduss) {
	    RequestParams params = baseParams();
	    params.put("bduss", bduss);
	    params.put("checksum", buildChecksum(params.getReverseOrderString()));
	    return params;
	}

	public static RequestParams sosOrderParams(String orderId, String lng, String lat, int addPrice, String cityId, String sosCode, boolean sosFlag) {
	    RequestParams params = baseParams();
	    params.put("order_id", orderId);
	    params.put("lng", lng);
	    params.put("lat", lat);
	    params.put("city_code", cityId);
	    params.put("add_price", String.valueOf(addPrice));
	    // sos_code is put, and so covered by the checksum, only when sosFlag is true; otherwise
	    // sosCode is ignored.
	    if(sosFlag) {
	        params.put("sos_code", sosCode);
	    }
	    DebugLog.logError("trace9", "LNG:"+lng);
        DebugLog.logError("trace9", "LAT:"+lat);
        DebugLog.logError("trace9", "ORDER_ID:"+orderId);
        DebugLog.logError("trace9", "CITY_CODE:"+cityId);
        DebugLog.logError("trace9", "ADD_PRICE:"+addPrice);
	    params.put("checksum", buildChecksum(params.getReverseOrderString()));
	    return params;
	}

	public static RequestParams commentParams(String orderId, String commentTagIds) {
	    RequestParams params = baseParams();
	    params.put("order_id", orderId);
	    params.put("comment_type", commentTagIds);
	    params.put("checksum", buildChecksum(params.getReverseOrderString()));
	    return params;
	}
	
	public static RequestParams appealParams(String orderId, int appealTypes, String appealContent) {
		RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("appeal_type", String.valueOf(appealTypes));
        params.put("content", appealContent);
        String orderString = params.getReverseOrderString();
        params.put("checksum", buildChecksum(orderString));
        DebugLog.logError("trace10", "ORDER_ID:"+orderId);
        DebugLog.logError("trace10", "APPEAL_TYPE:"+appealTypes);
        DebugLog.logError("trace10", "CONTENT:"+appealContent);
        // The checksum is recomputed from the same captured string only for this log line;
        // userPageParams and rateParams do the same.
        DebugLog.logError("trace10", "checksum:"+buildChecksum(orderString));
        return params;
	}
	
	public static RequestParams driverOrderPageParams(String driverPhone, int pageNum) {
        RequestParams params = baseParams();
        params.put("driver_phone", driverPhone);
        params.put("page_num", String.valueOf(pageNum));
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }

    public static RequestParams phoneBdussParams(String phone, String bduss) {
        RequestParams params = baseParams();
        params.put("phone", phone);
        params.put("bduss", bduss);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
    public static RequestParams driverIdParams(String driverId) {
        RequestParams params = baseParams();
        params.put("driver_id", driverId);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
	public static RequestParams rateParams(String orderId, int ratelevel, String ratecontent) {
		RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("star_level", String.valueOf(ratelevel));
        params.put("content", ratecontent);
        String orderString = params.getReverseOrderString();
        params.put("checksum", buildChecksum(orderString));
        DebugLog.logError("trace10", "ORDER_ID:"+orderId);
        DebugLog.logError("trace10", "RATE_LEVEL:"+ratelevel);
        DebugLog.logError("trace10", "CONTENT:"+ratecontent);
        DebugLog.logError("trace10", "checksum:"+buildChecksum(orderString));
        return params;
	}

    public static RequestParams orderBdussParams(String orderId, String bduss) {
        RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("bduss", bduss);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }

    public static RequestParams orderLocationParams(String orderId, String lng, String lat) {
        RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("lng", lng);
        params.put("lat", lat);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }

    public static RequestParams baseParams() {
        // Values are URL-encoded on put unless encoding is explicitly turned off
        RequestParams params = new RequestParams() {
            @Override
            public void put(String key, String value) {
                String encodedValue = RequestFactory.encodeValue(value);
                super.put(key, encodedValue);
            }

            @Override
            public void put(String key, String value, boolean encode) {
                if (!encode) {
                    super.put(key, value);
                } else {
                    put(key, value);
                }
            }
        };
        
        // t is Unix time truncated to whole seconds, e.g. 1234567 ms gives 1234, and sig is
        // derived from that same string, so t and sig always describe one instant.
        long timeStartValue = System.currentTimeMillis() / 1000;
        String sig = SecurityTokens.createDacheToken("dache",  String.valueOf(timeStartValue));
        params.put("t", String.valueOf(timeStartValue)); 
        params.put("sig", sig);
        
        params.put("api", "2");
        params.put("channel", "10001");
        addCommonParams(params);
        return params;
    }

    public static String encodeValue(String value) {
        String result;
        // Null, "" and the placeholder texts accepted by isNullOrEmpty become "". Anything else is
        // form-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c".
        if (isNullOrEmpty(value)) {
            result = "";
        } else {
            try {
                result = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                result = value;
            }
        }
        return result;
    }

    public static boolean isNullOrEmpty(String value) {
        // Besides null and "", the literal texts "null" and "(null)" count as empty, so
        // encodeValue sends such a field as an empty value.
        return (value == null || value.length() == 0 || value.equals("null") || value.equals("(null)"));
    }

    public static RequestParams phoneParams(String phone) {
        RequestParams params = baseParams();
        params.put("phone", phone);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }

    public static RequestParams verifyCodeParams(String phone, String code) {
        // phoneParams has already put its own checksum, so the string read for this second
        // checksum is taken after that first checksum and code were added.
        RequestParams params = phoneParams(phone);
        params.put("code", code);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }

    public static RequestParams orderIdParams(String orderId) {
        RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }

    public static RequestParams tileParams(String phone, String bduss, String cityId, int screenWidth) {
        RequestParams params = baseParams();
        params.put("phone", phone);
        params.put("bduss", bduss);
        params.put("city_code", cityId);
        params.put("width", String.valueOf(screenWidth));
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
    public static RequestParams addCommonParams(RequestParams params) {
        String os = getOs();
        params.put("os", os);

        String appVersion = getAppVersion();

        params.put("version", appVersion);

        String cuid = getCuid();
        // cuid is put with encoding off, so it is sent exactly as APIProxy returns it.
        params.put("cuid", cuid, false);
        return params;
    }

    public static RequestParams versionParams(String currentVersion, String cityId) {
        RequestParams params = baseParams();
        // version and os are put again under keys that addCommonParams already filled, version
        // there holding APIProxy's app version rather than currentVersion.
        params.put("version", currentVersion);
        String os = getOs();
        params.put("os", os);
        params.put("city_code", cityId);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
    public static RequestParams payParams(String orderId, String pay_amount) {
        RequestParams params = baseParams();
        params.put("order_id", orderId);
        params.put("total_amount", pay_amount);
        params.put("checksum", buildChecksum(params.getReverseOrderString()));
        return params;
    }
    
    private static String getCuid() {
		String cuidStr = APIProxy.sys().getCuid();
		// The cuid is logged at info level on every baseParams call.
		Log.i("RequestParam", cuidStr);

		return cuidStr;
	}
	public static String getChannel() {
		return APIProxy.sys().getChannel();
	}
	public static String getResId() {
		return APIProxy.sys().getResId();
	}
	public static String getAppVersion() {
		return APIProxy.sys().getAppVersion();
	}
	public static String getOs() {
		 // Constant value sent as os by addCommonParams and again by versionParams.
		 return "Android";
	}
}
