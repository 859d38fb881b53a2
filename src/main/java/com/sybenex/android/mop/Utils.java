/*
 * Static helpers for an Android SDK. They cover URL query building and encoding, WebView cookie
 * clearing, currency, date and duration formatting, device, network and locale lookups, JSON
 * conversion, ID masking, hashing, and launching the app store or NcActivity. The class keeps no
 * state of its own beyond a log tag. getDeviceGuid persists its result through NcPreference, and
 * the cookie and user-agent helpers read the application context and SDK values from
 * NcPlatformSdk, so that SDK must be set up before they are called. Most methods log a failure and
 * return null or a fallback value instead of throwing.
 */
package com.sybenex.android.mop;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; its single field is the tag passed to every LogUtils and Log call
 * below.
 */
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Encodes the whole string as a form value with UTF-8, so a space becomes "+" and "/" becomes
	 * "%2F". It returns null only if the charset lookup fails.
	 */
	public static String UrlEncode(String url) {
		String ret = null;
		try {
			ret = URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			LogUtils.e(TAG, "UrlEncode UnsupportedEncodingException : ", e);
		}
		return ret;
	}

	/**
	 * Converts the map through mapToJson, so a null or empty map leaves the URL unchanged, and
	 * every key must be a String.
	 */
	public static String addParameterToUrl(String url, Map<String, String> map) {
		return addParameterToUrl(url, Utils.mapToJson(map));
	}

	public static String addParameterToUrl(String url, JSONObject jsonMap) {
		if (jsonMap == null || jsonMap.length() == 0)
			return url;

		StringBuffer newUrl = new StringBuffer(url);

		Uri uri = Uri.parse(url);
		if (uri.getQuery() == null)
			newUrl.append("?");
		else {
			// When a query exists, a separator is added only if the URL does not already end in
			// '?' or '&', so no doubled separator appears.
			char ch = newUrl.toString().charAt(newUrl.toString().length() - 1);
			if (ch != '?' && ch != '&')
				newUrl.append("&");
		}

		// The counter i is compared with the entry count so that "&" goes between pairs but not
		// after the last one; with two keys the result is "k1=v1&k2=v2".
		int length = jsonMap.length();
		int i = 0;
		for (Iterator<?> iter = jsonMap.keys(); iter.hasNext();) {
			String key = (String) iter.next();
			try {
				String value = jsonMap.optString(key);
				newUrl.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
				if (i < length - 1)
					newUrl.append("&");
			} catch (UnsupportedEncodingException e) {
				LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
			}
			i++;
		}
		return newUrl.toString();
	}

	/**
	 * Expires each cookie visible for the domain by rewriting it with an empty value and a past
	 * expiry, then purges expired cookies. The sync on a CookieSyncManager built from the SDK's
	 * application context comes first.
	 */
	public static void clearCookiesForDomain(String domain) {
		CookieSyncManager.createInstance(NcPlatformSdk.getApplicationContext()).sync();
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(domain);
		if (cookies != null) {
			// A cookie header such as "a=1; b=2" splits into "a=1" and " b=2". The name before '='
			// is trimmed before being rewritten.
			String[] temp = cookies.split(";");
			for (String ar1 : temp) {
				String[] temp1 = ar1.split("=");
				if (temp1.length > 0)
					cookieManager.setCookie(domain, temp1[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
			}
			cookieManager.removeExpiredCookie();
		}
	}

	/**
	 * 통화 기호와 금액을 기반으로 사용자 국가(또는 언어) 의 화폐 형식과 통화 기호를 포함한 문자열을 생성한다.
	 * 
	 * @param currencyCode
	 *            통화 코드.
	 * @param price
	 *            가격.
	 * @return 생성된 가격 표시 스트링.
	 */
	public static String convertCurrencySymbolWithAmount(String currencyCode, String price) {
		// The price is an integer string in millionths of the currency unit. Long.parseLong below
		// rejects any decimal point or non-digit text with a NumberFormatException.
		BigDecimal item = new BigDecimal(price);
		BigDecimal unitmil = new BigDecimal(String.valueOf(1000000));
		BigDecimal price_tmp;
		// A whole amount is divided keeping scale 0, for example "3000000" gives 3. Otherwise it
		// is divided to two decimals with rounding mode 0 (ROUND_UP), so "12500000" gives 12.50
		// and "1234567" gives 1.24.
		if ((Long.parseLong(price) % 1000000) == 0) {
			price_tmp = item.divide(unitmil, 0);
		} else {
			price_tmp = item.divide(unitmil, 2, 0);
		}
		NumberFormat nf;

		nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		Currency currency = Currency.getInstance(currencyCode);
		nf.setCurrency(currency);
		// The minimum fraction digits follow the computed scale, so a whole amount prints without
		// decimals and a fractional one keeps two, for example "$12.50" for USD in a US locale.
		nf.setMinimumFractionDigits(price_tmp.scale());

		return nf.format(price_tmp);
	}

	/**
	 * Each date helper builds its own SimpleDateFormat. The static synchronized modifier makes
	 * them share one lock on the Utils class, so concurrent callers run one at a time.
	 */
	public synchronized static String convertDateFormat(Date date, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);

		return dateFormat.format(date);
	}

	/**
	 * Parses HTTP-style dates in US English, so day and month names in another locale still match
	 * the pattern. Any parse failure is logged and yields null.
	 */
	public synchronized static Date convertRFC1123ToDate(String date) {
		SimpleDateFormat rfc1123DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

		Date result = null;
		try {
			result = rfc1123DateFormat.parse(date);
		} catch (Exception e) {
			LogUtils.e(TAG, "convertRFC1123ToDate Exception : ", e);
		}

		return result;
	}

	/**
	 * Uses the default locale and time zone for the given pattern and returns null on any failure,
	 * including a null argument.
	 */
	public synchronized static Date convertStringToDate(String date, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);

		Date result = null;
		try {
			result = dateFormat.parse(date);
		} catch (Exception e) {
			LogUtils.e(TAG, "convertStringToDate Exception : ", e);
		}

		return result;
	}

	/**
	 * Parses a millisecond timestamp that has a numeric zone offset after the milliseconds. The
	 * formatter's zone is set to GMT, but the offset in the text decides the instant. It returns
	 * null when the text does not match.
	 */
	public synchronized static Date convertUtcToDate(String date) {
		SimpleDateFormat iso8601TimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		Date result = null;
		try {
			iso8601TimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			result = iso8601TimeFormat.parse(date);
		} catch (Exception e) {
			LogUtils.e(TAG, "convertUtcToDate Exception : ", e);
		}

		return result;
	}

	/**
	 * Converts Dips (device independent pixels) to pixels based on density scale
	 * 
	 * @param dp
	 *            The dip value needs to convert
	 * @return An integer value to represent Pixels equivalent to dp according to device
	 *         density
	 */
	public static int dpToPx(Context context, float dp) {
		// The scaled value is truncated toward zero by the int cast; for example 10dp at density
		// 2.625 gives 26.25 and becomes 26.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
				.getDisplayMetrics());
		return px;
	}

	public static String formatDuration(long ms) {

		// Seconds and minutes are the remainders after removing whole minutes and whole hours.
		// Example: 3725000 ms gives 3725 s − 3720 s = 5 s, 62 − 60 = 2 min and 1 h, so the result
		// is "01:02:05".
		long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
				.toMinutes(ms));
		long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
				.toHours(ms));
		long hours = TimeUnit.MILLISECONDS.toHours(ms);

		StringBuilder buff = new StringBuilder();
		// Each field is zero-padded to two digits, but hours are never capped, so 100 hours prints
		// as "100".
		buff.append(hours == 0 ? "00" : hours < 10 ? "0" + hours : String.valueOf(hours)).append(":");
		buff.append(minutes == 0 ? "00" : minutes < 10 ? "0" + minutes : String.valueOf(minutes)).append(":");
		buff.append(seconds == 0 ? "00" : seconds < 10 ? "0" + seconds : String.valueOf(seconds));

		return buff.toString();
	}

	/**
	 * 국가 코드를 가져온다.
	 * 
	 * @param context
	 *            Context
	 * @return 국가 코드
	 */
	public static String getCountryCode(Context context) {

		String countryCode = null;

		if (context == null)
			return countryCode;

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				int simState = tm.getSimState();
				// Without a SIM, or with an unknown SIM state, the network country ISO is skipped
				// and the system locale supplies the country below.
				if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
					// 유심이 없거나 국가코드 값을 가져올수 없는 경우
					countryCode = null;
				} else {
					countryCode = tm.getNetworkCountryIso();
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "getCountryCode Exception : ", e);
		}

		try {
			// The system Resources locale is used when telephony gave nothing. The result is
			// upper-cased, so a network value "kr" comes back as "KR".
			if (TextUtils.isEmpty(countryCode)) {
				countryCode = Resources.getSystem().getConfiguration().locale.getCountry();
			}

			countryCode = countryCode.toUpperCase();
		} catch (Exception e) {
			LogUtils.e(TAG, "getCountryCode Exception : ", e);
		}

		return countryCode;
	}

	/**
	 * UserAgent 에 사용되는 문자열인 NC Platform 정보를 리턴한다.
	 * 
	 * @return NC Platform 정보
	 */
	public static String getCustomUserAgent() {

		String language = Locale.getDefault().getLanguage().toString();
		String country = Locale.getDefault().getCountry().toString();

		// The SDK's language and country replace the default-locale values. If the first call
		// throws, both locale defaults stay; if only the second throws, the SDK language is kept
		// with the locale country.
		try {
			language = NcPlatformSdk.getLanguageCodeInternal();
			country = NcPlatformSdk.getCountryCodeInternal();
		} catch (Exception e) {
			LogUtils.e(TAG, "getCustomUserAgent Exception : ", e);
		}

		// The result has the form "NCMop/<sdk version> (<app id>/<app version>; <device model>;
		// <language>; <country>)".
		StringBuffer buf = new StringBuffer();
		buf.append("NCMop").append("/").append(NcPlatformSdk.getSdkVersionInternal()).append(" ").append("(");
		buf.append(NcPlatformSdk.getAppIdInternal()).append("/");
		buf.append(NcPlatformSdk.getAppVersionInternal()).append("; ");
		buf.append(Build.MODEL).append("; ");
		buf.append(language).append("; ");
		buf.append(country).append(")");

		return buf.toString();
	}

	/**
	 * UserAgent 에 사용되는 문자열인 NC Platform 정보를 추가하여 리턴한다.
	 * 
	 * @param webView
	 * @return NC Platform 정보가 붙은 user agent
	 */
	public static String getCustomUserAgentForWebView(WebView webView) {
		// The WebView's own user agent, when available, is placed first with a space before the NC
		// Platform string; with a null WebView only the NC Platform string is returned.
		StringBuffer userAgentStringBuffer = new StringBuffer();
		if (webView != null && webView.getSettings() != null) {
			userAgentStringBuffer.append(webView.getSettings().getUserAgentString()).append(" ");
		}
		userAgentStringBuffer.append(getCustomUserAgent());

		return userAgentStringBuffer.toString();
	}

	public static String getDeviceGuid(Context context) {
		// The stored ID is returned once it exists, so every later call gives the same value
		// without reading ANDROID_ID again.
		String uuidStr = NcPreference.getDeviceId();
		if (!TextUtils.isEmpty(uuidStr)) {
			return uuidStr;
		}
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			// 이 ANDROID_ID 값이면 난수로 대체한다.
			if ("9774d56d682e549c".equals(deviceId)) {
				SecureRandom random = new SecureRandom();
				deviceId = new BigInteger(64, random).toString(16);
			}

			if (deviceId != null) {
				// A name-based UUID is derived from the ID's UTF-8 bytes, so the same ANDROID_ID
				// always maps to the same UUID string.
				UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				uuidStr = uuid.toString();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A null ANDROID_ID leaves uuidStr empty, so a random UUID is used instead. Either result
		// is persisted before it is returned.
		if (TextUtils.isEmpty(uuidStr)) {
			uuidStr = UUID.randomUUID().toString();
		}
		NcPreference.putDeviceId(uuidStr);
		return uuidStr;
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	public static String getFullDateTime(long ms) {
		return getFullDateTimeForDateFormat(ms, "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	}

	public static String getFullDateTimeForDateFormat(long ms, String dateFormat) {
		return getFullDateTimeForDateFormat(ms, dateFormat, null);
	}

	/**
	 * A null locale selects the default-locale constructor; the two-argument overload relies on
	 * this. getFullDateTime passes Locale.US so that digits are not localized.
	 */
	public static synchronized String getFullDateTimeForDateFormat(long ms, String dateFormat, Locale locale) {

		SimpleDateFormat formatter;
		if (locale == null)
			formatter = new SimpleDateFormat(dateFormat);
		else
			formatter = new SimpleDateFormat(dateFormat, locale);
		Date date = new Date(ms);
		return formatter.format(date);
	}

	/**
	 * 구글 플레이스토어에 등록된 계정을 가져온다.
	 * 
	 * @param context
	 *            Context
	 * @return 구글 플레이스토어에 등록된 계정명
	 */
	public static String getGoogleAccount(Context context) {
		// Returns the name of the first account of type "com.google", or null when there is none.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts == null || accounts.length == 0) {
			return null;
		} else
			return accounts[0].name;
	}

	/**
	 * Returns null for a string that java.net.URL cannot parse, such as one without a scheme. The
	 * failure is only logged at debug level.
	 */
	public static String getHost(String url) {
		String host = null;
		try {
			URL u = new URL(url);
			host = u.getHost();
		} catch (MalformedURLException e) {
			LogUtils.d(TAG, "getHost Exception : %s", e.getMessage());
		}
		return host;
	}

	/**
	 * 네트워크의 IP 주소를 반환한다.
	 * 
	 * @param context
	 *            네트워크 정보를 읽기 위한 Context
	 * @return IP 주소
	 */
	public static String getIpAddress(Context context) {
		if (context == null) {
			return null;
		}

		String ipAddress = null;

		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network_wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo network_phone = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Wi-Fi is preferred. Its address comes as an int from WifiInfo and is formatted as
			// dotted IPv4. On mobile data, the first non-loopback IPv4 interface address is used
			// instead. Any exception, such as a null NetworkInfo, is logged and gives null.
			if (network_wifi.isAvailable()) {

				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ip = wifiInfo.getIpAddress();
				ipAddress = Formatter.formatIpAddress(ip);

			} else if (network_phone.isAvailable()) {
				ipAddress = getLocalIpAddress();
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "getIpAddress Exception : ", e);
		}

		return ipAddress;
	}

	/**
	 * Map, List, JSONObject and JSONArray become their JSON text before the same replaceAll on
	 * double quotes. Anything else goes through String.valueOf, and null returns null.
	 */
	public static String getJsonEscapedString(Object json) {
		if (json == null) {
			return null;
		} else if (json instanceof Map<?, ?>) {
			JSONObject jsonObj = new JSONObject((Map<?, ?>) json);
			return jsonObj.toString().replaceAll("\"", "\\\"");
		} else if (json instanceof List<?>) {
			JSONArray jsonArray = new JSONArray((List<?>) json);
			return jsonArray.toString().replaceAll("\"", "\\\"");
		} else if (json instanceof JSONObject) {
			return json.toString().replaceAll("\"", "\\\"");
		} else if (json instanceof JSONArray) {
			return json.toString().replaceAll("\"", "\\\"");
		} else if (json instanceof Bundle) {
			JSONObject jsonObj = new JSONObject();
			Bundle bundle = (Bundle) json;
			// Bundle entries are copied into a fresh JSONObject one key at a time. A value that
			// JSONObject.put rejects is dropped without affecting the other keys.
			for (String key : bundle.keySet()) {
				try {
					Object obj = bundle.get(key);
					jsonObj.put(key, obj);
				} catch (JSONException ignore) {
				}
			}
			return jsonObj.toString().replaceAll("\"", "\\\"");
		} else {
			return String.valueOf(json);
		}
	}

	public static String getLocalIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order. It
			// returns null when there is none or when listing interfaces fails.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						String IPADDR = inetAddress.getHostAddress();
						LogUtils.i(TAG, "ipv4 = " + IPADDR);
						return IPADDR;
					}
				}
			}
		} catch (SocketException ex) {
			LogUtils.i(TAG, "SocketException : ", ex);
		}
		return null;
	}

	/**
	 * 네트워크 MAC 주소를 반환한다.
	 * 
	 * SDK 23 이상에서는 wlan0/eth0 네트워크 인터페이스의 하드웨어 주소를,<br>
	 * 그 미만에서는 WifiManager 의 getMacAddress() 값을 소문자로 반환한다.<br>
	 * 
	 * @param context
	 * @return MAC 주소
	 */
	public static String getMacAddress(Context context) {
		String macAddr = null;

		// From API 23 the address is read from the wlan0 or eth0 interface, matched
		// case-insensitively. There is no break, so when both exist, the one enumerated later
		// wins.
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface ni : all) {
					if (!ni.getName().matches("(?i)wlan0|eth0")) {
						continue;
					}

					byte[] macs = ni.getHardwareAddress();
					// A matching interface with no hardware address ends the search at once and
					// returns whatever an earlier match produced, or null.
					if (macs == null) {
						return macAddr;
					}

					StringBuilder res1 = new StringBuilder();
					for (int i = 0; i < macs.length; i++) {
						// Each byte is written as two upper-case hex digits plus a colon. The
						// trailing colon is then removed and the text lower-cased, so the bytes 0A
						// 1B ... become "0a:1b:...".
						res1.append(String.format("%02X:", macs[i]));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					macAddr = res1.toString();
					macAddr = macAddr.toLowerCase();
				}
			} catch (Exception ex) {
				LogUtils.e(TAG, "getMacAddress Exception : ", ex);
			}
		} else {
			try {
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiMan == null) {
					return macAddr;
				}
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				if (wifiInfo == null) {
					return macAddr;
				}
				macAddr = wifiInfo.getMacAddress();
				// Below API 23 the WifiInfo value is lower-cased; a null value throws here, is
				// logged, and gives null.
				macAddr = macAddr.toLowerCase();
			} catch (Exception e) {
				LogUtils.e(TAG, "getMacAddress WifiManager Exception : ", e);
			}
		}

		LogUtils.d(TAG, "getMacAddress result : %s", macAddr);
		return macAddr;
	}

	/**
	 * app manifest meta-data (특정 이름) 값을 받아온다.
	 * 
	 * @param context
	 * @param name
	 * @return meta-data 값
	 */
	public static String getMetaDataFromManifest(Context context, String name) {
		String value = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object object = null;
			// String.valueOf turns integer or boolean meta-data into text. A missing key or an
			// absent metaData bundle leaves the result null.
			if (applicationInfo.metaData != null && (object = applicationInfo.metaData.get(name)) != null) {
				value = String.valueOf(object);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		return value;
	}

	public static String getMimeType(String url) {
		String type;
		// The type is looked up from the URL's extension; octet-stream is used only when the
		// extension is null. An extension the map does not know can still give null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		} else {
			type = "application/octet-stream";
		}

		return type;
	}

	public static String getNetworkOperatorName(Context context) {

		String operatorName = null;

		if (context == null) {
			LogUtils.d(TAG, "Context cannot not be null.");
			return operatorName;
		}

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return null;
			}

			operatorName = tm.getNetworkOperatorName();
		} catch (Exception e) {
			LogUtils.e(TAG, "getNetworkOperatorName Exception : ", e);
		}

		// The operator name is trimmed, so surrounding spaces are dropped. Null is returned for a
		// null context, a missing service or an exception.
		if (operatorName != null) {
			operatorName = operatorName.trim();
		}
		return operatorName;
	}

	/**
	 * Returns the line-1 number from TelephonyManager, or null when the service is missing or the
	 * call throws, for example on a permission error.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				return telManager.getLine1Number();
			}
		} catch (Exception e) {
			LogUtils.w(TAG, "Exception : ", e);
		}

		return null;
	}

	/**
	 * 지정한 길이의 16진수 난수 문자열 얻기
	 * 
	 * @param size
	 * @return 소문자 16진수 문자열
	 */
	public static String getRandomHexString(int size) {

		// Appends the hex form of random ints until at least size characters exist, then
		// truncates. Each int adds one to eight characters because leading zeros are dropped. size
		// 0 gives "", and size must not be negative.
		Random randomno = new SecureRandom();
		StringBuilder result = new StringBuilder();
		while (result.length() < size) {
			result.append(Integer.toHexString(randomno.nextInt()));
		}

		return result.toString().substring(0, size).toLowerCase();
	}

	public static String getRealPathFromUri(Context context, Uri uri) {

		final String column = "_data";
		String realPath = null;

		// loadInBackground runs the query on the calling thread. The path is read from the "_data"
		// column of the first row, and a missing column or an empty cursor is logged and yields
		// null.
		Cursor cursor = new CursorLoader(context, uri, null, null, null, null).loadInBackground();
		if (cursor != null) {
			try {
				final int columnIndex = cursor.getColumnIndexOrThrow(column);
				cursor.moveToFirst();

				realPath = cursor.getString(columnIndex);
			} catch (Exception e) {
				LogUtils.e(TAG, "Cursor Exception: ", e);
			} finally {
				// The cursor is closed in finally, whether reading succeeded or threw.
				cursor.close();
			}
		}
		return realPath;
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static boolean isAppIsInBackground(Context context) {
		// Defaults to true, so any exception, such as a missing service or an empty task list,
		// reports the app as in the background.
		boolean isInBackground = true;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

			// Above API 20 it checks whether this package is in any process with foreground
			// importance. The break ends only the inner loop, and the outer scan keeps going.
			if (Build.VERSION.SDK_INT > 20) {
				// List the running processes and their importance
				List<ActivityManager.RunningAppProcessInfo> runningProcesses;
				runningProcesses = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo rap : runningProcesses) {
					if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						String[] activeProcesses = rap.pkgList;
						for (String activeProcess : activeProcesses) {
							if (activeProcess.equals(context.getPackageName())) {
								isInBackground = false;
								break;
							}
						}
					}
				}
			} else {
				// At API 20 and below it compares the package of the single top running task with
				// this package.
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
				ComponentName topActivity = tasks.get(0).topActivity;
				if (topActivity.getPackageName().equals(context.getPackageName())) {
					isInBackground = false;
				}
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "isAppIsInBackground Exception", e);
		}

		return isInBackground;
	}

	/**
	 * 이메일 형식에 맞는지 체크해서 돌려준다.
	 * 
	 * @param target
	 *            String
	 * @return 이메일 유효성여부 true : 이메일 유효
	 */
	public static boolean isValidEmail(CharSequence target) {
		// Empty or null input is rejected before matching against the platform email pattern.
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Returns null for a null array and "" for an empty one. The delimiter goes only between
	 * elements, so {"a","b","c"} with "," gives "a,b,c".
	 */
	public static String joinStringArray(String[] array, String delimeter) {
		String result = null;
		if (array != null) {
			try {
				StringBuilder builder = new StringBuilder();
				int size = array.length;
				for (int i = 0; i < size; i++) {
					builder.append(array[i]);

					if (i < size - 1) {
						builder.append(delimeter);
					}
				}

				result = builder.toString();
			} catch (Exception ignore) {
			}
		}

		return result;
	}

	/**
	 * Returns an empty JSONArray for a null list. Elements keep their order.
	 */
	public static JSONArray listToJson(List<String> list) {
		JSONArray json = new JSONArray();
		if (list != null) {
			for (String string : list) {
				json.put(string);
			}
		}
		return json;
	}

	/**
	 * Every key must be a String because of the cast. Entries that JSONObject.put rejects are
	 * skipped after their stack trace is printed.
	 */
	public static JSONObject mapToJson(Map map) {
		JSONObject json = new JSONObject();
		if (map != null) {
			for (Object object : map.keySet()) {
				try {
					Object key = object;
					Object value = map.get(key);
					json.put((String) key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

	/**
	 * Hides characters according to length: "ab" → "a*", "abc" → "a*c", "abcd" → "a**d" and
	 * "abcde" → "a***e". From six characters on, the three before the last two are hidden, so
	 * "abcdefg" → "ab***fg".
	 */
	public static String masking(String id) {
		StringBuilder sb = new StringBuilder(id);
		int len = id.length();
		switch (len) {
		case 0:
		case 1:
			break;
		case 2:
		case 3:
			sb.setCharAt(1, '*');
			break;
		// Length 5 sets index 3 here, then falls into the length-4 case, which sets indexes 2 and
		// 1.
		case 5:
			sb.setCharAt(3, '*');
			// fall through
		case 4:
			sb.setCharAt(2, '*');
			sb.setCharAt(1, '*');
			break;
		default:
			sb.setCharAt(len - 3, '*');
			sb.setCharAt(len - 4, '*');
			sb.setCharAt(len - 5, '*');
			break;
		}
		return sb.toString();
	}

	public static String maskingEmail(String email) {
		int emailIndexOf = email.indexOf('@');
		String userId = email.substring(0, emailIndexOf);
		String domain = email.substring(emailIndexOf);
		return masking(userId) + domain;
	}

	/**
	 * Android Logcat 은 한줄에 기록하는 문자열의 길이를 제한한다.
	 * 에러 로그등의 긴 문자열을 logcat 에 기록할때 사용하는 Helper 함수이다.
	 * 문자열 잘라내어 표기하는 쉬운 방법으로 printLongMessage 를
	 * 사용한다.
	 * @param message - 표시하려는 문자열
	 */
	public static void printLongMessage(String message) {
		if ( message == null)
			message = "null";
		// Logs 300-character pieces by recursing on the remainder; a 750-character message gives
		// pieces of 300, 300 and 150.
		if (message.length() > 300) {
			LogUtils.d(TAG,  message.substring(0, 300));
			printLongMessage(message.substring(300, message.length()));
        } else {
        	LogUtils.d(TAG, message);
        }
    }

	/**
	 * Syncs through a CookieSyncManager created from the SDK's application context and then
	 * removes every WebView cookie. Failures are only logged.
	 */
	public static void removeAllCookies() {
		try {
			CookieSyncManager.createInstance(NcPlatformSdk.getApplicationContext()).sync();
			CookieManager.getInstance().removeAllCookie();
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
		}
	}

	public static void showAppStore(Activity activity) {
		// Opens the store page of the calling app's own package.
		showAppStore(activity, activity.getPackageName());
	}

	public static void showAppStore(Activity activity, String appPackage) {
		if (!TextUtils.isEmpty(appPackage)) {
			// Builds both a market: URI and a Play web URL for the package; an empty package opens
			// nothing.
			String market = "market://details?id=" + appPackage;
			String web = "https://play.google.com/store/apps/details?id=" + appPackage;
			showAppStoreInternal(activity, market, web);
		}
	}

	public static void showAppStore(Activity activity, String market, String web) {
		// When both URIs are empty it falls back to the caller's own package page.
		if (TextUtils.isEmpty(market) && TextUtils.isEmpty(web)) {
			showAppStore(activity);
		} else {
			showAppStoreInternal(activity, market, web);
		}
	}

	private static void showAppStoreInternal(Activity activity, String market, String web) {
		if (!TextUtils.isEmpty(market) || !TextUtils.isEmpty(web)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// The market URI is tried first when present. If launching fails, for example
				// because no app handles it, the web URL is tried. Errors from that second attempt
				// are only logged.
				String uriStr = !TextUtils.isEmpty(market) ? market : web;
				i.setData(Uri.parse(uriStr));
				activity.startActivity(i);
			} catch (Exception e) {
				try {
					i.setData(Uri.parse(web));
					activity.startActivity(i);
				} catch (Exception e2) {
					LogUtils.e(TAG, "Exception ", e2);
				}
			}
		}
	}

	public static <T extends Fragment> void startNcActivity(Activity activity, Class<T> fragmentClass) {
		startNcActivity(activity, fragmentClass, null);
	}

	public static <T extends Fragment> void startNcActivity(Activity activity, Class<T> fragmentClass, Bundle bundle) {
		// The fragment's class name goes in "extra_fragment_name", and the optional bundle in
		// "extra_fragment_data" only when it is not null.
		Intent ncActivityIntent = new Intent(activity, NcActivity.class);

		ncActivityIntent.putExtra("extra_fragment_name", fragmentClass.getName());
		if (bundle != null) {
			ncActivityIntent.putExtra("extra_fragment_data", bundle);
		}

		activity.startActivity(ncActivityIntent);
		// Zero animation resources remove the transition. This call has to follow startActivity to
		// take effect.
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Calculate the HMAC-SHA256 (hash-based message authentication code) of
	 * a message and return it as a lowercase hex string.
	 * 
	 * @param msg
	 *            A plain text message to sign.
	 * @param salt
	 *            The key used for the HMAC.
	 */
	public static String toHmacSHA256(String msg, String salt) {
		String hashedMessage = null;

		try {
			// The key comes from the salt's UTF-8 bytes, but the message is encoded as ASCII, so
			// characters outside ASCII are replaced before signing.
			SecretKeySpec signingKey = new SecretKeySpec(salt.getBytes("UTF-8"), "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
			byte[] bytes = mac.doFinal(msg.getBytes("ASCII"));
			StringBuffer hash = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xFF drops the sign, and a single hex digit gets a leading zero.
				// The 32 HMAC bytes become 64 characters.
				String hex = Integer.toHexString(0xFF & bytes[i]);
				if (hex.length() == 1) {
					hash.append('0');
				}

				hash.append(hex);
			}

			hashedMessage = hash.toString().toLowerCase();

		} catch (UnsupportedEncodingException e) {
			LogUtils.e(TAG, "UnsupportedEncodingException", e);
		} catch (InvalidKeyException e) {
			LogUtils.e(TAG, "InvalidKeyException", e);
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(TAG, "NoSuchAlgorithmException", e);
		}

		return hashedMessage;
	}

	/**
	 * Return hashed string using the MD5 Hash Function
	 * 
	 * @param msg
	 *            message to hash.
	 * @return Hashed hex String.
	 * 
	 */
	public static String toMD5(String msg) {

		String md5 = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Uses the platform default charset. A null message is caught as a
			// NullPointerException, and null is returned.
			md.update(msg.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two; byte
				// 0x0A gives 266 → "10a" → "0a". The 16 digest bytes give 32 characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}

			md5 = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return md5;
	}

	/**
	 * 
	 * Return hashed string using the SHA-256 Hash Function
	 * 
	 * @param msg
	 *            message to hash.
	 * @return Hashed hex String.
	 * 
	 */
	public static String toSHA256(String msg) {

		String sha256 = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Hashes the default-charset bytes and returns null for a null message. The 32 digest
			// bytes become 64 lower-case hex characters, padded the same way as in toMD5.
			md.update(msg.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}

			sha256 = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return sha256;
	}

}
