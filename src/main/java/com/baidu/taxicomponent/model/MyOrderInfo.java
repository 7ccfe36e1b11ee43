/*
 * Parses an order-list response into a MyOrderInfo that holds paging values and a list of
 * OrderItem objects, each carrying its own list of PayInfoItem entries. createFromJSON reads the
 * required info object and its order_info array, and hands each element to
 * OrderItem.createFromJSON. That method in turn passes each pay_info element to
 * PayInfoItem.createFromJSON through addPayInfo. A failure at the outer level discards the whole
 * MyOrderInfo, while a failure inside one order only makes that order null. The objects are plain
 * mutable holders with no synchronization.
 */
package com.baidu.taxicomponent.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单类表信息
 * 
 *
 */
public class MyOrderInfo extends JsonUtils {

	// order_id的最大值
	private String maxId;
	// 订单总数
	private String totalNum;
	// 当次拉取的订单数
	private int orderNum = 0;
	// 单个订单信息
	private List<OrderItem> orderInfoList = new ArrayList<OrderItem>();
	
	public String getMaxId() {
		return maxId;
	}

	public void setMaxId(String maxId) {
		this.maxId = maxId;
	}
	
	public String getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public List<OrderItem> getOrderInfoList() {
		return orderInfoList;
	}

	/**
	 * Stores the given reference directly; createFromJSON replaces the initial empty list through
	 * this setter, and getOrderInfoList hands back that same list object.
	 */
	public void setOrderInfoList(List<OrderItem> orderInfo) {
		this.orderInfoList = orderInfo;
	}
	
	/**
	 * JSON解析为myOrderInfo型数据
	 * 
	 * @param jsonObject
	 * @return myOrderInfo
	 */
	public static MyOrderInfo createFromJSON(JSONObject jsonObject) {
		if (jsonObject == null) {
			Log.e("MyOrderInfo", "MyOrderInfo createFormJSON jsonobject is null");
			return null;
		}
		// 初始化
		MyOrderInfo	myOrderInfo = new MyOrderInfo();
		
		// 尝试解析JSON数据到MyOrderInfo
		try {
			// 获取Info字段，不存在抛异常
			JSONObject infoJsonObject = jsonObject.getJSONObject("info");
			
			// 获取JSON中字段数据，若失败抛异常
			String maxId = infoJsonObject.getString("max_id");
			// max_id and total_num are required: getString throws when either key is missing, and
			// the catch below turns that into a null result. A numeric value is coerced to its
			// string form, so 20 is stored as "20".
			myOrderInfo.setMaxId(maxId);
			
			String totalNum = infoJsonObject.getString("total_num");
			myOrderInfo.setTotalNum(totalNum);
			
			// 所有integer型数据要判断是否存在该字段
			int orderNum = getIntOrDefault(infoJsonObject, "order_num", 0);
			// order_num is passed 0 as its default and is kept apart from the length of
			// order_info; nothing here checks that the two agree.
			myOrderInfo.setOrderNum(orderNum);
			
			// 逐条解析订单项
			JSONArray orderInfoArray = infoJsonObject.getJSONArray("order_info");
			
			// The getJSONArray call above throws when order_info is missing or is not an array,
			// which nulls the whole result; an empty array yields an empty list rather than null.
			ArrayList<OrderItem> orderInfoList = new ArrayList<OrderItem>();
			
			for (int i = 0; i < orderInfoArray.length(); i++) {
				JSONObject orderItemJsonObject = orderInfoArray.getJSONObject(i);
				// A non-object element makes getJSONObject throw and fails the whole parse. An
				// object that OrderItem.createFromJSON cannot read comes back as null and is still
				// added, so the list keeps one entry per element: three elements with the second
				// lacking driver_name give [item, null, item].
				OrderItem orderItem = OrderItem.createFromJSON(orderItemJsonObject);
				
				orderInfoList.add(orderItem);
			}
			
			myOrderInfo.setOrderInfoList(orderInfoList);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, not only JSONException, discards the partly filled object, so callers
			// get either a fully parsed MyOrderInfo or null.
			myOrderInfo = null;
		}
		
		return myOrderInfo;
	}
	
	/** 
	 * MyOrderInfo内部类，定义具体的orderItem类
	 *
	 */
	public static class OrderItem{
		
		// order的唯一id
		private String itemId;
		// order的id类型
		private String orderId;
		// order的创建时间
		private int createTime;
		// order的订单类型
		private String srcType;
		// order的司机姓名
		private String driverName;
		// order的司机电话
		private String driverPhone;
		// order的车牌信息
		private String taxiNo;
		// 该订单对应的司机的响应速度
		private String responseSpeed;
		// 订单类型（1：实时，2：预约）
		private String orderType;
		// 预约订单可被抢乘时间（unix 时间戳）
		private int reserveTime;
		// 预约单可被抢乘具体时间
		private String reserveTimeStr;
		// 创建时间
		private String createTimeStr;
		// 订单状态,1:待抢单,2:已被抢,3:已过期订单
		private int status;
		// 订单好评数
		private int praiseNum;
		// 预订时的叫车人数
		private int orderNum;
		// 公司
		private String taxiCompany;
		
		// 支付方式列表
		private ArrayList<PayInfoItem> payInfoList = new ArrayList<PayInfoItem>();
		
		/**
		 * 添加一个PayInfoItem信息到list
		 * @params jsonObject 包括了PayInfoItem的JSONObject数据
		 */
		public void addPayInfo(JSONObject jsonObject) {
			// optJSONObject in createFromJSON can pass null here, and PayInfoItem.createFromJSON
			// returns null for a null or incomplete object. That null is appended as is, so
			// payInfoList has one entry per pay_info element.
			PayInfoItem payInfoItem = PayInfoItem.createFromJSON(jsonObject);
			payInfoList.add(payInfoItem);
		}
		
		/**
		* 返回类型为PayInfoItem的List，用于获取payInfoList的数据。
		*
		* @return List<PayInfoItem> item的实例化对象。
		*/
		public ArrayList<PayInfoItem> getPayInfoList(){
			// Returns the field itself rather than a copy, so a caller that changes the list
			// changes this item.
			return payInfoList;
		}
		
		/**
		* 返回整型的Int，用于获取orderNum中的数据。
		*
		* @return int 叫车人数。
		*/
		public int getOrderNum(){
			return orderNum;
		}
		
		/**
		* 设置整型变量orderNum的值。
		*
		* @param int 叫车人数。
		*/
		public void setOrderNum(int num){
			this.orderNum = num;
		}
		/**
		* 返回String型的数，用于获取tacxiCompany中的数据。
		*
		* @return String 出租车公司的信息。
		*/
		public String getTaxiCompany(){
			return taxiCompany;
		}
		
		/**
		* 设置String变量taxiCompany的值。
		*
		* @param String 出租车公司的信息。
		*/
		public void setTaxiCompany(String company){
			this.taxiCompany = company;
		}
		/**
		* 返回整型的数，用于获取praiseNum中的数据。
		*
		* @return int 订单好评数。
		*/
		public int getPraiseNum(){
			return praiseNum;
		}
		
		/**
		* 设置整型变量PraiseNum的值。
		*
		* @param int 订单好评数。
		*/
		public void setPraiseNum(int num){
			this.praiseNum = num;
		}
		
		// 支付状态
		private int payStatus;
		
		/**
		* 返回整型的Int，用于获取payStatus中的数据。
		*
		* @return int 支付状态的值，用于判断是否支付完成。
		*/
		public int getPayStatus(){
			return payStatus;
		}
		
		/**
		* 设置整型变量payStatus的值。
		*
		* @param int 支付状态，是否已支付。
		*/
		public void setPayStatus(int status){
			this.payStatus = status;
		}
		
		/**
		 * 订单状态文案1，运营上的话术,展示在订单状态栏。
		 * @params 
		 */
		private String orderStatusText1;
		
		/**
		* 返回String型的数据，用于获取orderStatusText1中的数据。
		*
		* @return String 订单状态运营话术。
		*/
		public String getOrderStatusText1(){
			return orderStatusText1;
		}
		
		/**
		* 设置String型变量orderStatusText1的值。
		*
		* @param String 订单状态。
		*/
		public void setOrderStatusText1(String text1){
			this.orderStatusText1 = text1;
		}
		
		/**
		 * 订单状态文案2，运营上的话术,描述订单状态的话术。
		 * @params 
		 */
		private String orderStatusText2;
		
		/**
		* 返回String型的数据，用于获取orderStatusText2中的数据。
		*
		* @return String 订单状态运营话术。
		*/
		public String getOrderStatusText2(){
			return orderStatusText2;
		}
		
		/**
		* 设置String型变量orderStatusText2的值。
		*
		* @param String 订单状态。
		*/
		public void setOrderStatusText2(String text2){
			this.orderStatusText2 = text2;
		}
		
		/**
		* 返回String型的数据，用于获取reserveTimeStr中的数据。
		*
		* @return String 具体可抢乘订单的时间。
		*/
		public String getReserveTimeStr(){
			return reserveTimeStr;
		}
		
		/**
		* 设置String型变量reservTimeStr的值。
		*
		* @param String 具体可抢乘订单的时间。
		*/
		public void setReserveTimeStr(String reserveTimeStr){
			this.reserveTimeStr = reserveTimeStr;
		}
		
		/**
		* 返回String型的createTimeStr，用于获取order创建时间的数据。
		*
		* @return String 订单创建时间的具体显示字段。
		*/
		public String getCreateTimeStr(){
			return createTimeStr;
		}
		
		/**
		* 设置String型的createTimeStr，用于显示创建时间的具体信息。
		*
		* @param String 订单创建时间的具体显示字段。
		*/
		public void setCreateTimeStr(String createTimeStr){
			this.createTimeStr = createTimeStr;
		}
		
		/**
		* 设置订单状态。
		*
		* @param int 订单状态
		*/
		public void setStatus(int status) {
			this.status = status;
		}
		
		/**
		 * 检查订单是否过期
		 *   
		 * @param currentTime 当前时间
		 * @return 过期返回true，否则false
		 */
		public boolean isExpired(int currentTime) {
			// Uses a strict greater-than on plain ints. With reserveTime 1000, a currentTime of
			// 1000 gives false and 1001 gives true. createFromJSON passes 0 as the default for
			// reserve_time, so an item holding that 0 reports expired for any positive
			// currentTime.
			return currentTime > getReserveTime();
		}
		
		/**
		 * 检查订单状态是否为2
		 *   
		 * @return 是返回true，否则false
		 */
		public boolean isStatusReady() {
			// The field comment lists 2 as an order that has been taken. createFromJSON passes 3
			// as the status default, and an item holding 3 is not ready.
			return (status == 2);
		}
		
		/**
		 * 订单类型为1且状态为2时返回true
		 * 
		 * @return 满足返回true，否则false
		 */
		public boolean isPaidAndStatusReady() {
			// True only when orderType is the string "1" and status is 2; for example orderType
			// "2" with status 2 gives false.
			return isTypeOneOrder() && isStatusReady();
		}
		
		/**
		* 返回true/false,判断是否为实时订单。
		*
		* @return true/false, true为实时订单，false为预约订单。
		*/
		public boolean isTypeOneOrder(){
			boolean flag = false;
			// The literal is the receiver, so a null orderType gives false instead of throwing;
			// values such as "01" or " 1" also give false.
			if ("1".equals(orderType)) {
				flag = true;
			}
			return	flag;
		}
		/**
		* 设置订单类型。
		*
		* @param String 订单类型
		*/
		public void setOrderType(String orderType) {
			this.orderType = orderType;
		}
		
		/**
		* 返回订单可被处理的时间。
		*
		* @return int 可抢乘时间
		*/
		public int getReserveTime() {
			return reserveTime;
		}
		
		/**
		* 设置订单可被处理时间。
		*
		* @param int 可抢乘时间
		*/
		public void setReserveTime(int reserveTime) {
			this.reserveTime = reserveTime;
		}
		
		/**
		* 获取订单的唯一ID。
		*
		* @return item_id 获取订单的唯一id字段
		*/
		public String getItemId() {
			return itemId;
		}
		
		/**
		* 设置订单的唯一ID。
		*
		* @param item_id 订单的唯一id字段
		*/
		public void setItemId(String id) {
			this.itemId = id;
		}
		
		/**
		* 获取订单的ID。
		*
		* @return orderId 订单id信息。
		*/
		public String getOrderId() {
			return orderId;
		}
		
		/**
		* 设置订单的ID。
		*
		* @param orderId 订单的id信息。
		*/
		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}
		
		/**
		* 获取订单的创建时间。
		*
		* @return createTime 订单创建时间。
		*/
		public int getCreateTime() {
			return createTime;
		}
		
		/**
		* 设置订单的创建时间。
		*
		* @param createTime 订单创建时间。
		*/
		public void setCreateTime(int createTime) {
			this.createTime = createTime;
		}
		
		public void setSrcType(String srcType) {
			this.srcType = srcType;
		}
		
		/**
		* 获取订单对应的司机姓名。
		*
		* @return driverName 司机姓名。
		*/
		public String getDriverName() {
			return driverName;
		}
		
		/**
		* 设置订单对应的司机姓名。
		*
		* @param driverName 司机姓名。
		*/
		public void setDriverName(String driverName) {
			this.driverName = driverName;
		}
		
		/**
		* 获取订单对应的司机电话信息。
		*
		* @return driverPhone 司机电话号码。
		*/
		public String getDriverPhone() {
			return driverPhone;
		}
		
		/**
		* 设置订单对应的司机电话信息。
		*
		* @param driverPhone 司机电话号码。
		*/
		public void setDriverPhone(String driverPhone) {
			this.driverPhone = driverPhone;
		}
		
		/**
		* 获取订单对应司机的车辆信息。
		*
		* @return taxiNo 司机的车牌信息。
		*/
		public String getTaxiNo() {
			return taxiNo;
		}
		
		/**
		* 设置订单对应司机的车辆信息。
		*
		* @param taxiNo 司机的车牌信息。
		*/
		public void setTaxiNo(String taxiNo) {
			this.taxiNo = taxiNo;
		}
		
		/**
		* 设置订单对应的司机的响应速度。
		*
		* @param responseSpeed 该司机的响应速度。
		*/
		public void setResponseSpeed(String responseSpeed) {
			this.responseSpeed = responseSpeed;
		}

		/**
		 * JSON解析为orderItem型数据
		 * 
		 * @param jsonObject
		 * @return OrderItem
		 */
		public static OrderItem createFromJSON(JSONObject jsonObject) {
			if (jsonObject == null) {
				Log.e("MyOrderInfo", "MyOrderItem createFormJSON jsonobject is null");
				return null;
			}

			OrderItem myOrderItem = new OrderItem();
			// The eight keys read with unguarded getString calls are required: id, order_id,
			// src_type, driver_name, driver_phone, taxi_no, response_speed and order_type. If any
			// of them is missing, the call throws and the catch makes the whole item null.
			try {
				// 获取item中的orderItem，并填充字段
				String id = jsonObject.getString("id");
				myOrderItem.setItemId(id);
				
				String orderId = jsonObject.getString("order_id");
				myOrderItem.setOrderId(orderId);
				
				// Integer fields go through getIntOrDefault with an explicit default: 0 for
				// create_time, reserve_time and pay_status, and 3 for status.
				int createTime = getIntOrDefault(jsonObject, "create_time", 0);
				myOrderItem.setCreateTime(createTime);
				
				String srcType = jsonObject.getString("src_type");
				myOrderItem.setSrcType(srcType);
				
				String driverName = jsonObject.getString("driver_name");
				myOrderItem.setDriverName(driverName);
				
				String driverPhone = jsonObject.getString("driver_phone");
				myOrderItem.setDriverPhone(driverPhone);
				
				String taxiNo = jsonObject.getString("taxi_no");
				myOrderItem.setTaxiNo(taxiNo);
				
				String responseSpeed = jsonObject.getString("response_speed");
				myOrderItem.setResponseSpeed(responseSpeed);
				
				String orderType = jsonObject.getString("order_type");
				myOrderItem.setOrderType(orderType);
				
				int reserveTime = getIntOrDefault(jsonObject, "reserve_time", 0);
				myOrderItem.setReserveTime(reserveTime);
				
				// 3 is the value the field comment gives for an expired order.
				int status = getIntOrDefault(jsonObject, "status", 3);
				myOrderItem.setStatus(status);
				
				// Optional fields are guarded with has(). When a key is absent the setter is never
				// called, so the field keeps its Java default (null for strings, 0 for ints)
				// rather than the default passed to the helper.
				if (jsonObject.has("create_time_str")) {
					String createTimeStr = jsonObject.getString("create_time_str");
					myOrderItem.setCreateTimeStr(createTimeStr);
				}

				if (jsonObject.has("reserve_time_str")) {
					String reserveTimeStr = jsonObject.getString("reserve_time_str");
					myOrderItem.setReserveTimeStr(reserveTimeStr);
				}
				
				int pay_status = getIntOrDefault(jsonObject, "pay_status", 0);
				myOrderItem.setPayStatus(pay_status);
				
				if (jsonObject.has("order_status_text1")) {
					String text1 = getStringOrDefault(jsonObject, "order_status_text1", "");
					myOrderItem.setOrderStatusText1(text1);
				}
				
				if (jsonObject.has("order_status_text2")) {
					String text2 = getStringOrDefault(jsonObject, "order_status_text2", "");
					myOrderItem.setOrderStatusText2(text2);
				}
				
				if (jsonObject.has("taxi_company")) {
					String company = getStringOrDefault(jsonObject, "taxi_company", "");
					myOrderItem.setTaxiCompany(company);
				}
				
				if (jsonObject.has("order_num")) {
					int orderNum = getIntOrDefault(jsonObject, "order_num", 0);
					myOrderItem.setOrderNum(orderNum);
				}
				
				if (jsonObject.has("praise_num")) {
					int praiseNum = getIntOrDefault(jsonObject, "praise_num", 0);
					myOrderItem.setPraiseNum(praiseNum);
				}
				
				// pay_info is optional, but when it is present it must be an array, or
				// getJSONArray throws and the item becomes null. Elements are read with
				// optJSONObject, which yields null for a non-object entry instead of throwing.
				if (jsonObject.has("pay_info")) {
					JSONArray jsonArray = jsonObject.getJSONArray("pay_info");
					for (int i = 0; i < jsonArray.length(); i++) {
						myOrderItem.addPayInfo(jsonArray.optJSONObject(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception discards the item; MyOrderInfo.createFromJSON still adds this null
				// to its list.
				myOrderItem = null;
			}
			
			return myOrderItem;
		}
	}

}
