/*
 * Sends the taxi feature's HTTP requests and turns each JSON reply into calls on a result
 * callback. Each public request method gets its URL from ApiUrls and its parameters from
 * RequestFactory. It wraps the caller's callback in an anonymous JsonResponseHandler and sends
 * through sendRequest or sendRequestIfOnline. Both of those check connectivity first, and when
 * offline they show a toast and send nothing. Several handlers read or write the shared
 * TaxiUserInfo singleton, so later requests see order ids, limits and user data stored by earlier
 * replies. pollDriverReply relies on the one requestCounter field being reset before each poll.
 */
package com.baidu.newtaxicomponent.network;

import android.text.TextUtils;

import com.baidu.components.api.extra.APIProxy;
import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.impl.message.DefaultComRequestFactory;
import com.baidu.mapframework.component.comcore.impl.message.params.ComBaseParams;
import com.baidu.mapframework.component.comcore.manager.ComponentManager;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.location.LocationManager;
import com.baidu.newtaxicomponent.TaxiPrefs;
import com.baidu.newtaxicomponent.TaxiUserInfo;
import com.baidu.newtaxicomponent.http.AsyncHttpClient;
import com.baidu.newtaxicomponent.http.JsonResponseHandler;
import com.baidu.newtaxicomponent.http.RequestParams;
import com.baidu.newtaxicomponent.cache.DebugLog;
import com.baidu.newtaxicomponent.models.CancelOrderInfo;
import com.baidu.newtaxicomponent.models.CheatInfo;
import com.baidu.newtaxicomponent.models.DriverKpiInfo;
import com.baidu.newtaxicomponent.models.PassUserInfo;
import com.baidu.newtaxicomponent.models.PayOrderInfo;
import com.baidu.newtaxicomponent.models.RateListInfo;
import com.baidu.newtaxicomponent.models.RealtimeTaxiInfo;
import com.baidu.newtaxicomponent.models.RepeatedOrderInfo;
import com.baidu.newtaxicomponent.models.ReplyInfo;
import com.baidu.newtaxicomponent.models.ServerError;
import com.baidu.newtaxicomponent.models.SosInfo;
import com.baidu.newtaxicomponent.models.SuccessInfo;
import com.baidu.newtaxicomponent.taximain.TaxiPage;
import com.baidu.newtaxicomponent.util.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxiApi {
	
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls cannot
	 * build two instances.
	 */
	private static TaxiApi instance;
	/**
	 * Counts parsed driver replies since the last pollDriverReply call, so that only the first one
	 * is delivered. The field itself is replaced on every poll, and each handler reads it when its
	 * reply arrives, not when it was created.
	 */
	private AtomicInteger requestCounter = new AtomicInteger(0);
	
	private TaxiApi() {
		
	}
	
	public static synchronized TaxiApi getInstance() {
		if (instance == null) {
			instance = new TaxiApi();
		}
		return instance;
	}
	
	/**
	 * 发送网络请求
	 */
	public AsyncHttpClient sendRequest(String url, RequestParams requestParams,
			JsonResponseHandler jsonHttpResponseHandler) {
		TaxiPage.getAppContext();
		AsyncHttpClient client = null;
		// When no network is available, no client is created and null is returned, so callers that
		// keep the returned client must handle null.
		if (!APIProxy.sys().isNetworkAvailable()) {
			ToastHelper.showShortToast("当前网络无法使用，请稍候重试");
		} else {
			client = new AsyncHttpClient();
			// The request runs asynchronously; the handler's callbacks fire later, and the client
			// is returned so the caller can hold on to it.
			client.execute(url, requestParams, jsonHttpResponseHandler);
		}
		return client;
	}
	
	/**
	 * 发送网络请求,会先判断网络是否可用
	 */
	public boolean sendRequestIfOnline(String url, RequestParams requestParams,
			JsonResponseHandler jsonHttpResponseHandler) {
		TaxiPage.getAppContext();
		boolean sendResult = false;
		// Same connectivity check as sendRequest, but it reports only whether the request was sent
		// (true) or skipped (false) and does not expose the client.
		if (!APIProxy.sys().isNetworkAvailable()) {
			ToastHelper.showShortToast("当前网络无法使用，请稍候重试");
		} else {
			AsyncHttpClient client = new AsyncHttpClient();
			client.execute(url, requestParams, jsonHttpResponseHandler);
			sendResult = true;
		}
		return sendResult;
	}
	
	/**
	 * 取消订单
	 */
	public AsyncHttpClient cancelOrder(String orderId, String cityId, String bduss, final OrderCallback<CancelOrderInfo> handleData) {
		JsonResponseHandler userReqJsonHttpResponseHandler = new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				DebugLog.logError("devlog10", "cancelOrder:" + response.toString());
				// When the reply has no parsable error section, no callback fires at all.
				ServerError serverError = ServerError.fromJson(response);
				if (serverError != null) {
					if (serverError.getErrno() == 0) {
						// Success is reported as status 0, not through a result object; any
						// nonzero errno goes to onOrderDetail together with the cancel details
						// parsed for that errno.
						handleData.onStatusCode(0);
					} else {
						CancelOrderInfo info = CancelOrderInfo.fromJSON(
								serverError.getErrno(), response);
						handleData.onOrderDetail(serverError, info);
					}	
				}
			
			}
			
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					// Each transport failure reports -1, whichever form the error body takes.
					handleData.onStatusCode(-1);
				}
			}

			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {

				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};

		String url = ApiUrls.getCancelOrderUrl();
		RequestParams params = RequestFactory.orderDetailParams(orderId, cityId, bduss);
		return sendRequest(url, params, userReqJsonHttpResponseHandler);
	}
	
	
	public AsyncHttpClient resendOrder(final int addPrice, boolean sosFlag, String sosCode, 
			final ResultCallback<SuccessInfo> handleData) {
		// The order id, city and coordinates all come from the TaxiUserInfo singleton, so an order
		// must already have been created and stored there before a resend.
		TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
		String orderId = userInfo.getOrderId();
		String cityCode = userInfo.getCityId();
		String longitude = String.valueOf(userInfo.getMocLng());
		String latitude = String.valueOf(userInfo.getMocLat());
		RequestParams params = RequestFactory.sosOrderParams(orderId, longitude, latitude, addPrice, cityCode, sosCode, sosFlag);
		JsonResponseHandler userReqJsonHttpResponseHandler = new JsonResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logDebug("devlog10", "postResendOrder: " + response);
				ServerError serverError = ServerError.fromJson(response);
				// errno -602 is reported as a status, and the driver reply carried in the same
				// response is stored on TaxiUserInfo. That store happens only when a callback was
				// supplied, because it sits inside the null check.
				if (serverError != null && serverError.getErrno() == -602) {
					if (handleData != null) {
						handleData.onStatusCode(-602);
						TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
						ReplyInfo replyInfo = ReplyInfo.fromJson(response);
						userInfo.setDriverReply(replyInfo);
					}
				} else {
					SuccessInfo info = SuccessInfo.fromJson(response);
					// An order id of "-1" counts as a failed resend. Otherwise the returned order
					// id and limit overwrite the stored ones before onResult runs, so the callback
					// already sees the updated TaxiUserInfo.
					if (info != null && !"-1".equals(info.getOrderId())) {
						String orderIdToUpdate = info.getOrderId();
						int limitToUpdate = info.getLimit();
						TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
						userInfo.setOrderId(orderIdToUpdate);
						userInfo.setLimit(limitToUpdate);
						if (handleData != null) {
							handleData.onResult(info);
						}
					} else {
						if (handleData != null) {
							handleData.onStatusCode(-1);
						}		
					}					
				}
			
			}
			
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					// In this method each transport failure reports status 0, while a success
					// reply that does not parse reports -1.
					handleData.onStatusCode(0);
				}
			}

			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {

				if (handleData != null) {
					handleData.onStatusCode(0);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(0);
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};

		String url = ApiUrls.getResendOrderUrl();
		return sendRequest(url, params, userReqJsonHttpResponseHandler);
	
	}
	
	/**
	 * 订车
	 */
	public AsyncHttpClient createOrder(String longitude, String latitude, String cityId, String inputType, String routeStart, String routeEnd,
									   String userPhone, int estimatePrice, String bduss, final TripCallback<SuccessInfo> handleData) {
		// Delegates with orderType 0 and reserveTime 0.
		return createOrderWithType(longitude, latitude, cityId, inputType, routeStart, routeEnd, userPhone, estimatePrice, 0, 0, bduss, handleData);
	}

	/**
	 * 订车
	 */
	public AsyncHttpClient createOrderWithType(String longitude, String latitude, String cityId, String inputType, String routeStart, String routeEnd,
											   String userPhone, int estimatePrice, int orderType, int reserveTime, String bduss, final TripCallback<SuccessInfo> handleData) {
		// TextUtils.isEmpty treats null and "" alike, so a null phone is sent as an empty string.
		if (TextUtils.isEmpty(userPhone)) {
			userPhone = "";
		}
		// These values are written to TaxiUserInfo before the request is sent. They therefore stay
		// set even if the network is down and sendRequest returns null, or if the server rejects
		// the order.
		TaxiUserInfo.getInstance().setInputType(inputType);
		TaxiUserInfo.getInstance().setRouteStart(routeStart);
		TaxiUserInfo.getInstance().setRouteEnd(routeEnd);
		TaxiUserInfo.getInstance().setOrderType(orderType);
		TaxiUserInfo.getInstance().setReserveTime(reserveTime);

		RequestParams params = RequestFactory.createOrderParams(longitude, latitude, cityId, inputType,
				routeStart, routeEnd, userPhone, estimatePrice, orderType, reserveTime, bduss);
		// ErrorResponseHandler is used here instead of a plain JsonResponseHandler; the handling
		// of replies and failures below is all overridden locally.
		JsonResponseHandler userReqJsonHttpResponseHandler = new ErrorResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "successinfo:"+response.toString());
				ServerError serverError = ServerError.fromJson(response);
				if (handleData != null) {
					if (serverError == null) {
						// An unparsable reply is treated like a network failure: a toast is shown,
						// then status -1 is reported.
						ToastHelper.showLongToast(ServerError.getNetworkErrorMessage());
						handleData.onStatusCode(-1);
					} else {
						int errno = serverError.getErrno();
						// Each errno goes to its own callback: -126 as a plain status, -700 and
						// -701 to onCheatOrder with cheat info, -720 to onRepeatedOrder, 0 to
						// onResult, anything else to onStatusCode.
						if (errno == -126) {
							handleData.onStatusCode(errno);
						} else if (errno == -701 || errno == -700) {
							CheatInfo info = CheatInfo.fromJSON(response);
							handleData.onCheatOrder(errno, info);
						} else if (errno == -720) {
							RepeatedOrderInfo info = RepeatedOrderInfo.fromJson(response);
							// 存在重复订单
							handleData.onRepeatedOrder(errno, info);
						} else {
							if (errno == 0) {
								SuccessInfo info = SuccessInfo.fromJson(response);
								// Even with errno 0, a missing SuccessInfo or an order id of "-1"
								// is reported as status -1 instead of a result.
								if (info != null && !"-1".equals(info.getOrderId())) {
									handleData.onResult(info);
								} else {
									handleData.onStatusCode(-1);
								}
							} else {
								handleData.onStatusCode(errno);
								// For -105 the status callback runs first and a toast follows; a
								// failure of that toast is caught and only printed, so it cannot
								// break the callback path.
								if (errno == -105) {
									try {
										APIProxy.res().toast("当前城市不支持打车");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
						}
					}

				}
			}

			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
				// All three failure forms go through handleFailure, so they always show the
				// network error toast, even when no callback was supplied.
				handleFailure(handleData);
			}

			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				handleFailure(handleData);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handleFailure(handleData);
			}

			private void handleFailure(final ResultCallback<SuccessInfo> handleData) {
				ToastHelper.showLongToast(ServerError.getNetworkErrorMessage());
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		};

		String url = ApiUrls.getSendOrderUrl();
		return sendRequest(url, params, userReqJsonHttpResponseHandler);
	}
	
	
	
	/**
	 * 根据bduss获取PassUserInfo
	 */
	public AsyncHttpClient login(String bduss, final ResultCallback<TaxiUserInfo> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				ServerError serverError = ServerError.fromJson(response);
				// When the error section cannot be parsed, -1 is reported; a nonzero errno is
				// passed on unchanged as the status.
				if (serverError == null) {
					if (handleData != null) {
						handleData.onStatusCode(-1);
					}
				} else if (serverError.getErrno() != 0) {
					handleData.onStatusCode(serverError.getErrno());
				} else {
					DebugLog.logDebug("login", "[login]response:" + response.toString());
					// With errno 0 but no parsable user data, nothing is reported to the callback.
					PassUserInfo passBduss = PassUserInfo.parseFromJson(response);
					
					if (passBduss != null) {
						// The phone and pass data are stored on the singleton, and that same
						// singleton is what onResult receives, so the caller gets the shared
						// object, not a copy.
						TaxiUserInfo mUserInfo = TaxiUserInfo.getInstance();
						mUserInfo.setUserTel(passBduss.getPhone());
						mUserInfo.setPassBduss(passBduss);
						if (handleData != null) {
							handleData.onResult(mUserInfo);
						}
					}
					
				}
				
			}

			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
				super.onFailure(e1, errorResponse);
				// Only the JSONObject failure form is overridden here; the other failure forms
				// fall back to JsonResponseHandler's own behaviour.
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getPassBdussUrl();
		RequestParams params = RequestFactory.bdussParams(bduss);
		return sendRequest(url, params, responseHandler);
	}
	
	public AsyncHttpClient getDriverKpi(String driverId, final ResultCallback<DriverKpiInfo> handleData) {

		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "getDriverKpi:"+response.toString());
				DriverKpiInfo kpiInfo = DriverKpiInfo.createFromJson(response);
				// A reply that does not parse is dropped with no callback; only transport failures
				// report -1. getMySos follows the same rule; getRateList reports -1 for it.
				if (kpiInfo != null && handleData != null) {
					handleData.onResult(kpiInfo);
				}
				
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
	
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
	
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getDriverKpiUrl();
		// Only the driver id is sent.
		RequestParams params = RequestFactory.driverIdParams(driverId);
		return sendRequest(url, params, responseHandler);
	}
	
	public AsyncHttpClient getMySos(String phone, String bduss, final ResultCallback<SosInfo> handleData) {
		DebugLog.logError("devlog10", "call getMySos, phone:"+phone);
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "getMySos:"+response.toString());
				// A reply that cannot be parsed is dropped with no callback, as in getDriverKpi.
				SosInfo info = SosInfo.createFromJson(response);
				if (info != null && handleData != null) {
					handleData.onResult(info);
				}
				
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
	
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
	
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getMySosUrl();
		RequestParams params = RequestFactory.phoneBdussParams(phone, bduss);
		// refreshUserInfo calls this with exactly one of phone or bduss filled and the other
		// empty, depending on its mode.
		return sendRequest(url, params, responseHandler);
		
	}
	
	public AsyncHttpClient getRateList(String driverPhone, final int pageNum, final ResultCallback<RateListInfo> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "postRateList:"+response.toString() + "pageNum:" +pageNum);
				// pageNum is used only for the request parameters and the log line; the reply is
				// parsed the same way whatever the page.
				RateListInfo info = RateListInfo.fromJson(response);
				if (info != null && handleData != null) {
					handleData.onResult(info);
				} else if (handleData != null) {
					handleData.onStatusCode(-1);
				}
				
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
	
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
	
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getRateListUrl();
		RequestParams params = RequestFactory.driverOrderPageParams(driverPhone, pageNum);
		return sendRequest(url, params, responseHandler);
	}
	
	public AsyncHttpClient postRateOrder(String orderId, int score, String content, final ResultCallback<ServerError> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "postRateOrder:"+response.toString());
				// The parsed error section goes to onResult even when it is null or carries a
				// nonzero errno, so the caller must check errno itself; only transport failures
				// arrive as status -1.
				ServerError serverError = ServerError.fromJson(response);
				if (handleData != null) {
					handleData.onResult(serverError);
				}
				
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
	
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
	
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getRateOrderUrl();
		RequestParams params = RequestFactory.rateParams(orderId, score, content);
		return sendRequest(url, params, responseHandler);
		
	}
	
	public AsyncHttpClient postAppealOrder(String orderId, int appealType, String appealText, final ResultCallback<ServerError> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "postAppealOrder:"+response.toString());
				// As with postRateOrder, success and server-side rejection both reach onResult,
				// and the caller tells them apart by errno.
				ServerError serverError = ServerError.fromJson(response);
				if (handleData != null) {
					handleData.onResult(serverError);
				}
				
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
	
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
	
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getAppealOrderUrl();
		RequestParams params = RequestFactory.appealParams(orderId, appealType, appealText);
		return sendRequest(url, params, responseHandler);
	}
	
	public AsyncHttpClient confirmOrder(String orderId, String comment,  final ResultCallback<ServerError> handleData) {
		// The reply is handled the same way as in postRateOrder: the parsed error section,
		// possibly null, goes to onResult.
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog10", "postConfirmOrder:"+response.toString());
				ServerError serverError = ServerError.fromJson(response);
				if (handleData != null) {
					handleData.onResult(serverError);
				}
				
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
	
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
	
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
				
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		DebugLog.logError("devlog10", "cofirm order id:" + orderId);
		DebugLog.logError("devlog10", "cofirm order type:" + comment);
		String url = ApiUrls.getConfirmOrderUrl();
		RequestParams params = RequestFactory.commentParams(orderId, comment);
		return sendRequest(url, params, responseHandler);
		
	}
	
	public boolean pollDriverReply(String orderId, String bdussId, final ResultCallback<ReplyInfo> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				ReplyInfo info = ReplyInfo.fromJson(response);
				DebugLog.logDebug("devlog", "DriverReply: "+ response + "info:" + info);
				// Example: after a reset, the first parsed reply makes addAndGet return 1 and is
				// delivered; a second reply returns 2 and is ignored. Replies that do not parse
				// never advance the counter.
				if (info != null && handleData != null) {
					// 只回调第一次成功的应答
					int res = requestCounter.addAndGet(1);
					if (res == 1) {
						handleData.onResult(info);
					}
				}
				
			}
				
			// No failure reaches the callback here; the caller learns only from the boolean return
			// whether the poll was sent.
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
			}
	
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		// The new counter is assigned before the request goes out, so every poll starts counting
		// from zero.
		requestCounter = new AtomicInteger(0);
		String url = ApiUrls.getPollOrderUrl();
		RequestParams params = RequestFactory.orderBdussParams(orderId, bdussId);
		return sendRequestIfOnline(url, params, responseHandler);
	}
	
	
	public boolean pollTaxiPosition(String orderId, final ResultCallback<RealtimeTaxiInfo> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
				
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				DebugLog.logError("devlog9", "requestTaxiPos:"+response.toString() );
				RealtimeTaxiInfo info = RealtimeTaxiInfo.fromJson(response);
				// Replies that cannot be parsed, and every failure below, are only logged; the
				// callback hears only about successful parses.
				if (info != null && handleData != null) {
					handleData.onResult(info);
				}
			}
				
			@Override
			public void onFailure(Throwable e1, JSONArray errorResponse) {
				super.onFailure(e1, errorResponse);
				DebugLog.logError("devlog9", "requestTaxiPos:"+errorResponse.toString() );
			}
	
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		// getCurLocation is called with null, and its current coordinates are sent together with
		// the order id; the values are taken as they are, without a validity check.
		LocationManager.LocData locData = LocationManager.getInstance().getCurLocation(null);
		double longitude = locData.longitude;
		double latitude = locData.latitude;
		String url = ApiUrls.getTaxiPosUrl();
		RequestParams params = RequestFactory.orderLocationParams(orderId, String.valueOf(longitude), String.valueOf(latitude));
		return sendRequestIfOnline(url, params, responseHandler);
	}
	
	/**
	 * Returns null for null input. Otherwise it form-encodes the value as UTF-8, so "a b&c"
	 * becomes "a+b%26c". UTF-8 is always supported in Java, so the fallback to the raw value is
	 * not reached in practice.
	 */
	public static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public void bindPhone() {
		DebugLog.logDebug("devlog", "bindPhone");

		// Builds the URL of the phone-binding page. Only bduss and the device name go through
		// encodeParam; every other value is appended as returned by the system API, and loc and c
		// are left empty.
		StringBuilder jurl = new StringBuilder();
		jurl.append("https://i.map.example/api/page/verify/mobile?");
		jurl.append("jurl=");
		jurl.append("bdapi://taxiBindSuccess");
		jurl.append("&bduss=");
		jurl.append(encodeParam(ComAPIManager.getComAPIManager().getSettingsAPI().getBDUSS()));
		jurl.append("&mb=");
		jurl.append(encodeParam(ComAPIManager.getComAPIManager().getSystemAPI().getDeviceName()));
		jurl.append("&os=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getOsName());
		jurl.append("&sv=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getAppVersion());
		jurl.append("&net=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getNetworkType());
		jurl.append("&resid=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getResId());
		jurl.append("&cuid=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getCuid());
		jurl.append("&channel=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getChannel());
		jurl.append("&screen=");
		jurl.append("(" + ComAPIManager.getComAPIManager().getSystemAPI().getScreenWidth() + "," + ComAPIManager.getComAPIManager().getSystemAPI().getScreenHeight() + ")");
		jurl.append("&dpi=");
		jurl.append("(" + ComAPIManager.getComAPIManager().getSystemAPI().getScreenXDpi() + "," + ComAPIManager.getComAPIManager().getSystemAPI().getScreenYDpi() + ")");
		jurl.append("&ver=");
		jurl.append(ComAPIManager.getComAPIManager().getSystemAPI().getOsVersion());
		jurl.append("&ctm=1386838081.576000");
		jurl.append("&loc=");
		jurl.append("&c=");

	    // Asks the "mainmap" component to open its user-center webview page with the built URL and
	    // a fixed title.
	    ComRequest request = new DefaultComRequestFactory().newComRequest(
				"mainmap", "DISPATCH");
		ComBaseParams params = new ComBaseParams();
		params.setTargetParameter("user_center_webview_page");
		params.putBaseParameter("webview_url", jurl.toString());
		params.putBaseParameter("webview_title", "绑定手机号");
		request.setParams(params);
		try {
			// A ComException from dispatch is swallowed, so the service is marked enabled below
			// even if the page could not be opened.
			ComponentManager.getComponentManager().dispatch(request);
		} catch (ComException e) {
		}
		TaxiUserInfo.getInstance().setServiceEnabled(true);
	
	}
	
	public void refreshUserInfo(final int mode) {
    	TaxiUserInfo userInfo = TaxiUserInfo.getInstance();
    	String phone = "";
    	String bduss = "";
    	//mode=0 使用bduss，否则使用手机号
    	//手机号先从getInstance（）中获得，如果没有，就从本地获取
    	if (0 == mode) {
    		bduss = userInfo.getBduss();
    	} else {
    		phone = userInfo.getUserTel();
    		if (TextUtils.isEmpty(phone)) {
    			phone = TaxiPrefs.getPhoneNum(APIProxy.res().getBaseActivity());
    		}
    	}
    	//调用一次getMySos，刷新紧急联系人信息
    	ResultCallback<SosInfo> handleData = new ResultCallback<SosInfo>() {
    		@Override
    		public void onResult(SosInfo data) {
    			TaxiUserInfo.getInstance().setSosInfo(data);
    		}
    		@Override
    		public void onStatusCode(int statusCode) {
    		}
    	};
    	// Goes through the singleton, which is this same instance; if the network is down,
    	// getMySos shows a toast and nothing is refreshed.
    	TaxiApi.getInstance().getMySos(phone, bduss, handleData);
    }
	/**
	 * 检测版本是否可用
	 */
	public boolean checkVersion(String version, String cityId, final ResultCallback<Integer> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// optInt returns 0 when "enable" is missing or not a number, so a reply without
				// the key is delivered as 0.
				int value = response.optInt("enable");
				DebugLog.logError("devversion", "onSuccess = " + value);
				if (handleData != null) {
					handleData.onResult(value);
				}
			}
			
			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
				super.onFailure(e1, errorResponse);
				DebugLog.logError("devversion", "onFailure");
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
				
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getPassengerVersionCheckUrl();
		RequestParams params = RequestFactory.versionParams(version, cityId);
		return sendRequestIfOnline(url, params, responseHandler);
	
	}
	
	/**
	 * 去付款
	 */
	public boolean payOrder(String orderId, String amount, final ResultCallback<PayOrderInfo> handleData) {
		JsonResponseHandler responseHandler = new JsonResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				PayOrderInfo payOrderInfo = PayOrderInfo.createFromJson(response);
				// PayOrderInfo is passed to onResult even when it could not be parsed and is null,
				// so the caller must check it before use.
				if (handleData != null) {
					handleData.onResult(payOrderInfo);
				}
				
			}

			@Override
			public void onFailure(Throwable e1, JSONObject errorResponse) {
				super.onFailure(e1, errorResponse);
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				if (handleData != null) {
					handleData.onStatusCode(-1);
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
		String url = ApiUrls.getMakePayOrderUrl();
		RequestParams params = RequestFactory.payParams(orderId, amount);
		
		// Returns false, after the offline toast, when the request could not be sent.
		return sendRequestIfOnline(url, params, responseHandler);
	}
}
