/*
 * Builds parameter maps for server requests, each stamped with a uuid, Unix time and app version,
 * and given a sign value that is either the literal "debug" or the return of clsA.VgetAC over a
 * sign source plus the controller's secret key. The uuid comes from getUuid, which first reads the
 * encrypted uuidlog file under external storage and, on a miss, builds a device id and writes it
 * back encrypted. That file and the uuidusecode file both use the key from buildUuidKey, which
 * mixes the salt key with a slice of the APK signing key from getSignatureKey. The remaining
 * static helpers describe the device, write log files, parse cached region JSON and order JSON,
 * and hand out view ids.
 */
package com.alvelix.lke.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.alvelix.lke.ApplicationController;
import com.alvelix.ndk.clsA;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
	/**
	 * Fills the caller's map in place and returns that same instance. The sign entry is put only
	 * after the query string is built, so it is not hashed into itself unless the caller's map
	 * already held one.
	 */
	public static HashMap<String, String> buildSignedParams(Activity context, String action, HashMap<String, String> args) {
		args.put("Action", action);
		// 加入uuid
		args.put("uuid", ApplicationController.getInstance().getUuid());
		// 参数
		args.put("unix", Long.toString(currentUnixTime()));
		args.put("client", getClientName());
		args.put("client_ver", getClientVersion(context, true));
		// getAppVersion returns {code, name}, so appver gets the version name and appverc gets the
		// version code.
		String[] ver = getAppVersion(context);
		args.put("appver", ver[1]);
		args.put("appverc", ver[0]);
		// Sorted by key (ks=true) so the signed string does not depend on HashMap iteration order.
		// The sort is case-sensitive, so Action sorts before the lowercase keys: {unix=5,
		// Action=x} becomes Action=x&unix=5.
		String querystring = toQueryString(args, true);
        
		if (ApplicationController.getInstance().isDebugMode()){
			args.put("sign", "debug");
		}else{
			// The secret key is appended straight after the query string, with no separator,
			// before the whole string goes to clsA.VgetAC.
			String ndksign = clsA.VgetAC(querystring+ApplicationController.getInstance().getSecretKey(), ApplicationController.getInstance().getApplicationContext()); 
			args.put("sign", ndksign);
		} 
		return args;
	}
	 
	/**
	 * Unlike buildSignedParams, this starts a fresh map, never puts Action into it, and signs a
	 * plain concatenation instead of a query string.
	 */
	public static HashMap<String, String> buildBaseParams(Activity context, String action) {
		HashMap<String, String> args = new HashMap<String, String>();
		// 加入uuid
		args.put("uuid", ApplicationController.getInstance().getUuid());
		args.put("phone", "");
		// 参数
		args.put("unix", Long.toString(currentUnixTime()));
		args.put("appver", getAppVersion(context)[1]); 
		 
		// The order is fixed and has no separators, so changing it changes every sign. Example:
		// uuid "u1", phone "", unix "100", appver "2.0", action "Login" gives "u11002.0Login".
		String signSource = args.get("uuid").toString()+ args.get("phone").toString()+ args.get("unix").toString() + args.get("appver").toString() + action; 
		
		if (ApplicationController.getInstance().isDebugMode()){
			args.put("sign", "debug");
		}else{ 
			String ndksign = clsA.VgetAC(signSource+ApplicationController.getInstance().getSecretKey(), ApplicationController.getInstance().getApplicationContext()); 
			args.put("sign", ndksign); 
		} 
		return args;
	}
	
	public static long currentUnixTime() {
		// Integer division truncates the milliseconds to whole seconds.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * 产生不小于min、小于max的随机数[min,max)
	 */
	public static int randomInt(int max, int min) {
		Random rand = new Random();
		// The parameter order is (max, min), and max must exceed min or nextInt throws. Example:
		// randomInt(10, 3) calls nextInt(7), giving 0..6, so the result is 3..9.
		return rand.nextInt(max - min) + min;
	}

	public static String getClientName() {
		return "Android-" + Build.VERSION.RELEASE;
	}

	/**
	 * With IsMust, a DPI cached under "densityDpi" wins; otherwise the value from getDensityDpi
	 * is used and cached only when positive and IsMust is set.
	 */
	public static String getClientVersion(Activity context, boolean IsMust) {
		String dpistring = "";
		int screenDPI = 0;
		if (IsMust) {
			dpistring = ProviderHelper.getValue(context, "densityDpi");
			if (null != dpistring && !dpistring.equals("")) {
				try {
					// A non-numeric cached value is ignored and screenDPI stays 0, so the live
					// lookup below runs.
					screenDPI = Integer.valueOf(dpistring);
				} catch (Exception e) {
				}
			}
		}
		if (screenDPI<=0){
			// This calls the controller's getDensityDpi, not the method of the same name in this
			// class.
			screenDPI = ApplicationController.getInstance().getDensityDpi(context);
			if (screenDPI>0 && IsMust){ 
				ProviderHelper.putValue(context, "densityDpi", String.valueOf(screenDPI));
			}					
		}
		// Example result: MODEL (1080x1920)480dpi SDK28, with no space between the resolution and
		// the DPI number.
		return Build.MODEL + " (" + getScreenResolution(context) + ")" + screenDPI + "dpi" + " SDK" + Build.VERSION.SDK_INT;
	}

	/**
	 * 获取屏幕DPI
	 */
	@SuppressWarnings("unused")
	public static int getDensityDpi(Activity context) {
		// Returns 0 when the window manager or display lookup throws, so callers can treat values
		// of 0 or below as unknown.
		int density = 0;
		try {
			DisplayMetrics metric = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metric);
			density = metric.densityDpi;
		} catch (Exception e) {
			density = 0;
		}
		return density;
	}

	public static int[] getScreenSize(Activity context) {
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Width comes first and height second; getScreenResolution joins them as WxH.
		return new int[] { metric.widthPixels, metric.heightPixels };
	}

	public static String getScreenResolution(Activity context) {
		int[] wh = getScreenSize(context);
		return wh[0] + "x" + wh[1];
	}

	/**
	 * Returns {versionCode, versionName} as strings. It falls back to "1.0.0" when the name is
	 * null or empty, to 1 when the code is below 1, and to both when the package lookup throws.
	 */
	public static String[] getAppVersion(Activity context) { 
		String verName = "1.0.0";
		int verCode = 1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verName = info.versionName;
			verCode = info.versionCode;
			if (TextUtils.isEmpty(verName))
				verName = "1.0.0";
			if (verCode < 1)
				verCode = 1;
		} catch (Exception e) {
		}
		return new String[] { String.valueOf(verCode), verName };
	}

	/**
	 * Unlike getAppVersion, this has no fallback and returns -1 on failure.
	 */
	public static int getVersionCode(Activity context) {
		int verCode = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verCode = info.versionCode;
			return verCode;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The key is the salt key, plus ten middle characters of the signing-key string when that
	 * string is longer than 20 characters, plus clsA.VgetAK's return outside debug mode. Example:
	 * a 300-character string gives s = 145 and appends characters 145 to 154.
	 */
	public static String buildUuidKey() {
		String saltkey = ApplicationController.getInstance().getSaltKey();
		Context appContext = ApplicationController.getInstance().getApplicationContext();
	    String orgAC = getSignatureKey(appContext) ; 
		if (orgAC.length()>20){ 
			int s=(orgAC.length() / 2)-5;
			saltkey += orgAC.substring(s, s+10);
		}
		if (ApplicationController.getInstance().isDebugMode()){
			return saltkey;
		}else{
			String ndkak = clsA.VgetAK(appContext);
			return saltkey + ndkak;
		}	
	}

	/**
	 * Returns {uuid, path}. The path stays empty when the data directory cannot be created or an
	 * exception hits before it is set, and getUuid then skips writing. File lines are trimmed and
	 * joined with no separator.
	 */
	public static String[] loadStoredUuid() {
		String uuid = "";
		String filecontent = "";
		String filename = "";
		try {
			File f = new File(Environment.getExternalStorageDirectory(), ApplicationController.getInstance().getDefaultTag() + "/data");
			if (!f.exists())
				f.mkdirs();
			// Checked again because mkdirs may fail; without a directory no path is produced.
			if (f.exists()) {
				filename = f.getPath() + "/uuidlog";
			}
			if (!filename.equals("")) {
				f = new File(filename);
				if (f.isFile() && f.exists()) {
					InputStreamReader inputReader = new InputStreamReader(new FileInputStream(f), "UTF-8");
					BufferedReader bufReader = new BufferedReader(inputReader);
					for (String line = ""; (line = bufReader.readLine()) != null;) {
						filecontent += line.toString().trim();
					}
					inputReader.close();
				}
			}
		} catch (Exception e) {
			filecontent = "";
		}
		if (!filecontent.equals("")) {
			uuid = CryptoUtil.decode(filecontent, buildUuidKey(), true);
			// A null decode result or one shorter than 5 characters counts as no stored uuid.
			if (uuid == null || uuid.length() < 5) {
				uuid = "";
			}
		}
		return new String[] { uuid, filename };
	}

	/**
	 * On a miss, takes an id from getDeviceId2, which also caches it under "deviceid", then
	 * encrypts it with buildUuidKey and overwrites uuidlog. Write failures are ignored and the
	 * fresh id is still returned.
	 */
	public static String getUuid(Context context) {
		String s[] = loadStoredUuid();
		String uuid = s[0];
		String filename = s[1];
		if (uuid.equals("")) {
			uuid = getDeviceId2(context, true);
			if (!filename.equals("")) {
				String xuuid = CryptoUtil.encode(uuid, buildUuidKey(), 157680000, true);
				try (FileOutputStream fileOutStream = new FileOutputStream(filename)) {
					fileOutStream.write(xuuid.getBytes());
				} catch (Exception e) {
				}
			}
		}
		return uuid;
	}

	/**
	 * With p set, a cached deviceid longer than one character is returned unchanged, and any newly
	 * built id is stored back. Otherwise the id is built from the telephony device id, falling
	 * back to the Wi-Fi MAC address.
	 */
	public static String getDeviceId2(Context context, boolean p) {
		String pre = "";
		if (p) {
			String deviceid = ProviderHelper.getValue(context, "deviceid");
			if (deviceid != null && deviceid.length() > 1) {
				return deviceid;
			}
		}
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			pre = mTelephonyMgr.getDeviceId();
			if (pre == null || pre.length() == 0) {
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiMan != null) {
					pre = wifiMan.getConnectionInfo().getMacAddress();
				}
			}
		} catch (Exception e) {
			pre = null;
		}
		// A value made only of zeros counts as missing. "000000" is empty once its 0s are removed,
		// so it falls to the random-UUID branch, while "12345" becomes "12345_" plus a random
		// UUID.
		if (pre != null && pre.length() > 1 && pre.replace("0", "").length() != 0) {
			pre += "_" + randomUuid();
		} else {
			pre = randomUuid();
		}
		if (p) {
			ProviderHelper.putValue(context, "deviceid", pre);
		}
		return pre;
	}

	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 获取get参数(&name=value)
	 */
	public static String toQueryString(HashMap<String, String> params, boolean ks) {
		// Keys and values are joined raw with = and & and are not URL-encoded; ks turns on
		// case-sensitive key sorting.
		List<Map.Entry<String, String>> infoIds = new ArrayList<Map.Entry<String, String>>(params.entrySet());
		if (ks) {
			Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
				@Override
				public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
					return (o1.getKey()).toString().compareTo(o2.getKey());
				}
			});
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < infoIds.size(); i++) {
			Map.Entry<String, String> entry = infoIds.get(i);
			sb.append("&" + entry.getKey() + "=" + entry.getValue());
		}
		String querystring = sb.toString();
		// Drops the leading &. Callers must pass at least one entry, because substring(1) on an
		// empty string throws.
		querystring = querystring.substring(1);
		return querystring;
	}

	/**
	 * 获取query字符串的md5
	 */
	public static String buildSignedQuery(String action, HashMap<String, String> args) {
		// Adds Action to the caller's map in place and hashes the unsorted query, so with several
		// entries the result follows HashMap iteration order. markUcChecked passes a map holding
		// only Action, so its input is just Action=ProbaformulaAllData.
		args.put("Action", action);
		String querystring = toQueryString(args, false);
		return md5(querystring);
	}

	/**
	 * md5签名算法
	 */
	public static String md5(String text) {
		String hString = "";
		try {
			String dataString = text;
			byte[] btInput = null; // 存放输入数据字节
			// getBytes() uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			btInput = dataString.getBytes();
			// 将MD5作为输出端报文摘要结构的算法。
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput); // 输入数据
			byte[] data = mdInst.digest(); // 获取密文
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < data.length; ++i) {
				// Masking with 0xFF keeps negative bytes from turning into ffffff.. strings. A
				// single digit is zero-padded, so 0x0a becomes "0a" and the result is always 32
				// lowercase hex characters.
				String s = Integer.toHexString(data[i] & 0xFF);
				if (s.length() == 1) {
					s = "0" + s;
				}
				buf.append(s);
			}
			hString = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			// Returns an empty string when the MD5 algorithm is unavailable.
			hString = "";
		}
		return hString;
	}

	public static HashMap<String, String> bundleToMap(Bundle b) {
		HashMap<String, String> r = new HashMap<String, String>();
		Set<String> keys = b.keySet();
		for (String x : keys) {
			// Concatenating with "" turns each value into text, and a null value becomes the
			// string "null".
			r.put(x, b.get(x) + "");
		}
		return r;
	}

	public static boolean isSafeText(String t) {
		// Null or blank text counts as acceptable; any double quote, single quote, < or > makes
		// the result false.
		if (t == null || t.trim().equals(""))
			return true;
		if (t.indexOf("\"") > -1 || t.indexOf("'") > -1 || t.indexOf(">") > -1 || t.indexOf("<") > -1)
			return false;
		else
			return true;
	}

	public static boolean isInteger(String val) {
		// Because * allows zero digits, "", "+" and "-" also match. There is no length limit, so a
		// matching string can still overflow int.
		String regex = "^[-\\+]?[\\d]*$";
		Pattern pattern = Pattern.compile(regex);
		return pattern.matcher(val).matches();
	}

	/**
	 * 返回省市数据
	 */
	public static HashMap<String, Object> loadRegionData(Activity context) {
		Area[] outProvince;
		Map<String, Area[]> outCity = new HashMap<String, Area[]>();
		Map<String, Area[]> outDistrict = new HashMap<String, Area[]>();
		String province = ProviderHelper.getValue(context, "region_province");
		String city = ProviderHelper.getValue(context, "region_city");
		String district = ProviderHelper.getValue(context, "region_district");
		JSONObject citys = null;
		JSONObject districts = null;
		try {
			// Parsing runs before the empty check below, so an empty string already fails here
			// with a JSONException and returns null.
			citys = new JSONObject(city);
			districts = new JSONObject(district);
		} catch (JSONException e) {
			return null;
		}
		if (province == null || province.equals("") || city == null || city.equals("") || district == null || district.equals("")) {
			return null;
		}
		String[] pArr = province.split("\\|");
		outProvince = new Area[pArr.length];
		for (int i = 0; i < pArr.length; i++) {
			// Each entry must contain a comma: area[0] is the id used to look up cities, and
			// area[1] is the name used as the City key.
			String[] area = pArr[i].split(",");
			outProvince[i] = new Area(area[0], area[1]);
			// 循环载入城市
			try {
				JSONArray jcitys = null;
				if (citys.has(area[0])) {
					jcitys = citys.getJSONArray(area[0]);
				}
				if (jcitys == null) {
					// A province with no city list aborts the whole result. For example, province
					// "11,A|12,B" with cities only under "11" returns null when it reaches 12.
					return null;
				} else {
					Area[] jcareas = new Area[jcitys.length()];
					for (int j = 0; j < jcitys.length(); j++) {
						JSONObject jobj = jcitys.getJSONObject(j);
						jcareas[j] = new Area(jobj.getString("id"), jobj.getString("name"));

						// 循环载入区县
						String k = jobj.getString("id");
						JSONArray jdistricts = null;
						if (districts.has(k)) {
							jdistricts = districts.getJSONArray(k);
						}
						if (jdistricts == null) {
							// A city with no district list is skipped instead, and its province
							// still loads.
							continue;
						} else {
							Area[] jcareas2 = new Area[jdistricts.length()];
							for (int x = 0; x < jdistricts.length(); x++) {
								JSONObject jobj2 = jdistricts.getJSONObject(x);
								jcareas2[x] = new Area(jobj2.getString("id"), jobj2.getString("name"));
							}
							// Districts are keyed by city name, so two cities with the same name
							// in different provinces overwrite each other's entry.
							outDistrict.put(jobj.getString("name"), jcareas2);
						}
					}
					outCity.put(area[1], jcareas);
				}
			} catch (JSONException e) {
				return null;
			}
		}
		HashMap<String, Object> out = new HashMap<String, Object>();
		out.put("Province", outProvince);
		out.put("City", outCity);
		out.put("District", outDistrict);
		return out;
	}

	public static void writeLog(String tag, String text) {
		appendLog(tag, text, true);
	}

	/**
	 * Writes to <defaultTag>/log/<tag>-<date>.log unless the tag already ends in .log. Each entry
	 * is the time, a newline, then "=" and the text. Failures are only sent to Log.e.
	 */
	public static void appendLog(String tag, String text, boolean append) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
			String now = sdf.format(new Date());
			// The "_" in the pattern exists so that this split gives the date part in pA[0] and
			// the time part in pA[1].
			String[] pA = now.split("_");
			File f = null;

			if (!tag.endsWith(".log")) {
				tag = tag + "-" + pA[0] + ".log";
			}
			f = new File(Environment.getExternalStorageDirectory(), ApplicationController.getInstance().getDefaultTag() + "/log");
			if (!f.exists()) {
				f.mkdirs();
			}
			if (f.exists()) {
				try (FileOutputStream fos = new FileOutputStream(f + "/" + tag, append)) {
					fos.write((pA[1] + "\n=" + text + "\n").getBytes());
				}
			}
		} catch (Exception e) {
			Log.e("dddd", "CreateLog file...", e);
		}
	}

	/**
	 * Returns 1 when the active network is available and connected, and 0 in every other case,
	 * including a missing ConnectivityManager.
	 */
	public static int getNetworkState(Context context) {
		// 判断网络是否已连接
		ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conman == null) {
			return 0;
		}
		// mNetworkInfo会被复值为NetworkInfo对像，调用该对像的isConnected()来返回网络是否已连接的false,
		NetworkInfo mNetworkInfo = conman.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isAvailable() && mNetworkInfo.isConnected()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Encrypts the code with buildUuidKey and overwrites uuidusecode. It returns true only when
	 * the write completes; loadUseCode later rejects any value that is not exactly 8 characters.
	 */
	public static boolean saveUseCode(String usercode) {
		try { 
			String filename = "";
			try {
				File f = new File(Environment.getExternalStorageDirectory(), ApplicationController.getInstance().getDefaultTag() + "/data");
				if (!f.exists())
					f.mkdirs();
				if (f.exists()) {
					filename = f.getPath() + "/uuidusecode"; 
				}
			} catch (Exception e) {
				filename = "";
			}  
			if (!filename.equals("")) { 
				String userc = CryptoUtil.encode(usercode, buildUuidKey(), 157680000, true);
				FileOutputStream fileOutStream = new FileOutputStream(filename);
				fileOutStream.write(userc.getBytes());
				fileOutStream.close();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {  
			return false;
		}  
	} 
	
	/**
	 * Any failure, including a delete that does not succeed, is silently ignored.
	 */
	public static void deleteUseCode(){
		try { 
			File f = new File(Environment.getExternalStorageDirectory(), ApplicationController.getInstance().getDefaultTag() + "/data/uuidusecode");
			if (f.isFile() && f.exists()) { 
					f.delete(); 
			} 
		} catch (Exception e) {   
		} 
	}

	/**
	 * Returns "" when the file is absent, unreadable, or decodes to anything other than exactly 8
	 * characters. In that last case it also writes a DELETEUCODE log line and leaves the file in
	 * place.
	 */
	public static String loadUseCode() {
		String usercode = ""; 
		String filecontent = "";
		try {
			File f = new File(Environment.getExternalStorageDirectory(), ApplicationController.getInstance().getDefaultTag() + "/data/uuidusecode"); 
			if (f.isFile() && f.exists()) {
				InputStreamReader inputReader = new InputStreamReader(new FileInputStream(f), "UTF-8");
				BufferedReader bufReader = new BufferedReader(inputReader);
				for (String line = ""; (line = bufReader.readLine()) != null;) {
					filecontent += line.toString().trim();
				}
				inputReader.close();
			} 
		} catch (Exception e) {
			filecontent = ""; 
		}
		if (!filecontent.equals("")) {
			usercode = CryptoUtil.decode(filecontent, buildUuidKey(), true);
			if (usercode == null || usercode.length() != 8) {
				usercode = "";
				writeLog("DELETEUCODE", "decode false");
			}
		} 
		return usercode;
	}
 
	/*
	 * 从string读到HashMap
	 */
	public static HashMap<String, String> parseKeyValues(String s, String splitxy, String splitz, boolean sopen) {
		HashMap<String, String> outMap = new HashMap<String, String>();
		String s2 = s;
		if (sopen) {
			// The prefix is stripped only when the text holds exactly one "?"; with none or
			// several, the whole string is parsed.
			String[] spltemp = s2.split("\\?");
			if (spltemp.length == 2) {
				s2 = spltemp[1].trim();
			}
		}
		if (!s2.equals("")) {
			String[] pA = s2.split(splitxy);
			for (int i = 0; i < pA.length; i++) {
				String[] xy = pA[i].split(splitz);
				if (xy.length == 2) {
					outMap.put(xy[0].trim(), xy[1].trim());
				}
			}
		}
		return outMap;
	} 

	/**
	 * The counter used for view ids below API 17 starts at 1.
	 */
	private static AtomicInteger nextGenerator = new AtomicInteger(1);

	public static int generateViewId() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// This compare-and-set loop retries when another thread moves the counter between get
			// and set. It returns the old value and wraps afterward: at 0x00FFFFFF it returns
			// 0x00FFFFFF and stores 1.
			for (;;) {
				final int result = nextGenerator.get();
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF)
					newValue = 0x1;
				if (nextGenerator.compareAndSet(result, newValue)) {
					return result;
				}
			}
		} else {
			return View.generateViewId();
		}
	}

	/*
	 * 获取签名密钥
	 */
	public static String getSignatureKey(Context context) {    
		String str = ""; 
		try {   
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = pi.signatures;        
			Signature signature = signatures[0];          
			PublicKey publicKey =((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signature.toByteArray())))
		     .getPublicKey();  
            String PUBLIC_KEY_STR = publicKey.getAlgorithm();   
            KeyFactory keyFact = KeyFactory.getInstance(PUBLIC_KEY_STR);  
            BigInteger bn = null;  
		       	if ("RSA".equals(PUBLIC_KEY_STR)){
		       		RSAPublicKeySpec rsaspec = (RSAPublicKeySpec) keyFact.getKeySpec(publicKey, RSAPublicKeySpec.class);  
		       		bn = rsaspec.getModulus();  
		       	}
	        if (bn == null){
	        	int icc= 0;
	        	// getKeySpec is retried while getP returns null, up to 21 calls in total, and ""
	        	// is returned after that.
	        	do{
			        DSAPublicKeySpec dspec = (DSAPublicKeySpec) keyFact.getKeySpec(publicKey, DSAPublicKeySpec.class);
			       	bn = dspec.getP();
			       	icc++;
			       	if (bn!=null){
			       		break;
			       	}
			       	if (icc>20){
				       return str;
			       	}
	        	}while(true);
	        }
	        // This decimal string is what buildUuidKey slices ten middle characters from.
	        str = bn.toString();
		}catch (Exception e) {            
			str = ""; 
		} 
		return str;
    }  
	
	/**
	 * Returns an explicit copy of the intent, aimed at the resolved component, only when exactly
	 * one service matches. Zero or several matches give null.
	 */
	public static Intent resolveServiceIntent(Context context,Intent baseIntent) { 
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(baseIntent,0);
		if (null == services || services.size() != 1) { 
			return null; 
		} 
		ResolveInfo info = services.get(0); 
		String packageName = info.serviceInfo.packageName; 
		String name = info.serviceInfo.name; 
		ComponentName component = new ComponentName(packageName,name); 
		Intent i = new Intent(baseIntent); 
		i.setComponent(component); 
		return i; 
    }
 
	/**
	 * Returns cache lifetimes in seconds for known actions and 0 for any other. Example:
	 * ProbaformulaData gives 43200 and ProbaformulaAllData gives 28800. The names are distinct, so
	 * at most one branch matches.
	 */
	public static int getCacheSeconds(String action) {
		int s = 0;
		if (action.equals("ProbaformulaData")) {
			s = 60 * 60 * 12;
		}
		if (action.equals("ProbaformulaAllData")) {
			s = 60 * 60 * 8;
		}
		if (action.equals("Get_SiteMail_NotReadNum")) {
			s = 20;
		}  
		if (action.equals("RefreshGlobalData")) {
			s = 20;
		} 
		if (action.equals("BoyBabyResList")) {
			s = 60*30;
		}
		if (action.equals("GetGoodsInfo")) {
			s = 60*10; 
		}
		return s;
	}
	
	/**
	 * Finds the cached ProbaformulaAllData response under its MD5 key and sets checkucresult to 1.
	 * Content of 100 characters or fewer, content not wrapped in braces, content lacking
	 * datauptime, or content that fails to parse is cleared. If the value is already 1, the method
	 * returns without writing.
	 */
	public static void markUcChecked(Activity activity){
		String sign = RequestHelper.buildSignedQuery("ProbaformulaAllData", new HashMap<String, String>());
		String content = ProviderHelper.getValue(activity, sign); 
		boolean del = true;
		if (null != content && content.length() > 100 && content.startsWith("{") && content.endsWith("}") && content.indexOf("datauptime") > -1) {
			try {
				JSONObject obj = new JSONObject(content);  
				if (obj.has("checkucresult")){
					// A non-numeric checkucresult throws JSONException, so del stays true and the
					// entry is cleared.
					int i = obj.getInt("checkucresult");
					if (i==1){ 
						return;
					}else{
						obj.remove("checkucresult");
					}
				}
				obj.put("checkucresult", 1);
				ProviderHelper.putValue(activity, sign, obj.toString()); 
				del = false;
			} catch (JSONException e) {		
			} 
		} 
		if (del){
			ProviderHelper.clearValue(activity, sign);
		}
	}
	
	 /**
	  * Only pay_qrcode and the payinfo key fall back to "" when absent; every other field, and the
	  * glist array, is required. Any missing one makes the whole method return null.
	  */
	 public static RecordInfo parseOrder(JSONObject o){
		 try {
			RecordInfo mRecord = new RecordInfo();
	  
			mRecord.setId(o.getString("order_id"));
			mRecord.setOrderSn(o.getString("order_sn"));
			mRecord.setPayLogId( o.getString("pay_log_id"));
			mRecord.setBuyModeName( o.getString("bm_name")); 
			mRecord.setAddTime( o.getString("add_time"));
			mRecord.setStatus( o.getString("status"));
			mRecord.setStatusName( o.getString("status_name"));
			mRecord.setPayId( o.getString("pay_id"));
			mRecord.setPayName( o.getString("pay_name"));
			mRecord.setPayQrcode( o.has("pay_qrcode")?o.getString("pay_qrcode"):"");
			mRecord.setAlipayPayInfo( o.has("alipay_payinfo")?o.getString("alipay_payinfo"):"");
			mRecord.setShippingFee( o.getString("shipping_fee"));
			mRecord.setTotalFee( o.getString("total_fee"));
			mRecord.setOrderAmount( o.getString("order_amount"));
			mRecord.setCanCancel( o.getString("can_cancel"));
			mRecord.setCanPay( o.getString("can_pay"));
			mRecord.setCanShip( o.getString("can_ship"));
			mRecord.setCanLogistics( o.getString("can_logistics"));

			mRecord.setTwiceBuy( o.getString("twice_buy"));
			JSONArray orderlists = o.getJSONArray("glist");
			AccountInfo infos[] = new AccountInfo[orderlists.length()];
			for (int i=0; i < orderlists.length();i++){ 
				JSONObject item = orderlists.getJSONObject(i);
				AccountInfo goods = new AccountInfo(); 
				goods.setGoodsId(item.getString("goods_id"));
				goods.setSpecId(item.getString("spec_id")); 
				goods.setGoodsName(item.getString("goods_name"));
				goods.setGoodsNumber(item.getString("goods_number"));
				goods.setThumb(item.getString("thumb"));
				// Each item takes the order-level bm_name, not a value from the item itself.
				goods.setBuyModeName( o.getString("bm_name"));	
				infos[i]=goods;
			}
			mRecord.setItems(infos);
			return mRecord;
		} catch (JSONException e) {
			return null;
		}
	    
	 }
}
