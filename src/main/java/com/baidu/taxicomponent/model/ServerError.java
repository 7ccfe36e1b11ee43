/*
 * Maps numeric server error codes to user-facing Chinese messages, routes cheat-related codes to a
 * TaxiEventListener, and parses an errno/errmsg pair from a JSON response. The message methods are
 * static and need no instance. The same code can yield different text depending on the method
 * asked: -100 is an SMS service fault when sending, but a verification problem when checking.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import com.baidu.taxicomponent.TaxiEventListener;

import org.json.JSONObject;

public class ServerError extends JsonUtils {
    /**
     * -10000 marks an errno that was never set; createFromJson passes the same value as its
     * default.
     */
    private int errno = -10000;
    private String errmsg = "";

    public static String getSmsErrorMessage(int errno) {
        // Unlisted codes reach the default branch and return the empty string, so callers must
        // treat "" as having no specific message.
        String errString = "";
        switch (errno) {
                case -100 :
                case -101 :
                case -103 :
                case -104 :
                    errString = "短信服务出现故障";
                    break;
                case -200 :
                    errString = "验证短信发送失败，请稍后重试";
                    break;
                case -201 :
                    errString = "短信发送太频繁，请60秒后再试";
                    break;
                default :
                    break;
        }
        return errString;
    }
    
    public static String getVerifyErrorMessage(int errno) {
        // As with the SMS codes, any code not listed returns "", including -200 and -201, which
        // only the sending path names.
        String errString = "";
        switch (errno) {
		    case -100 :
		    case -104 :
		        errString = "短信验证出现问题，请稍后重试";
		        break;
		    case -101 :
		    case -103 :
		        errString = "短信服务出现故障";
		        break;
		    case -203 :
		        errString = "手机号验证失败，请重新获取验证码";
		        break;
		    case -204 :
		        errString = "无效的手机号";
		        break;
		    default :
		        break;
        }
        
        return errString;
    }
    
    
    /**
     * -701 calls onBanned and -700 calls onWarned. Other codes, a null listener or null info do
     * nothing.
     */
    public static void dispatchCheatError(int errno, TaxiEventListener listener, CheatInfo info) {
    		if (null != listener && null != info) {
        		switch (errno) {
        		case -701 :
        			listener.onBanned(info);
        			break;
        		case -700 :
        			listener.onWarned(info);
        			break;
        		default :
        			break;
        		}
    		}
    }
    
    public static String getTaxiErrorMessage(int errno) {
        // Starts with the generic failure text, so every code except -105 gets it rather than an
        // empty string.
        String errString = "获取出租车信息失败，请稍候重试";
        switch (errno) {
               case -105 :
                    errString = "当前城市不支持打车";
                    break;
                default :
                    break;
        }

        return errString;
    }

    public static String getNetworkErrorMessage() {
        String errString = "网络异常，请稍候重试";
        return errString;
    }

    public int getErrno() {
        return errno;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    /**
     * 通过json创建对象
     */
    public static ServerError createFromJson(JSONObject jsonObject) {
        ServerError serverError = null;
        if (jsonObject == null) {
            Log.e("ServerError", "ServerError createFormJSON jsonObject is null");
            return serverError;
        }
        // No try block is needed because these helpers do not throw JSONException; missing fields
        // take the -10000 and "" defaults instead of making the result null.
        serverError = new ServerError();

        int errno = getIntOrDefault(jsonObject, "errno", -10000);
        serverError.setErrno(errno);

        String errmsg = getStringOrDefault(jsonObject, "errmsg", "");
        serverError.setErrmsg(errmsg);
        
        return serverError;
    }
}
