/*
 * Gathers a snapshot of device state (CPU, network, memory, storage, battery, orientation, time
 * zone) and assembles it into one nested JSONObject. The constructor fetches the system services,
 * the active network, memory figures and storage statistics once; collectDeviceInfo then sets the
 * Wi-Fi and cellular flags and calls the per-section builders, which read those shared fields.
 * Each section builder returns its own JSONObject, or null if a put fails. Branches on
 * Build.VERSION.SDK_INT choose between older and newer platform calls.
 */
package com.sybenex.crashreport.Collector;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.NccrLog;
import com.sybenex.crashreport.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCollector
{

	/**
	 * Initialised from CrashReporter before the constructor body runs, so every system service
	 * lookup below depends on CrashReporter already holding a context.
	 */
	Context context = CrashReporter.getContext();

	WifiManager wifiManager;
	boolean wifiAvailable;

	ConnectivityManager connectivityManager;
	boolean mobileAvailable;

	/**
	 * Captured once at construction, so the network fields in a report describe that moment rather
	 * than the time collectDeviceInfo runs.
	 */
	NetworkInfo activeNetworkInfo;
	TelephonyManager telephonyManager;
	MemoryInfo memoryInfo;

	StatFs dataStat;
	StatFs sdStat;

	/**
	 * Memory and storage are also sampled here and never refreshed, so reusing one instance
	 * reports the same memory and disk figures each time.
	 */
	public DeviceInfoCollector() {
		wifiManager        = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		telephonyManager  = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		memoryInfo = new MemoryInfo();
		((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);

		File internalStorage = Environment.getDataDirectory();
		dataStat = new StatFs(internalStorage.getPath());

		File sdStorage = Environment.getExternalStorageDirectory();
		sdStat = new StatFs(sdStorage.getPath());
	}

	/**
	 * Builds "Android API <level> <name>", for example "Android API 23 Marshmallow". A level with
	 * no case keeps the empty name, giving "Android API 29 " with a trailing space.
	 */
	public static String getAndroidVersionName() {

		String androidVersion = "";

		int version = Build.VERSION.SDK_INT;
		switch( version )
		{
			// 10000 is the value SDK_INT reports on a development build.
			case 10000:
			{
				androidVersion = "CupCake Development"; break;
			}
		    case 3:
		    {
		    	androidVersion = "CupCake"; break;
		    }
		    case 4:
		    {
		    	androidVersion = "Donut"; break;
		    }
		    case 5:
		    {
		    	androidVersion = "Eclair"; break;
		    }
		    case 6:
		    {
		    	androidVersion = "Eclair.0.1"; break;
		    }
		    case 7:
		    {
		    	androidVersion = "Eclair MR1"; break;
		    }
		    case 8:
		    {
		    	androidVersion = "Froyo"; break;
		    }
		    case 9:
		    {
		    	androidVersion = "Gingerbread"; break;
		    }
		    case 10:
		    {
		    	androidVersion = "Gingerbread MR1"; break;
		    }
		    case 11:
		    {
		    	androidVersion = "Honeycomb"; break;
		    }
		    case 12:
		    {
		    	androidVersion = "Honeycomb MR1"; break;
		    }
		    case 13:
		    {
		    	androidVersion = "Honeycomb MR2"; break;
		    }
		    case 14:
		    {
		    	androidVersion = "Icecream-sandwich"; break;
		    }
			case 15:
		    {
		    	androidVersion = "Icecream-sandwich MR1"; break;
		    }
		    case 16:
		    {
		    	androidVersion = "Jelly-bean"; break;
		    }
		    case 17:
		    {
		    	androidVersion = "Jelly-bean MR1"; break;
		    }
		    case 18:
		    {
		    	androidVersion = "Jelly-bean MR2"; break;
		    }
		    case 19:
		    {
		    	androidVersion = "KitKat"; break;
		    }
		    case 20:
		    {
		    	androidVersion = "Kitkat-watch"; break;
		    }
		    case 21:
		    {
		    	androidVersion = "Lollipop"; break;
		    }
		    case 22:
	        {
	        	androidVersion = "Lollipop MR1"; break;
	        }
		    case 23:
	        {
	        	androidVersion = "Marshmallow";
		    	break;
	        }
			case 24:
			{
				androidVersion = "Nougat"; break;
			}
			case 25:
			{
				androidVersion = "Nougat MR1"; break;
			}
			case 26:
			{
				androidVersion = "Oreo"; break;
			}
			case 27:
			{
				androidVersion = "Oreo MR1"; break;
			}
			case 28:
			{
				androidVersion = "P";
		    	break;
	        }
		}

		String versionName = String.format("Android API %d %s", Build.VERSION.SDK_INT, androidVersion);
		return versionName;
	}

	/**
	 * Returns all of /proc/cpuinfo with each line ending in "\n". Returns an empty string if the
	 * file is absent; if reading fails partway, it returns whatever was read before the
	 * IOException.
	 */
	private String readCpuInfo() {
		StringBuffer sb = new StringBuffer();

		File file = new File("/proc/cpuinfo");

		if (file.exists()) {
			try	{
				String line;
				BufferedReader reader = null;
				reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

				while((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				if(reader != null)
					reader.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}

		return sb.toString();
	}


	/**
	 * Byte count for one of four storage figures, computed as block size times block count. Any
	 * other SYSTEM_INFO_TYPE falls through to 0.
	 */
	protected long getStorageSpace( DefinedField.SYSTEM_INFO_TYPE systemType )
	{

		// Before API 18 only int getters exist, so the block size is cast to long before
		// multiplying. For example, 4096 bytes times 1,000,000 blocks is 4,096,000,000, which
		// would overflow an int.
		if( Build.VERSION.SDK_INT < 18 ) {
			switch( systemType ) {
				case DISKSPACE_FREE:
					return (long) dataStat.getBlockSize() * dataStat.getAvailableBlocks();
				case DISKSPACE_TOTAL:
					return (long) dataStat.getBlockSize() * dataStat.getBlockCount();
				case SDSPACE_FREE:
					return (long) sdStat.getBlockSize() * sdStat.getAvailableBlocks();
				case SDSPACE_TOTAL:
					return (long) sdStat.getBlockSize() * sdStat.getBlockCount();
			}
		} else {
			switch( systemType ) {
				case DISKSPACE_FREE:
					return dataStat.getBlockSizeLong() * dataStat.getAvailableBlocksLong();
				case DISKSPACE_TOTAL:
					return dataStat.getBlockSizeLong() * dataStat.getBlockCountLong();
				case SDSPACE_FREE:
					return sdStat.getBlockSizeLong() * sdStat.getAvailableBlocksLong();
				case SDSPACE_TOTAL:
					return sdStat.getBlockSizeLong() * sdStat.getBlockCountLong();
			}
		}
		return 0;
	}

	/**
	 * Returns null if any top-level put throws JSONException. A section that fails on its own is
	 * stored as null instead and does not abort the report.
	 */
	public JSONObject collectDeviceInfo()
	{

		try {
			// These flags must be set before getNetworkInfo runs, because getWifiInfo and
			// getMobileNetworkInfo read them.
			wifiAvailable = wifiManager.isWifiEnabled();
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				Network network = connectivityManager.getActiveNetwork();
				NetworkCapabilities networkCapabilities =
						connectivityManager.getNetworkCapabilities( network );
				mobileAvailable = networkCapabilities != null
						&& networkCapabilities.hasTransport( NetworkCapabilities.TRANSPORT_CELLULAR );
			} else {
				// Before API 23 the cellular check uses the NetworkInfo captured in the
				// constructor.
				mobileAvailable = activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			}

			JSONObject report = new JSONObject();
			report.put( "cpu", getCpuInfo() );
			report.put( "net", getNetworkInfo() );
			report.put( "uiOrientation", getUiOrientation() );
			// Used memory is derived as total minus available. For example, 3,000,000,000 total
			// and 1,200,000,000 available gives 1,800,000,000.
			report.put( "memoryUsage", memoryInfo.totalMem - memoryInfo.availMem );
			report.put( "memoryTotal", memoryInfo.totalMem );
			report.put( "diskSpaceFree", getStorageSpace( DefinedField.SYSTEM_INFO_TYPE.DISKSPACE_FREE ) );
			report.put( "diskSpaceTotal", getStorageSpace( DefinedField.SYSTEM_INFO_TYPE.DISKSPACE_TOTAL ) );
			report.put( "sdSpaceFree", getStorageSpace( DefinedField.SYSTEM_INFO_TYPE.SDSPACE_FREE ) );
			report.put( "sdSpaceTotal", getStorageSpace( DefinedField.SYSTEM_INFO_TYPE.SDSPACE_TOTAL ) );
			report.put( "battery", getBatteryLevel() );
			report.put( "timeZone", TimeUtil.getTimezoneOffset() );

			return report;

		}catch (JSONException e)
		{
			NccrLog.logError("_collectDeviceInfo JSON 데이터 입력에 실패하였습니다.");
			e.printStackTrace();
		}

		return null;
	}

	protected List<String> getCarrierNames()
	{
		List<String> names = new ArrayList<String>();

		// Always a single-element list holding the current operator name.
		names.add( telephonyManager.getNetworkOperatorName() );

		return names;
	}

	/**
	 * Combines the os.arch property, the ABI list, the core count and the raw /proc/cpuinfo text
	 * into one object.
	 */
	protected JSONObject getCpuInfo()
	{
		JSONObject report = null;

		try
		{
			report = new JSONObject();
			report.put( "arch", System.getProperty("os.arch") );
			report.put( "supportedAbis", new JSONArray( getSupportedAbis() ) );
			report.put( "cores", getCoreCount() );
			report.put( "desc", readCpuInfo() );

		}catch (JSONException e)
		{
			NccrLog.logError("_collectDeviceInfo_CPU JSON 데이터 입력에 실패하였습니다.");
			e.printStackTrace();
			report = null;
		}

		return report;
	}

	/**
	 * The Wi-Fi and mobile sub-objects depend on the flags set in collectDeviceInfo, so calling
	 * this directly first reports their default false values.
	 */
	protected JSONObject getNetworkInfo()
	{
		JSONObject report = null;

		try
		{
			report = new JSONObject();
			report.put( "ipList", new JSONArray( getIpAddresses() ) );
			report.put( "airplaneMode", isAirplaneModeOn() );
			report.put( "wifi", getWifiInfo() );
			report.put( "mobileNetwork", getMobileNetworkInfo() );

		}catch (JSONException e)
		{
			NccrLog.logError("_collectDeviceInfo_NET JSON 데이터 입력에 실패하였습니다.");
			e.printStackTrace();
			report = null;
		}

		return report;
	}

	protected JSONObject getWifiInfo()
	{
		JSONObject report = null;

		try
		{
			report = new JSONObject();
			report.put( "available", wifiAvailable );
			// True only when Wi-Fi is enabled and the network that was active at construction is a
			// connected Wi-Fi network.
			report.put( "connected", wifiAvailable && activeNetworkInfo != null
					&& activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
					&& activeNetworkInfo.isConnected() );

		}catch (JSONException e)
		{
			NccrLog.logError("[ _collectDeviceInfo_NET_WIFI ] JSON 데이터 입력에 실패하였습니다.");
			e.printStackTrace();
			report = null;
		}

		return report;
	}

	protected JSONObject getMobileNetworkInfo()
	{
		JSONObject report = null;

		try
		{
			report = new JSONObject();
			report.put( "carriers", new JSONArray( getCarrierNames() ) );
			report.put( "available", mobileAvailable );
			// Connected only when the active network is cellular and NetworkInfo says it is
			// connected.
			report.put( "connected", mobileAvailable && activeNetworkInfo.isConnected() );
			report.put( "roaming", telephonyManager.isNetworkRoaming() );

		}catch (JSONException e)
		{
			NccrLog.logError("[ _collectDeviceInfo_NET_MOBILE ] JSON 데이터 입력에 실패하였습니다.");
			e.printStackTrace();
			report = null;
		}

		return report;
	}

	/**
	 * Returns a mutable list in every branch. On API 21 and above it copies Build.SUPPORTED_ABIS
	 * in the platform's preference order.
	 */
	protected List<String> getSupportedAbis()
	{
		List<String> abis;
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			abis = new ArrayList<String>();
			abis.add( Build.CPU_ABI );
		}
		else // API 21 이상에서 사용가능함
			abis = new ArrayList<String>( Arrays.asList( Build.SUPPORTED_ABIS ) );

		return abis;
	}

	/**
	 * The first entry always comes from WifiManager, followed by every non-loopback IPv4 address
	 * on all network interfaces. The Wi-Fi address can therefore appear twice.
	 */
	protected List<String> getIpAddresses()
	{
		List<String> ipAddr = new ArrayList<String>();
		int ip = wifiManager.getConnectionInfo().getIpAddress();

		ipAddr.add( String.format( "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff) ) );

		try	{
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
						ipAddr.add( inetAddress.getHostAddress().toString() );
				}
			}
		}
		catch (SocketException ex)
		{
			ex.printStackTrace();
		}

		return ipAddr;
	}

	/**
	 * Any orientation other than portrait or landscape, including values the switch does not name,
	 * maps to "Undefined".
	 */
	protected String getUiOrientation()
	{
		String orientation;
		switch( context.getResources().getConfiguration().orientation )
		{
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = "Portrait";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = "Landscape";
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				orientation = "Undefined";
				break;
			default:
				orientation = "Undefined";
		}

		return orientation;
	}

	/**
	 * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
	 * subscribing to future updates.
	 */
	protected float getBatteryLevel() {
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, iFilter);

		int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

		// Yields a fraction rather than a percentage; for example, level 45 with scale 100 gives
		// 0.45.
		float batteryPct = level / (float) scale;

		return batteryPct;
	}

	/**
	 * API 17 and above use the runtime's processor count; older levels count CPU directories in
	 * sysfs.
	 */
	protected int getCoreCount() {
		if( Build.VERSION.SDK_INT < 17 )
			return getCoreCountLegacy();

		return Runtime.getRuntime().availableProcessors();
	}

	protected int getCoreCountLegacy() {

		class CpuFileFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Matches names such as cpu0 or cpu12 only, which excludes entries like cpufreq
				// and cpuidle.
				if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}
		}

		try {
			File dir = new File("/sys/devices/system/cpu/");
			// If listFiles returns null, reading its length throws, and the catch below returns 1.
			// For example, cpu0 through cpu3 gives 4.
			File[] files = dir.listFiles(new CpuFileFilter());
			return files.length;
		}
		catch(Exception e) {
		}

		// Default to return 1
		return 1;
	}

	protected boolean isAirplaneModeOn() {

		int airPlaneMode = 0;
		try {
			if( Build.VERSION.SDK_INT < 17 ) {
				airPlaneMode = Settings.System.getInt( context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0 );
			} else {
				// This overload has no default and throws SettingNotFoundException when the key is
				// missing. The catch then leaves the value at 0, so the method reports false.
				airPlaneMode = Settings.Global.getInt( context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return airPlaneMode!=0 ;
	}

}
