/*
 * Loads extended station details by ID from the SSIM GetStation_Ext_StationDetail service and
 * passes them to a listener as nested HashMaps. doInBackground posts the ID, or builds a local
 * Code 500 JSON result when MyApplication reports no network. onPostExecute parses a result string
 * of that shape. On Code 200 it fills the top-level map with station fields, then adds a lineList
 * of line entries and an exitList whose entries hold five sublists each. Any other code leads to a
 * toast, a message, or a call to jumpLogin. The listener is called without a null check, so
 * setListener must come first.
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
 * 车站详情
 * 
 */
public class GetStationDetailTask extends BaseTask {

	private String name = "/SWMS/SSIM/GetStation_Ext_StationDetail?";
	private Context mContext;
	private GetStationDetailTask.OnGetStationDetailListener listener;
	
	public GetStationDetailTask(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public void setListener(OnGetStationDetailListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result;
        if (MyApplication.isNetworkAvailable(mContext)) {
        	String id = (String) params[0];
        	String uri = "https://service.example" + name;
			uri = uri.concat("ID=" + id);
			// The ID is sent both in the query string and as a CreateParams pair.
			result = Utils.getSSLPost(uri,  CreateParams("ID", id));
        } else {
        	// The offline reply copies the server's Code and Message shape, so the Code 500 branch
        	// below handles it.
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
			// Both lists are built before the branch so that every branch that completes can
			// attach them; they are empty for any code other than 200.
			List<HashMap<String, Object>> lineList = new ArrayList<HashMap<String,Object>>();
			List<HashMap<String, Object>> exitList = new ArrayList<HashMap<String,Object>>();
			map.put("code", code);
			if (code == 200) {
				// On 200, Data must be an object that holds LineList and ExitList arrays, because
				// neither outer loop checks for null.
				JSONObject dataObject = object.optJSONObject("Data");
				String id =dataObject.optString("ID");
				String flag;
				// When isNull reports Flag as null, flag is set to an empty string instead of
				// being read with optString.
				if (dataObject.isNull("Flag")) {
					flag = "";
				} else {
					flag = dataObject.optString("Flag");
				}
				String name =dataObject.optString("Name");
				String englishName = dataObject.optString("EnglishName");
				String x = dataObject.optString("X");
				String y = dataObject.optString("Y");
				String coordType =dataObject.optString("CoordType");
				String stationWikiUrl =dataObject.optString("StationWikiUrl");
				String imageUrl =dataObject.optString("ImageUrl");
				String stationUrl =dataObject.optString("StationUrl");
				String StationMerchantUrl =dataObject.optString("StationMerchantUrl");
                String shareUrl = dataObject.optString("ShareUrl");
                String facilityUrl = dataObject.optString("FacilityUrl");
				
				// Station fields go into the same map as code, so a listener reads keys such as
				// englishName, shareUrl and facilityUrl at the top level.
				map.put("id",id);
				map.put("name",name);
				map.put("englishName",englishName);
				map.put("flag", flag);
				map.put("x",x);
				map.put("y",y);
				map.put("coordType",coordType);
				map.put("stationWikiUrl",stationWikiUrl);
				map.put("imageUrl",imageUrl);
				map.put("stationUrl",stationUrl);
				map.put("stationMerchantUrl",StationMerchantUrl);
				map.put("shareUrl",shareUrl);
				map.put("facilityUrl",facilityUrl);
				
				JSONArray array =dataObject.optJSONArray("LineList");
				// Each line becomes a map of id, typeName, handTime, endTime, way, startStation
				// and endStation, all read as strings.
				for(int i = 0; i < array.length(); i++) {
					JSONObject oneJSON = array.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String typeName = oneJSON.optString("TypeName");
					String handTime = oneJSON.optString("HandTime");
					String endTime = oneJSON.optString("EndTime");
					String way = oneJSON.optString("Way");
                    String startStation = oneJSON.optString("StartStation");
                    String endStation = oneJSON.optString("EndStation");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id",id1);
                    oneMap.put("typeName",typeName);
					oneMap.put("handTime",handTime);
					oneMap.put("endTime",endTime);
					oneMap.put("way",way);
                    oneMap.put("startStation",startStation);
                    oneMap.put("endStation",endStation);
					lineList.add(oneMap);
				}
				
				JSONArray exitarray =dataObject.optJSONArray("ExitList");
				// Each exit becomes a map of id, x, y, name, stationId and CoordType plus five
				// list keys. Example: an exit with three bus stations and no FacilityList yields a
				// busStationList of three and an empty facilityList.
				for(int i = 0; i < exitarray.length(); i++) {
					JSONObject oneJSON = exitarray.optJSONObject(i);
					String id1 = oneJSON.optString("ID");
					String x1 = oneJSON.optString("X");
					String y1 = oneJSON.optString("Y");
					String station_id = oneJSON.optString("StationID");
					String exitName = oneJSON.optString("Name");
					String coordType1 = oneJSON.optString("CoordType");
					
					HashMap<String, Object> oneMap = new HashMap<String, Object>();
					oneMap.put("id",id1);
					oneMap.put("x",x1);
					oneMap.put("y",y1);
					oneMap.put("name",exitName);
					oneMap.put("stationId",station_id);
					// This key keeps its capital C, unlike the top-level coordType, so readers of
					// exit maps must use CoordType.
					oneMap.put("CoordType",coordType1);
					
					// The sublists are allocated fresh for each exit, so exits never share a list,
					// and a list stays empty when its array is absent.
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
					
					// The null test in each loop condition lets an exit omit any of the five
					// arrays without an exception.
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
					// bike point entries also carry type.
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
						HashMap<String, Object> oneFacilitMap =  new HashMap<String, Object>();
						String id2 = oneFacilit.optString("ID");
						String name2 = oneFacilit.optString("Name");
						oneFacilitMap.put("id",id2);
						oneFacilitMap.put("name",name2);
						facilityList.add(oneFacilitMap);
					}
					
					// Bus line entries carry no id; busStationIDs stays a single string as sent.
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
				// The exact offline text is only toasted and kept out of the map; any other 500
				// message reaches the listener as message.
				if (msg.equals("请检查网络")) {
					ToastUtils.showToast(mContext, "请检查网络");
				} else {
					map.put("message", msg);
				}
			} else if (code == 101) {
				// Code 101 toasts a fixed login-expired text rather than the server text, still
				// stores the server text, then calls MyApplication.jumpLogin.
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, "账号登录过期，请重新登录");
				map.put("message", message);
				MyApplication.jumpLogin(mContext);
			} else {
				String message = object.getString("Message");
				ToastUtils.showToast(mContext, message);
				map.put("message", message);
			}
			// Added after the branch, so a non-200 reply that parses still delivers two empty
			// lists.
			map.put("lineList", lineList);
			map.put("exitList", exitList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after a JSONException too: a missing Message or a broken nested field leaves a
		// partly filled map, and unparsable text leaves it empty.
		listener.onGetStationDetail(map);
	}
	
	public interface OnGetStationDetailListener {
		void onGetStationDetail(HashMap<String, Object> map);
	}
}
