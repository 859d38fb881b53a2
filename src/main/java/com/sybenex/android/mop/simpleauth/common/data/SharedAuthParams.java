/*
 * Holds one process-wide set of login values (user id, login name and error code) behind a lazily
 * created singleton. parseParams first clears all three fields and then fills only the keys
 * present in the map. The login screen reads the user id from here and writes the name and error
 * code when a session turns out invalid.
 */
package com.sybenex.android.mop.simpleauth.common.data;

import java.util.Map;

/**
 * 계정정보를 저장/관리하는 클래스
 */
public class SharedAuthParams {
	private String userId;
	private String loginName;
	private Integer loginErrorCode;

	public String getUserId() {
		return userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public Integer getLoginErrorCode() {
		return loginErrorCode;
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public void setLoginName(final String accountName) {
		this.loginName = accountName;
	}

	public void setLoginErrorCode(final Integer loginErrorCode) {
		this.loginErrorCode = loginErrorCode;
	}

	private static SharedAuthParams sInstance = null;

	private SharedAuthParams() {
	}

	/**
	 * The instance is created on the first call. The second null check inside the class lock stops
	 * a thread that was waiting on the lock from creating another instance.
	 */
	public static SharedAuthParams get() {
		if (sInstance == null) {
			synchronized (SharedAuthParams.class) {
				if (sInstance == null) {
					sInstance = new SharedAuthParams();
				}
			}
		}
		return sInstance;
	}

	public void reset() {
		userId = null;
		loginName = null;
		loginErrorCode = null;
	}

	/**
	 * A null map leaves every field cleared. Fields are filled in order, so a login_error_code
	 * that is not an integer throws NumberFormatException after userId and loginName are already
	 * set.
	 */
	public void parseParams(Map<String, String> params) {
		reset();

		if (params != null) {
			if (params.containsKey("user_id")) {
				userId = params.get("user_id");
			}
			if (params.containsKey("login_name")) {
				loginName = params.get("login_name");
			}
			if (params.containsKey("login_error_code")) {
				loginErrorCode = Integer.valueOf(params.get("login_error_code"));
			}
		}
	}
}
