/*
 * Loads one station's details by ID from the SSIM GetStation service and hands them to a listener
 * as nested HashMaps. doInBackground posts the ID, or builds a local Code 500 JSON result when
 * MyApplication reports no network. onPostExecute parses a result string of that shape. On Code
 * 200 it copies the station's scalar fields into the top-level map, and builds a lineList of line
 * entries and an exitList whose entries each carry five sublists of nearby items. The listener set
 * through setListener receives the map in every case, so it must be set before the result step.
 */
package com.pelvovo.smartmetro.task;

import android.content.Context;

import com.pelvovo.smartmetro.application.MyApplication;
import com.pelvovo.smartmetro.json.JSONArray;
import com.pelvovo.smartmetro.json.JSONException;
import com.pelvovo.smartmetro.json.JSONObject;
import com.pelvovo.smartmetro.util.ToastUtils;
import com.pelvovo.smartmetro.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 车站新信息
 *  
 */
public class GetStationDetailNewTask extends BaseTask {

	private String name = "/SWMS/SSIM/GetStation?";
	private Context mContext;
	private GetStationDetailNewTask.OnGetStationDetailNewListener listener;
	
	public GetStationDetailNewTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnGetStationDetailNewListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
        	String id = (String) params[0];
        	String uri = "https://service.example" + name;
			uri = uri.concat("ID=" + id);
			// The ID is sent twice: once in the query string and once as a CreateParams pair.
			result = Utils.getSSLPost(uri,  CreateParams("ID", id));
        } else {
        	// The offline reply is shaped like a server reply, so onPostExecute routes it through
        	// its Code 500 branch.
        	JSONObject object = new JSONObject();
        	try {
				object.put("Code", 500);
				object.put("Message", "请检查网络");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	result =  object.toString();
        }
        return result;
	}

	@Override
	protected void onPostExecute(String result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject object = new JSONObject(result);
			int code = object.optInt("Code");
			// Both lists are created before the branch so that every completed branch can attach
			// them; they stay empty unless Code is 200.
			List<HashMap<String, Object>> lineList = new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> exitList = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				// On 200, Data must be an object holding LineList and ExitList arrays. Its scalar
				// fields share the top-level map with code, so a key such as id or name is never
				// nested.
				JSONObject dataObject = object.optJSONObject("Data");
				String id =dataObject.optString("ID");
				String flag =dataObject.optString("Flag");
				String name =dataObject.optString("Name");
				String x = dataObject.optString("X");
				String y = dataObject.optString("Y");
				String coordType =dataObject.optString("CoordType");
				String stationWikiUrl =dataObject.optString("StationWikiUrl");
				String imageUrl =dataObject.optString("ImageUrl");
				String stationUrl =dataObject.optString("StationUrl");
				String StationMerchantUrl =dataObject.optString("StationMerchantUrl");
				
				// Keys are stored in lower camel case; for example, StationMerchantUrl becomes
				// stationMerchantUrl.
				map.put("id",id);
				map.put("name",name);
				map.put("flag", flag);
				map.put("x",x);
				map.put("y",y);
				map.put("coordType",coordType);
				map.put("stationWikiUrl",stationWikiUrl);
				map.put("imageUrl",imageUrl);
				map.put("stationUrl",stationUrl);
				map.put("stationMerchantUrl",StationMerchantUrl);
				
				// LineList has no null guard, unlike the exit sublists, so it must be present on
				// 200. Each element becomes a map of id, handTime, endTime and way.
				JSONArray array =dataObject.optJSONArray("LineList");
				for(int i=0; i<array.length(); i++){			
					JSONObject oneJSON = array.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String handTime = oneJSON.optString("HandTime");
					String endTime = oneJSON.optString("EndTime");
					String way = oneJSON.optString("Way");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id",id1);
					oneMap.put("handTime",handTime);
					oneMap.put("endTime",endTime);
					oneMap.put("way",way);
					lineList.add(oneMap);
				}
				
				// Each exit becomes a map of id, x, y and name, plus five list keys. Example: an
				// exit with two landmarks and no BusLineList yields a landmarkList of two and an
				// empty busLineList.
				JSONArray exitarray =dataObject.optJSONArray("ExitList");
				for(int i=0; i<exitarray.length(); i++){			
					JSONObject oneJSON = exitarray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String x1 = oneJSON.optString("X");
					String y1 = oneJSON.optString("Y");
					String exitName = oneJSON.optString("Name");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id",id1);
					oneMap.put("x",x1);
					oneMap.put("y",y1);
					oneMap.put("name",exitName);
					
					// The sublists are created fresh for each exit, so no two exits share a list,
					// and a list stays empty when its JSON array is missing.
					ArrayList<HashMap<String, Object>> landmarkList=  new ArrayList<HashMap<String,Object>>();
					ArrayList<HashMap<String, Object>> busStationList=  new ArrayList<HashMap<String,Object>>();
					ArrayList<HashMap<String, Object>> bikePointList=  new ArrayList<HashMap<String,Object>>();
					ArrayList<HashMap<String, Object>> facilityList=  new ArrayList<HashMap<String,Object>>();
					ArrayList<HashMap<String, Object>> busLineList=  new ArrayList<HashMap<String,Object>>();
					
					JSONArray  landmarkarray = oneJSON.optJSONArray("LandmarkList");
					JSONArray  busStationarray = oneJSON.optJSONArray("BusStationList");
					JSONArray  bikePointarray = oneJSON.optJSONArray("BikePointList");
					JSONArray  facilityarray= oneJSON.optJSONArray("FacilityList");
					JSONArray  buslinearray = oneJSON.optJSONArray("BusLineList");
					
					// The null check sits in the loop condition, which lets an exit omit any of
					// its five arrays without an exception.
					for(int j = 0; landmarkarray != null && j < landmarkarray.length(); j++) {
						JSONObject oneLand = landmarkarray.optJSONObject(j);
						HashMap<String, Object> oneLandMark=  new HashMap<String, Object>();
						String id2 = oneLand.optString("ID");
						String name2 = oneLand.optString("Name");
						String type2 = oneLand.optString("Type");
						oneLandMark.put("id",id2);
						oneLandMark.put("name",name2);
						oneLandMark.put("type",type2);
						landmarkList.add(oneLandMark);
					}
					
					for(int j = 0; bikePointarray != null && j < bikePointarray.length(); j++) {
						JSONObject oneBike = bikePointarray.optJSONObject(j);
						HashMap<String, Object> oneBikeMap=  new HashMap<String, Object>();
						String id2 = oneBike.optString("ID");
						String name2 = oneBike.optString("Name");
						String type2 = oneBike.optString("Type");
						oneBikeMap.put("id",id2);
						oneBikeMap.put("name",name2);
						oneBikeMap.put("type",type2);
						bikePointList.add(oneBikeMap);
					}
					
					// Bus station and facility entries keep only id and name, while landmark and
					// bike point entries also keep type.
					for(int j = 0; busStationarray != null && j < busStationarray.length(); j++) {
						JSONObject oneBus = busStationarray.optJSONObject(j);
						HashMap<String, Object> oneBusMap=  new HashMap<String, Object>();
						String id2 = oneBus.optString("ID");
						String name2 = oneBus.optString("Name");
						oneBusMap.put("id",id2);
						oneBusMap.put("name",name2);
						busStationList.add(oneBusMap);
					}
					
					for(int j = 0; facilityarray != null && j < facilityarray.length(); j++) {
						JSONObject oneFacilit = facilityarray.optJSONObject(j);
						HashMap<String, Object> oneFacilitMap=  new HashMap<String, Object>();
						String id2 = oneFacilit.optString("ID");
						String name2 = oneFacilit.optString("Name");
						oneFacilitMap.put("id",id2);
						oneFacilitMap.put("name",name2);
						facilityList.add(oneFacilitMap);
					}
					
					// Bus line entries have no id; busStationIDs is kept as one unsplit string.
					for(int j = 0; buslinearray != null && j < buslinearray.length(); j++) {
						JSONObject oneBusLine = buslinearray.optJSONObject(j);
						HashMap<String, Object> oneBusLineMap=  new HashMap<String, Object>();
						String  name2 = oneBusLine.optString("Name");
						String  busStationIDs = oneBusLine.optString("BusStationIDs");
						String  type = oneBusLine.optString("Type");
						oneBusLineMap.put("name",name2);
						oneBusLineMap.put("busStationIDs",busStationIDs);
						oneBusLineMap.put("type",type);
						busLineList.add(oneBusLineMap);
					}
					oneMap.put("landmarkList",landmarkList);
					oneMap.put("busStationList",busStationList);
					oneMap.put("bikePointList",bikePointList);
					oneMap.put("facilityList",facilityList);
					oneMap.put("busLineList",busLineList);
					exitList.add(oneMap);
				}
			} else if (code == 500) {
				String msg = object.getString("Message");
				// The exact offline text only triggers a toast and is not put in the map; any
				// other 500 message reaches the listener as message.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				// Code 101 shows a fixed login-expired toast rather than the server text, stores
				// the server text, then calls MyApplication.jumpLogin.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Added after the branch, so every non-200 reply that parses still carries two empty
			// lists.
			map.put("lineList", lineList);
			map.put("exitList", exitList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException: the map then holds whatever was put before the
		// throw, which can be nothing.
		listener.onGetStationDetailNew(map);
	}
	
	public interface OnGetStationDetailNewListener {
		void onGetStationDetailNew(HashMap<String, Object> map);
	}
}
