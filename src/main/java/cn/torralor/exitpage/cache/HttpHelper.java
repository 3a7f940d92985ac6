/*
 * Wraps one OkHttp client that sends GET and POST requests and tags each with a User-Agent built
 * from an app id. Map parameters become a FormParams query string, appended to the URL after "?"
 * or "&" depending on whether the URL already has a query. getStream, getWithParams, postForStatus
 * and postWithBody rethrow any failure as an Exception with the message "Net Exception".
 * requestPageUrl loads an ad row through AdDatabase, picks its view or click URL and fetches it,
 * while requestAsync runs a fetch on a RequestThread.
 */
package cn.torralor.exitpage.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.torralor.exitpage.model.AdInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpHelper {
	public static final MediaType formMediaType =
			MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
	public static final MediaType jsonMediaType =
			MediaType.parse("application/json; charset=utf-8");
	/**
	 * Applies separately to connecting, reading and writing, so each phase of a call may take up
	 * to 30 seconds.
	 */
	private static final long TIMEOUT_SECONDS = 30;
	
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static HttpHelper instance;
	
	private Context appContext;
	private OkHttpClient httpClient = null;
	/**
	 * Stays empty when no app id is found, and requests then carry an empty User-Agent value.
	 */
	private String userAgent = "";
	
	/**
	 * Being static and public, a value set before the first getInstance call is used, and the
	 * manifest is then not read.
	 */
	public static String appId = "";
	
	private HttpHelper(Context context) {
		appContext = context;
		// Any Error or Exception during setup is absorbed, leaving the fields that were not yet
		// assigned at their initial values.
		try {
			httpClient = new OkHttpClient.Builder()
					.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
					.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
					.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).build();
			
			try {
				if (TextUtils.isEmpty(appId)) {
					// the app id is read from the APPID meta-data entry of the manifest
					PackageManager packageManager = appContext.getPackageManager();
					ApplicationInfo appInfo = packageManager.getApplicationInfo(appContext.getPackageName(),
							PackageManager.GET_META_DATA);
					// String.valueOf also turns a numeric meta-data value into text.
					appId = String.valueOf(appInfo.metaData.get("APPID"));
				}
				if (!TextUtils.isEmpty(appId)) {
					userAgent = "Apache-HttpClient/Acme Kestrel (" + appId + " v122)";
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		} catch (Error e1) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static HttpHelper getInstance(Context context) {
		if (instance == null) {
			// Keeping the application context means the shared instance holds no shorter-lived
			// context such as an Activity.
			instance = new HttpHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Compares the type name of the active network, and having no active network counts as not
		// Wi-Fi.
		return networkInfo != null && networkInfo.getTypeName().equals("WIFI");
	}
	
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo =
				((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that is still connecting counts as available, not just a connected one.
		return (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
	}
	
	private String fetchText(String url) throws IOException {
		AdHelper.logInfo("url=" + url);
		Request request = new Request.Builder().header("User-Agent", userAgent).url(url).build();
		Response response = null;
		try {
			response = httpClient.newCall(request).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed call is printed and then reported as an empty string instead of an exception.
		if (null == response) {
			return "";
		}
		// string() reads the whole body into memory and closes it.
		return response.body().string();
	}
	
	private String getWithFormParams(String url, FormParams params) throws Exception {
		StringBuffer sb = new StringBuffer();
		try {
			if (!TextUtils.isEmpty(params.toQueryString())) {
				if (url.contains("?")) {
					url = url + "&" + params.toQueryString();
				} else {
					url = url + "?" + params.toQueryString();
				}
			}
			sb.append(fetchText(url));
		} catch (Exception e) {
			throw new Exception("Net Exception", e);
		}
		return sb.toString();
	}
	
	public final InputStream getStream(String url, Map params) throws Exception {
		InputStream result = null;
		
		try {
			FormParams formParams = new FormParams();
			String key, value;
			// A null map leaves the URL unchanged; each key and value must be a String, or the
			// failed cast is rethrown as "Net Exception".
			if (params != null) {
				for (Object o : params.keySet()) {
					key = (String) o;
					value = (String) params.get(key);
					formParams.add(key, value);
				}
			}
			if (!TextUtils.isEmpty(formParams.toQueryString())) {
				if (url.contains("?")) {
					url = url + "&" + formParams.toQueryString();
				} else {
					url = url + "?" + formParams.toQueryString();
				}
			}
			
			AdHelper.logInfo("url=" + url);
			
			Request request = new Request.Builder().header("User-Agent", userAgent).url(url).build();
			
			Response response = httpClient.newCall(request).execute();
			// The caller receives the open body stream and has to close it to release the
			// connection.
			result = response.body().source().inputStream();
		} catch (Exception e) {
			throw new Exception("Net Exception", e);
		}
		
		return result;
	}
	
	public final String getWithParams(String url, Map params) throws Exception {
		StringBuffer sb = new StringBuffer();
		try {
			FormParams formParams = new FormParams();
			String key, value;
			if (params != null) {
				for (Object o : params.keySet()) {
					key = (String) o;
					value = (String) params.get(key);
					formParams.add(key, value);
				}
			}
			
			sb.append(getWithFormParams(url, formParams));
		} catch (Exception e) {
			throw new Exception("Net Exception", e);
		}
		return sb.toString();
	}
	
	public final int postForStatus(String url, Map params) throws Exception {
		String data = "";
		try {
			FormParams formParams = new FormParams();
			String key, value;
			// Unlike the GET methods, this loop has no null check, so a null map fails and is
			// rethrown.
			for (Object o : params.keySet()) {
				key = (String) o;
				value = (String) params.get(key);
				formParams.add(key, value);
			}
			data = formParams.toQueryString();
			AdHelper.logInfo("url=" + url + "\ndata=" + data);
			
			RequestBody requestBody = RequestBody.create(data, formMediaType);
			Request request = new Request.Builder().url(url).post(requestBody).header(
					"User-Agent", userAgent).build();
			
			// Returns the status code without reading the body, whose stream is closed.
			Response response = httpClient.newCall(request).execute();
			response.body().source().inputStream().close();
			return response.code();
		} catch (Exception e) {
			throw new Exception("Net Exception", e);
		}
	}
	
	public final String postWithBody(String url, Map params, String body)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		try {
			FormParams formParams = new FormParams();
			String key, value;
			for (Object o : params.keySet()) {
				key = (String) o;
				value = (String) params.get(key);
				formParams.add(key, value);
			}
			String data = formParams.toQueryString();
			AdHelper.logInfo("url=" + url + "\ndata=" + data);
			AdHelper.logInfo("body=" + body);
			
			RequestBody requestBody;
			// Without a body, the parameters are sent as a form-encoded body; with one, they move
			// to the URL query and the body is sent as JSON.
			if (TextUtils.isEmpty(body)) {
				requestBody = RequestBody.create(data, formMediaType);
			} else {
				if (!TextUtils.isEmpty(data)) {
					if (url.contains("?")) {
						url = url + "&" + data;
					} else {
						url = url + "?" + data;
					}
				}
				requestBody = RequestBody.create(body, jsonMediaType);
			}
			
			Request request = new Request.Builder().url(url).post(requestBody).header(
					"User-Agent", userAgent).build();
			
			Response response = httpClient.newCall(request).execute();
			sb.append(response.body().string());
		} catch (Exception e) {
			throw new Exception("Net Exception", e);
		}
		return sb.toString();
	}
	
	public final void requestAsync(String url) {
		if (TextUtils.isEmpty(url)) {
			return; }
		// Each call starts a new thread, and the response it gets is not read.
		RequestThread requestThread = new RequestThread(this, url);
		requestThread.start();
	}
	
	/**
	 * urlType 0 selects the view URL and 1 the click URL; any other value sends nothing.
	 */
	public final void requestPageUrl(int adId, int urlType/*0:view,1:click*/) {
		try {
			// The returned instance is not kept; the call is made before the static query on the
			// next line.
			AdDatabase.getInstance(appContext);
			Cursor cursor = AdDatabase.queryCacheById(adId);
			AdInfo ad = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// When several rows match, the fields come from the last row, since each pass
					// replaces ad.
					do {
						ad = new AdInfo();
						ad.adKey = cursor.getString(2);
						ad.extraData = cursor.getString(22);
						// viewOther and clickOther are read only after this call, which is given
						// extraData from column 22.
						ad.unpackExtra();
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			String url = "";
			if (ad != null) {
				if (urlType == 0) {
					url = ad.viewOther;
				} else if (urlType == 1) {
					url = ad.clickOther;
				}
			}
			if (!TextUtils.isEmpty(url)) {
				// The response is not read; closing its stream releases the connection.
				getStream(url, null).close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
