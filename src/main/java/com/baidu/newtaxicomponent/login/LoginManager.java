/*
 * Decides whether the taxi feature can go on with the map client's account session, and drives
 * login, logout or phone binding when it cannot. login branches on the saved phone number and the
 * current BDUSS. checkLoginState then either opens the client's login page or compares the cached
 * BDUSS with the current one; a changed token triggers a server check in verifyThirdParty.
 * handleUserInfo acts on the returned expiry and third-party flags. Results reach the caller
 * through LoginCallback, but several branches end without calling it.
 */
package com.baidu.newtaxicomponent.login;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.component.comcore.message.ComResponse;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.newtaxicomponent.TaxiBasePage;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.models.PassUserInfo;
import com.baidu.newtaxicomponent.network.ResultCallback;
import com.baidu.newtaxicomponent.network.TaxiApi;
import com.baidu.newtaxicomponent.util.TaxiUtils;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.taximain.TaxiPageLifecycle;
import com.baidu.newtaxicomponent.taximain.TaxiVerifyCallTaxi;
import com.baidu.taxicomponent.R;

/**
 * 用于打车业务对百度用户的登录校验
 */
public class LoginManager {
	
	private static LoginManager instance;
	/**
	 * Set on every login call and read later by asynchronous paths, so with overlapping calls it
	 * refers to the most recent page.
	 */
	private TaxiBasePage page;
	
	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized LoginManager getInstance() {
		if(instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void login(TaxiBasePage page, TaxiPageLifecycle status, LoginCallback callBack) {
		this.page = page;
		String phoneNum = TaxiPrefs.getPhoneNum(page.getActivity());
		String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
		// An empty session token with a saved phone number is treated as the earlier phone-based
		// user: the caller gets errno 2 and no account check runs.
		if (TextUtils.isEmpty(bduss) && !TextUtils.isEmpty(phoneNum)) {
			// 老用户
			DebugLog.logDebug("login", "[login]老用户");
			if (callBack != null) {
				callBack.onResult(2, false);
			}
		}else{
			// 新用户
			DebugLog.logDebug("login", "[login]新用户");
			checkLoginState(status, callBack);
		}
	}

	private void checkLoginState(final TaxiPageLifecycle status,
								final LoginCallback callBack) {
		DebugLog.logDebug("login", "[login]判断地图客户端是否登录");
		if (!ComAPIManager.getComAPIManager().getSettingsAPI().isLogin()) {
			DebugLog.logDebug("login", "[login]未登录则调起通用登录页(WebView页面，无第三方登录)");
			requestLoginInfo(new ComResponseHandler<Object>() {
				public Object handleResponse(ComResponse mResponse) {
					// This runs when the login request answers, so the state is checked again; if
					// the user leaves without logging in, no callback is made.
					if (ComAPIManager.getComAPIManager().getSettingsAPI().isLogin()) {
						TaxiUtils.reportStat("MCTaxiPassPG.taxi_passlogin_success_clk");
						final String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
						DebugLog.logDebug("login", "[login]百度账号登录成功, bduss = " + maskToken(bduss));
						// Clearing the saved phone number means the next login call no longer
						// takes the errno 2 branch.
						TaxiPrefs.setPhoneNum(APIProxy.res().getBaseActivity(), "");
						if (callBack != null) {
							callBack.onResult(1, false);
						}
					}
					return this;
				}
			});
		} else {
			TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
			String lastBduss = userInfo.getBduss();
			String newBduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
			DebugLog.logDebug("login", "[login]已登录，旧Bduss= "+maskToken(lastBduss));
			DebugLog.logDebug("login", "[login]已登录，新Bduss= "+maskToken(newBduss));
			// An unchanged token reuses the cached user info with verify false and skips the
			// network check.
			if (TextUtils.equals(lastBduss, newBduss)) {
				handleUserInfo(userInfo, false, callBack);
			} else {
				// The new token is cached before the request because verifyThirdParty reads it
				// back from TaxiUserInfo to send it.
				TaxiUserInfo.getInstance().setBduss(newBduss);
				DebugLog.logDebug("login", "[login]已登录, 调用打车服务校验是否第三方账号登录. bduss = " + maskToken(newBduss));
				// An empty token ends the flow here with no callback.
				if (!TextUtils.isEmpty(newBduss)) {
					getInstance().verifyThirdParty(status, callBack);
				}
			}
		}
	}


	private void verifyThirdParty(final TaxiPageLifecycle status, final LoginCallback callBack) {
		ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
		ResultCallback<TaxiUserInfo> handleData = new ResultCallback<TaxiUserInfo>() {

			@Override
			public void onStatusCode(int status) {
			}

			@Override
			public void onResult(TaxiUserInfo data) {
				// User info coming from the server check is passed on with verify true.
				handleUserInfo(data, true, callBack);
			}
		};
		String bduss2 = TaxiUserInfo.getInstance().getBduss();
		final AsyncHttpClient asyncHttpClient = TaxiApi.getInstance().login(bduss2, handleData);
		// With no client returned no dialog is shown; on a TaxiPage it appears only for the
		// TaxiVerifyCallTaxi lifecycle, and on any other page it always appears.
		if (asyncHttpClient != null) {
			if (page instanceof TaxiPage) {
				if (status instanceof TaxiVerifyCallTaxi) {
					showCancellableLoading(asyncHttpClient);
				}
			} else {
				showCancellableLoading(asyncHttpClient);
			}
		}
	}

	private void showCancellableLoading(final AsyncHttpClient asyncHttpClient) {
		if (page != null) {
			page.showProgressCancelable(R.string.taxi_loading_sending,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the client's requests for the page's
							// activity, but only while that activity is still attached.
							if (page.getActivity() != null) {
								asyncHttpClient.cancelRequests(page.getActivity(), true);
							}
						}
					});
		}
	}

	/**
	 * Only an overdue value of 0 or 1 and a thirdLogin value of 0 or 1 lead to any action; a null
	 * PassUserInfo or any other value returns without a callback.
	 */
	private void handleUserInfo(TaxiUserInfo data, final boolean verifyed, final LoginCallback callBack) {
		PassUserInfo passBduss = data.getPassBduss();
		if (passBduss != null) {
			DebugLog.logDebug("login", "[login]PassBduss参数如下：");
			DebugLog.logDebug("login", "[login]phone: " + passBduss.getPhone());
			DebugLog.logDebug("login", "[login]bindphone:" + passBduss.getBindPhone());
			DebugLog.logDebug("login", "[login]thirdLogin:" + passBduss.getThirdLogin());
			DebugLog.logDebug("login", "[login]overdue:" + passBduss.getOverdue());
			if (passBduss.getOverdue() == 1) {
				// 过期
				DebugLog.logDebug("login", "[login]账号已过期，进入通用登录(无第三方)");
				// Expired sessions are logged out before the login page is requested; a later
				// successful login caches the token, clears the saved phone and reports errno 1
				// with the incoming verify flag.
				logout();
				requestLoginInfo(new ComResponseHandler<Object>() {
					public Object handleResponse(ComResponse mResponse) {
						if (ComAPIManager.getComAPIManager().getSettingsAPI().isLogin()) {
							String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
							TaxiUserInfo.getInstance().setBduss(bduss);
							DebugLog.logDebug("login", "[login]登录成功. bduss =  " + maskToken(bduss));
							TaxiPrefs.setPhoneNum(APIProxy.res().getBaseActivity(), "");
							if (callBack != null) {
								callBack.onResult(1, verifyed);
							}
						}
						return this;
					}
				});
			} else if (passBduss.getOverdue() == 0) {
				// 未过期
				if (passBduss.getThirdLogin() == 1) {
					// 第三方登录
					DebugLog.logDebug("login", "[login]账号未过期，是第三方账号登录，强制进入登录注册页面");
					logout();
					// Unlike the expired branch, a successful login here only caches the new token
					// and never calls back.
					requestLoginInfo(new ComResponseHandler<Object>() {
						public Object handleResponse(ComResponse mResponse) {
							if (ComAPIManager.getComAPIManager().getSettingsAPI().isLogin()) {
								String bduss = ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS();
								TaxiUserInfo.getInstance().setBduss(bduss);
								DebugLog.logDebug("login", "[login]登录成功. bduss =  " + maskToken(bduss));
							}
							return this;
						}
					});
				} else if (passBduss.getThirdLogin() == 0) {
					// 百度登录
					if (!TextUtils.isEmpty(passBduss.getPhone())) {
						// 有手机号
						DebugLog.logDebug("login", "[login]账号未过期，百度账号登录且有手机号");
						// The account's own phone number takes over, so the saved one is cleared
						// and the server's user phone is cached.
						TaxiPrefs.setPhoneNum(APIProxy.res().getBaseActivity(), "");
						TaxiUserInfo.getInstance().setUserTel(data.getUserTel());
						if (callBack != null) {
							callBack.onResult(1, verifyed);
						}
					} else {
						// 没有手机号,进入绑定流程
						DebugLog.logDebug("login", "[login]账号未过期，百度账号登录且无手机号，进入绑定流程");
						// The phone-binding flow starts without any callback.
						TaxiApi.getInstance().bindPhone();
					}
				}
			}
		}
	}

	/**
	 * 登录
	 */
	private void requestLoginInfo(ComResponseHandler<Object> handler) {
		// Asks the map component for its normal login page with third-party login turned off; the
		// handler runs when that request answers.
		DefaultComRequestFactory factory = new DefaultComRequestFactory();
		ComRequest mRequest = factory.newComRequest("mainmap", "QUERY");
		ComBaseParams mBaseParams = new ComBaseParams();
		mBaseParams.setTargetParameter("request_login_info");
		mBaseParams.putBaseParameter("third_login_enable", false);
		mBaseParams.putBaseParameter("login_page", "normal_login");
		mRequest.setParams(mBaseParams);
		try {
			ComponentManager.getComponentManager().request(mRequest, handler);
		} catch (ComException e) {
			// When the request cannot be issued, the error is only printed and the handler never
			// runs, so the caller gets no result.
			e.printStackTrace();
		}
	}

	private void logout() {
		DebugLog.logDebug("login", "[login]账号登出");
		DefaultComRequestFactory requestFactory = new DefaultComRequestFactory();
		// Logout is sent as a one-way INVOKE with no response handler.
		ComRequest mRequest = requestFactory.newComRequest("mainmap", "INVOKE");
		ComBaseParams mBaseParams = new ComBaseParams();
		mBaseParams.setTargetParameter("invoke_logout");
		mRequest.setParams(mBaseParams);
		try {
			ComponentManager.getComponentManager().invoke(mRequest);
		} catch (ComException e) {
			e.printStackTrace();
		}
	}

	// Session tokens are not written to the log in clear text
	private static String maskToken(String token) {
		// Only emptiness survives: null or empty shows as an empty string, and any other token as
		// three asterisks.
		return TextUtils.isEmpty(token) ? "" : "***";
	}
	
	/**
	 * errno is 1 after a confirmed login and 2 for the phone-number user; verify is true only when
	 * the user info came from the server check.
	 */
	public interface LoginCallback {
		void onResult(int errno, boolean verify);
	}

}
