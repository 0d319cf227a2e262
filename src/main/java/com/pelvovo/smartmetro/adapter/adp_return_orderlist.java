/*
 * Lists after-sale orders as plain text rows, starting from the orders of a server reply and
 * growing through addItem.
 */
package com.pelvovo.smartmetro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovo.smartmetro.bean.ReturnOrderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * After-sale order rows: code, status, count and total of each order.
 */
public class adp_return_orderlist extends BaseAdapter {
	private final Context context;
	private final List<ReturnOrderItem.Order> orders;

	public adp_return_orderlist(Context context, ReturnOrderItem item) {
		this.context = context;
		// Copies the reply's orders, so addItem changes only this adapter's list; the owner must
		// call notifyDataSetChanged afterwards.
		this.orders = new ArrayList<>(item.Data.Orders);
	}

	public void addItem(ReturnOrderItem.Order order) {
		orders.add(order);
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public ReturnOrderItem.Order getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are TextViews created here, so a recycled view is cast back and refilled, with
		// padding and text reset on every call.
		TextView row = convertView == null ? new TextView(context) : (TextView) convertView;
		row.setPadding(30, 30, 30, 30);
		ReturnOrderItem.Order order = getItem(position);
		// The code and status go on the first line, and the item count and total price on the
		// second.
		row.setText("订单号：" + order.Code + "    " + order.StatusDisplay + "\n共" + order.TotalCount + "件  合计：¥" + order.TotalPrice);
		return row;
	}
}
