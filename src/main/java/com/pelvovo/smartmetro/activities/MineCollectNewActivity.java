/*
 * Shows the user's saved favourites in a pull-to-refresh list. Pages are fetched through
 * GetFMListTask with (count, lastId, token, deviceID). A lastId of 0 means the first page, which
 * replaces the list and adapter; later pages append to the same list. Each successful response
 * supplies the next lastId and a hasElse flag that switches pull-up loading on or off. onResume
 * reloads from the start while isAskOnResume is true. A request-123/result-20 activity result
 * sends the delete fields through CreateFMTask, and a "-1" reply shows a toast and reloads the
 * first page.
 */
package com.pelvovo.smartmetro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.smartmetro.R;
import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.baseactivity.BaseActivity;
import com.pelvovo.smartmetro.dialogs.WaitingDialogManager;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.task.CreateFMTask;
import com.pelvovo.smartmetro.task.GetFMListTask;
import com.pelvovo.smartmetro.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MineCollectNewActivity extends BaseActivity implements
		GetFMListTask.OnGetFMListListener, XListView.IXListViewListener, CreateFMTask.OnCreateFMListener {
	private ImageView img_right;
	private TextView tv_title_header;
	private ImageView btn_left;
	private XListView xlv_collect;
	private GSAdapter adapter;
	/**
	 * The same list object is handed to GSAdapter, so appending here and calling
	 * notifyDataSetChanged shows new rows without a new adapter.
	 */
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private Boolean hasElse = false;
	/**
	 * Paging cursor: 0 asks for the first page, and each successful response replaces it with the
	 * server's next value.
	 */
	private int lastId = 0;
	/**
	 * Page size sent with every request.
	 */
	private int count = 20;
	private LinearLayout layout_empty;
	private SharedPreferences shared;
	private String token;
	private String deviceID;
	private int deletePosition = 0;
	private Boolean isAskOnResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_collect_new);
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		token = shared.getString("token", "");
		deviceID = MyApplication.getInstance().getUniqueID();
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reset before fetching so every resume rebuilds the first page and its adapter.
		if (isAskOnResume) {
			lastId = 0;
			askForData();
		}
		super.onResume();
	}

	private void initView() {
		tv_title_header = (TextView) findViewById(R.id.tv_title_header);
		tv_title_header.setText("收藏列表");
		btn_left = (ImageView) findViewById(R.id.img_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MineCollectNewActivity.this.finish();
			}
		});
		xlv_collect = (XListView) findViewById(R.id.xlv_collect);
		// Load-more stays off until a response reports hasElse.
		xlv_collect.setPullLoadEnable(false);
		xlv_collect.setPullRefreshEnable(true);
		xlv_collect.setXListViewListener(this);
		layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
		// INVISIBLE rather than GONE keeps the empty view's layout space reserved.
		layout_empty.setVisibility(View.INVISIBLE);
	}

	private void askForData() {
		GetFMListTask task = new GetFMListTask(this);
		task.setListener(this);
		task.execute(count, lastId, token, deviceID);
	}

	@Override
	public void onGetFMList(HashMap<String, Object> result) {
		// Only a 200 response updates the list, the cursor or the refresh indicators.
		int code = (Integer) result.get("code");
		if (code == 200) {
			hasElse = (Boolean) result.get("hasElse");
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> tempList = (List<HashMap<String, Object>>) result
					.get("list");
			int length = tempList.size();
			// Runs after hasElse is updated, so pull-up loading reflects this response's flag.
			onLoad();
			// First page: clears old rows and builds a new adapter. When nothing comes back, the
			// empty view shows and the list background turns transparent so the empty view shows
			// through.
			if (lastId == 0) {
				dataList.clear();
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				adapter = new GSAdapter(this, dataList);
				xlv_collect.setAdapter(adapter);
				if (dataList.size() == 0) {
					layout_empty.setVisibility(View.VISIBLE);
					xlv_collect.setBackgroundColor(Color.TRANSPARENT);
				} else {
					layout_empty.setVisibility(View.INVISIBLE);
					xlv_collect.setBackgroundColor(Color.WHITE);
				}
			} else {
				for (int i = 0; i < length; i++) {
					HashMap<String, Object> map = tempList.get(i);
					dataList.add(map);
				}
				// Later pages append to the shared list and only need a redraw.
				adapter.notifyDataSetChanged();
			}
			// Cast expects an Integer. The value becomes the cursor for the next onLoadMore.
			lastId = (Integer) result.get("lastId");
		}
	}

	@Override
	public void onRefresh() {
		// Clears hasElse so load-more stays off until the fresh first page reports otherwise.
		hasElse = false;
		lastId = 0;
		askForData();
	}

	@Override
	public void onLoadMore() {
		// Continues from the lastId kept by the previous response.
		askForData();
	}

	private void onLoad() {
		xlv_collect.stopRefresh();
		xlv_collect.stopLoadMore();
		xlv_collect.setRefreshTime();
		if (hasElse) {
			xlv_collect.setPullLoadEnable(true);
		} else {
			xlv_collect.setPullLoadEnable(false);
		}
	}

	/**
	 * Describes the favourite to remove; these three values are sent as-is through collect().
	 */
	private String deleteType = "";
	private String deleteContent = "";
	private String deleteName = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only for request code 123 returning result code 20.
		if (requestCode == 123 && 20 == resultCode) {
			collect(deleteType, deleteContent, deleteName);
			// The waiting dialog is dismissed in onCreateFM for both success and failure.
			WaitingDialogManager.show(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void collect(String type, String content, String name) {
		// Reads the token from preferences again rather than using the field set in onCreate.
		String token = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("token",
				"");
		CreateFMTask task = new CreateFMTask(this);
		task.setListener(this);
		// Parameter order must match what CreateFMTask expects: type, content, name, token, device
		// ID.
		task.execute(type, content, name, token, deviceID);
	}

	@Override
	public void onCreateFM(HashMap<String, Object> result) {
		int code = (Integer) result.get("code");
		if (code == 200) {
			String Result = (String) result.get("result");
			// "1" causes no visible change, "-1" confirms a deletion, and any other value only
			// dismisses the dialog.
			if (Result.equals("1")) {

			} else {
				if (Result.equals("-1")) {// 删除
					Toast.makeText(MineCollectNewActivity.this, "删除收藏成功",
							Toast.LENGTH_SHORT).show();
					// Restarts paging from the first page so the deleted row disappears.
					lastId = 0;
					askForData();
				}
			}
		} else {
			// Non-200 replies show the server's "message" text.
			String msg = (String) result.get("message");
			Toast.makeText(MineCollectNewActivity.this, msg, Toast.LENGTH_SHORT)
					.show();
		}
		WaitingDialogManager.dismiss();
	}

	public class GSAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private int resource;
		private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		private Context context;

		public GSAdapter(Context context,
				List<HashMap<String, Object>> dataList) {
			super(context, 0, dataList);
			this.context = context;
			// Keeps the caller's list reference, so changes to dataList are seen here.
			this.list = dataList;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> map = list.get(position);
			// Reuses recycled rows; a new row is inflated without a parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.collect_listview_item_new, null);
			}
			String type = (String) map.get("type");
			String createTime = (String) map.get("createTime");
			String s = (String) map.get("name");
			String content = (String) map.get("content");
			ImageView img_photo = (ImageView) convertView
					.findViewById(R.id.img_photo);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			tv_time.setText(createTime);
			// A recycled row may still show type 4's foreground image, so it is cleared; the other
			// types set a background instead.
			img_photo.setImageDrawable(null);
			// Type codes "1" to "8" choose the icon, and the name comes from the JSON in
			// "content". Other types leave the icon and name text as they were.
			if (type.equals("1")) {
				img_photo.setBackgroundResource(R.drawable.icon_pw);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					tv_name.setText(name);
				} catch (JSONException e) {
					// Malformed content JSON leaves the name text unchanged.
					e.printStackTrace();
				}
			} else if (type.equals("2")) {
				img_photo.setBackgroundResource(R.drawable.icon_sj);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					tv_name.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("3")) {
				img_photo.setBackgroundResource(R.drawable.icon_tg);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					tv_name.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("4")) {
				// Unlike the other types, this sets the foreground image.
				img_photo.setImageResource(R.drawable.icon_yhq);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					tv_name.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("5")) {
				img_photo.setBackgroundResource(R.drawable.icon_sg);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					tv_name.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("6")) {
				img_photo.setBackgroundResource(R.drawable.icon_bb);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					tv_name.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("7")) {
				img_photo.setBackgroundResource(R.drawable.icon_lx);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String startName = object.optString("nameStart");
					String endName = object.optString("nameEnd");
					String startLatitude = object.optString("latitudeStart");
					String startLongitude = object.optString("longitudeStart");
					String endLatitude = object.optString("latitudeEnd");
					String endLongitude = object.optString("longitudeEnd");
					// A route shows as start and end names joined by a dash, e.g. "A" and "B" give
					// "A-B".
					tv_name.setText(startName + "-" + endName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (type.equals("8")) {
				img_photo.setBackgroundResource(R.drawable.icon_poi);
				JSONObject object;
				try {
					object = new JSONObject(content);
					String id = object.optString("id");
					String name = object.optString("name");
					String cityName = object.optString("type");
					tv_name.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}
	}

}
