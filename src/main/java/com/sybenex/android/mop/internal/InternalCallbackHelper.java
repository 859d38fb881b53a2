/*
 * Keeps one process-wide registry that maps each CallbackId to an InternalCallback, keyed by the
 * enum ordinal and held in a lazily created singleton. Ids built with the default constructor are
 * one-shot: getCallback removes them, so the first fetch consumes the registration and later
 * fetches return null. The MODULE_* ids are built with true and stay registered until
 * unregisterCallback is called. The static helpers report a USER_CANCELED failure, passing false
 * as the first argument, either to a callback passed in directly or to one looked up by id.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class InternalCallbackHelper {

	private static final String TAG = InternalCallbackHelper.class.getSimpleName();
	private Map<Integer, InternalCallback> mCallbacks = new HashMap<Integer, InternalCallback>();
	private static InternalCallbackHelper mInstance;
	
	private InternalCallbackHelper() {}

	/**
	 * Unlike executeUserCanceled, this passes the module name as the second argument and names it
	 * in the message.
	 */
	public static void executeSimpleAuthUserCanceled(final String module, final InternalCallback internalCallback) {
		if(internalCallback != null) {
			internalCallback.callback(false, module, NcError.Error.USER_CANCELED.getErrorCode(), 
					String.format("%s onDestroy Called(%s)", module, NcError.Error.USER_CANCELED.toString()));
		}
	}
	
	public static void executeUserCanceled(final InternalCallback internalCallback) {
		if(internalCallback != null) {
			internalCallback.callback(false, 
					NcError.Error.USER_CANCELED.getErrorCode(), 
					String.format("NcActivity onDestroy Called(%s)", NcError.Error.USER_CANCELED.toString()));
		}
	}
	
	/**
	 * The lookup goes through getCallback, so a non-permanent callback is consumed here and a
	 * cancel is reported to it once at most.
	 */
	public static void executeUserCanceled(CallbackId callbackId) {
		InternalCallback internalCallback = InternalCallbackHelper.get().getCallback(callbackId);
		if(internalCallback != null) {
			LogUtils.d(TAG, "User Canceled(%s)", callbackId.toString());
			InternalCallbackHelper.executeUserCanceled(internalCallback);
		}
	}
	
	/**
	 * Double-checked creation makes sure only one instance is built even if two threads call this
	 * at first use.
	 */
	public static InternalCallbackHelper get() {
		if (mInstance == null){
			synchronized (InternalCallbackHelper.class) {
				if (mInstance == null){
					mInstance = new InternalCallbackHelper();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * The varargs are handed on unchanged; when nothing is registered under the id, the call does
	 * nothing.
	 */
	public void executeCallback(CallbackId callbackId, Object... args) {
		InternalCallback callback = getCallback(callbackId);
		if(callback != null) {
			callback.callback(args);
		}
	}
	
	public InternalCallback getCallback(CallbackId callbackId) {
		if(mCallbacks != null) {
			// Non-permanent ids are removed as they are read, which makes them fire once.
			if (callbackId.isPermanent == false) {
				return mCallbacks.remove(callbackId.ordinal());
			}
			return mCallbacks.get(callbackId.ordinal());
		}
		return null;
	}
	
	public void registerCallback(CallbackId callbackId, InternalCallback callback) {
		// A null callback is ignored and any existing registration under this id is kept; a
		// non-null one replaces it.
		if (callback != null) {
			mCallbacks.put(callbackId.ordinal(), callback);
		}
	}
	
	public void unregisterCallback(CallbackId callbackId) {
		mCallbacks.remove(callbackId.ordinal());
	}
	
	
	public enum CallbackId {
		
		PLAYNC_LOGIN,
		PLAYNC_LOGIN_FINISH,
		FACEBOOK_LOGIN,
		FACEBOOK_LOGIN_FINISH,
		
		FACEBOOK_GAME_REQUESTS,
		FACEBOOK_GAME_REQUESTS_FINISH,
		FACEBOOK_SHOW_SHARE_LINK,
		FACEBOOK_SHOW_SHARE_LINK_FINISH,
		GOOGLE_LOGIN,
		GOOGLE_LOGIN_FINISH,
		GOOGLE_GET_TOKEN,
		GOOGLE_GET_TOKEN_FINISH,
		GOOGLE_LOGOUT,
		GOOGLE_PLAY_GAME_LOGIN_CHECK,
		GOOGLE_PLAY_GAME_GET_TOKEN,
		GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS,
		GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT,
		GOOGLE_PLAY_GAME_INCREASE_STEP,
		GOOGLE_PLAY_GAME_SHOW_LEADERBOARD,
		GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS,
		GOOGLE_PLAY_GAME_SUBMIT_SCORE,
		BEANFUN_LOGIN,
		BEANFUN_LOGIN_FINISH,
		BEANFUN_LOGOUT,
		BEANFUN_CHECK_ACCESS_TOKEN,
		
		MODULE_FACEBOOK_AUTH(true),
		MODULE_FACEBOOK_FRIEND(true),
		MODULE_FACEBOOK_USER(true),
		MODULE_GOOGLE_AUTH(true),
		MODULE_GOOGLE_RANK(true),
		MODULE_TWITTER_AUTH(true),
		MODULE_BEANFUN_AUTH(true),
		MODULE_LINE_AUTH(true),
		MODULE_APPLE_AUTH(true),
		
		WEB_LOGIN,
		WEB_LOGIN_FINISH,
		
		SIGN_UP,
		REQUEST_PERMISSIONS,
		PUSH_REGISTER,
		PUSH_UPDATE,
		ONE_STORE_PURCHASE_V2,
		SAMSUNG_PURCHASE,
		GOOGLE_PURCHASE,
		OPEN_WEB_VIEW,
		SHOW_GUARDIAN,
		GET_DEVICE_RESOURCE;
		
		/**
		 * Set to false by the no-argument constructor; only the entries declared with (true) keep
		 * their callback after it is read.
		 */
		private boolean isPermanent = false;
		
		CallbackId() {
			this(false);
		}
		
		CallbackId(boolean isPermanent) {
			this.isPermanent = isPermanent;
		}
	}
}
