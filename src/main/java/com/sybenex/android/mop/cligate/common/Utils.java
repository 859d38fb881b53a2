/*
 * Static helpers that call a non-public method by reflection on a fresh instance and check whether
 * the device has a connected network.
 */
package com.sybenex.android.mop.cligate.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Static helper methods.
 */
public class Utils {

	/**
	 * Invoke a private method of the specified class, with optional parameter.
	 */
	public static void invokePrivateMethod(Class cl, String methodName, Class[] paramTypes, Object... params) {
		// Creates a new instance through the class's no-argument constructor, private or not, then
		// looks up a method declared on that class itself, so inherited methods are not found. Any
		// failure is printed and swallowed, and the method's return value is discarded.
		try {
			Constructor defaultConstructor = cl.getDeclaredConstructor();
			defaultConstructor.setAccessible(true);
			Object o = defaultConstructor.newInstance();

			Method method = o.getClass().getDeclaredMethod(methodName, paramTypes);
			method.setAccessible(true);
			method.invoke(o, params);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Invoke a private method of the specified class, with optional parameter.
	 */
	public static void invokePrivateMethod(Class cl, String methodName, Object... params) {
		// Null parameter types select a method that takes no parameters.
		invokePrivateMethod(cl, methodName, null, params);
	}

	public static void invokePrivateMethod(String className, String methodName, Class[] paramTypes, Object... params) {
		try {
			// A class that cannot be found is printed, and no method is invoked.
			Class cl = Class.forName(className);
			invokePrivateMethod(cl, methodName, paramTypes, params);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when an active network exists and reports itself as connected; a missing manager
	 * or no active network gives false.
	 */
	public static boolean isOnline(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					return true;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
}
