package com.alvelix.lke.util;

import android.app.Activity;

import com.alvelix.lke.ApplicationController;
import com.alvelix.lke.network.ApiService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps region lists on the device with a salted signature, so changed or partly written lists are
 * not reused.
 */
public class RegionManager {

	/**
	 * Public function to load region data from server
	 * 
	 * @param activity Activity object to which this function called from
	 * @param service ApiService object to call apis
	 */
	public static void loadRegion(final Activity activity, ApiService service) {
		// get region version
		int version = getRegionVersion(activity);
		
		// check whether service object is null
		if(service == null) {
			service = new ApiService();
		}
		
		// read region data from server
		service.getRegionAll(activity, version, new ApiService.ApiCallback() {
			
			@Override
			public void onResult(boolean success, String message, JSONObject response) {
				try {
					
					// response is read only on success. data is saved only when Result is true and
					// a data object is present.
					if(!success) return;
					if(response.getBoolean("Result")) {
						JSONObject result = null;
						if(response.has("data")) {
							result = response.getJSONObject("data");
						}
						if(result != null) {
							// save region data
							saveRegion(activity, response, "data");
						}
					
					}
				}catch(JSONException ex) {
					// do nothing
				}
			}
		});
	}
	
	/**
	 * Public function to save region data on the device
	 * 
	 * @param activity Activity object to which this function called from
	 * @param data Response data from api returning
	 * @param node Data node name which will be processed
	 */
	public static void saveRegion(Activity activity, JSONObject data, String node) {
		JSONArray children = null;
		JSONObject child = null;
		String province = "";
		String city = "";
		String district = "";
		String signature = "";
		
		try {
			String saltKey = ApplicationController.getInstance().getSaltKey();
			
			// read province info
			JSONObject region = data.getJSONObject(node);
			// Each province becomes id,name joined by |, so ids and names must not contain ',' or
			// '|'.
			children = region.getJSONArray("one");
			
			// province data to string with format: id,name|id,name|...
			for(int i=0;i<children.length();i++) {
				child = children.getJSONObject(i);
				if(i == 0) {
					province = province + child.getString("id") + "," + child.getString("name");
				}else {
					province = province + "|" + child.getString("id") + "," + child.getString("name");
				}
			}
			
			// city and district data are in json format
			city = region.getJSONObject("two").toString();
			district = region.getJSONObject("three").toString();
			
			// save data on the device
			ProviderHelper.putValue(activity, "region_province", province);
			ProviderHelper.putValue(activity, "region_city", city);
			ProviderHelper.putValue(activity, "region_district", district);
			
			// The signature is regiontime,md5(province+salt),md5(city+salt),md5(district+salt). It
			// is written last: if regiontime is missing after the lists are stored, the old
			// signature stays and fails to match lists that changed.
			signature = "" + data.getInt("regiontime") + "," + 
					RequestHelper.md5(province + saltKey) + "," +
					RequestHelper.md5(city + saltKey) + "," +
					RequestHelper.md5(district + saltKey);
			ProviderHelper.putValue(activity, "region_lasttime", signature);
		}catch(JSONException ex) {
			// do nothing
		}
	}
	
	/**
	 * Public function to get version of existing region data
	 * 
	 * @param activity Activity object to which this function called from
	 */
	public static int getRegionVersion(Activity activity) {
		int version = 0;
		String province = "";
		String city = "";
		String district = "";
		String signature = "";
		
		try {
			province = ProviderHelper.getValue(activity, "region_province");
			city = ProviderHelper.getValue(activity, "region_city");
			district = ProviderHelper.getValue(activity, "region_district");
			signature = ProviderHelper.getValue(activity, "region_lasttime");
		}catch(Exception ex) {
			// do nothing
		}
		
		// A version of 0 means no usable cache. It is returned when a stored value is missing or
		// empty, when the signature does not have four parts, when a hash differs, or when the
		// version fails to parse.
		if(province == null || province.equals("") || 
				city == null || city.equals("") || 
				district == null || district.equals("") || 
				signature == null || signature.equals("")) return version;
		
		try {
			String saltKey = ApplicationController.getInstance().getSaltKey();
			String[] keys = signature.split(",");
			
			if(keys.length != 4) return version;
			
			if(!RequestHelper.md5(province + saltKey).equals(keys[1])) return version;
			if(!RequestHelper.md5(city + saltKey).equals(keys[2])) return version;
			if(!RequestHelper.md5(district + saltKey).equals(keys[3])) return version;
			
			version = Integer.valueOf(keys[0]);
		}catch(Exception ex) {
			// do nothing
		}
		
		return version;
	}
}
