package com.pelvovo.smartmetro.bean;

import java.util.List;

/**
 * The after-sale (return) orders reply, read by Gson: IsSuccess and Data.Orders, each order
 * with the fields an order carries in the order lists (ID, Code, StatusDisplay, TotalCount,
 * TotalPrice).
 */
public class ReturnOrderItem {
	public boolean IsSuccess;
	public DataBean Data;

	public static class DataBean {
		public List<Order> Orders;
	}

	public static class Order {
		public String ID, Code, StatusDisplay, TotalCount, TotalPrice;
	}
}
