/*
 * Runs one runtime-permission request and reports the outcome through the callback registered
 * under InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS. onStart reads the permission names
 * from the argument bundle and asks the system, or reports INVALID_PARAMETER when the bundle or
 * array is missing or empty. onRequestPermissionsResult turns the system's answer into a JSON
 * result. Every report goes through executeCallback, which calls the callback and then finishes
 * the fragment. onDestroy also reports USER_CANCELED through that same path. The two static
 * builders give the same response shape to callers that skip the request.
 */
package com.sybenex.android.mop.internal;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;

/**
 * runtime permission을 요청하기 위한 Fragment 클래스
 */
public class RequestPermissionFragment extends BaseNcFragment {
	private static final String TAG = RequestPermissionFragment.class.getSimpleName();

	public static final String EXTRA_KEY_PERMISSIONS = "extra_key_permissions";
	private static final int REQUEST_PERMISSIONS = 0;
	/**
	 * Domain code carried by each error result this fragment builds.
	 */
	private static final int errorDomain = NcDomain.NcPlatformSdk_CheckRuntimePermissions.getCode();

	/**
	 * Request할 모든 퍼미션들이 허용된 경우에 대한 response 생성
	 *
	 * @param permissionArray permission 배열
	 * @return NcResult
	 */
	public static NcResult buildSuccessAllGrantedPermission(String[] permissionArray) {
		JSONArray details = new JSONArray();
		// Each named permission is reported as granted, with never-ask-again false. For ["A", "B"]
		// this gives is_granted_all true and two entries in details.
		for(String permission : permissionArray) {
			NcJSONObject permissionInfo = new NcJSONObject();
			// Permission 정보
			permissionInfo.put("permission", permission);
			// Permission의 허용 여부
			permissionInfo.put("is_granted", true);
			// Dialog의 '다시 묻지 않음' 선택 여부
			permissionInfo.put("is_checked_never_ask_again", false);

			details.put(permissionInfo);
		}

		// Request할 전체 Permission의 허용 여부
		NcJSONObject responseJson = new NcJSONObject();
		responseJson.put("is_granted_all", true);
		responseJson.put("details", details);

		return NcResultBuilder.buildSuccess(responseJson);
	}

	/**
	 * 플랫폼이 API 23 미만인 경우에 대한 response 생성
	 *
	 * @return NcResult
	 */
	public static NcResult buildSuccessLowerApi23() {
		// 퍼미션들이 모두 허용됬다고 가정한다.
		NcJSONObject responseJson = new NcJSONObject();
		// No details array is included here, unlike the other success results.
		responseJson.put("is_granted_all", true);
		return NcResultBuilder.buildSuccess(responseJson);
	}

	@Override
	protected int getLayoutResId() {
		return -1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.USER_CANCELED));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Matches the request code passed in onStart; other codes are left to the superclass.
		case REQUEST_PERMISSIONS:
			executeCallback(buildSuccess(permissions, grantResults));
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle bundle = getArguments();
		if (bundle == null) {
			executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_PARAMETER));
			return;
		}

		String[] permissionArray = bundle.getStringArray(EXTRA_KEY_PERMISSIONS);
		if (permissionArray != null && permissionArray.length != 0) {
			ActivityCompat.requestPermissions(getActivity(), permissionArray, REQUEST_PERMISSIONS);
		} else {
			executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_PARAMETER));
		}
	}

	private NcResult buildSuccess(String[] permissions, int[] grantResults) {
		// Empty, missing or mismatched arrays cannot be paired index by index, so they give
		// INVALID_RESPONSE_DATA instead of a partial result.
		if (permissions == null || permissions.length == 0
				|| grantResults == null || grantResults.length == 0
				|| permissions.length != grantResults.length) {

			return NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_RESPONSE_DATA);
		}

		// Request한 Permission들의 결과 데이터
		JSONArray details = new JSONArray();
		// Request한 전체 Permission의 허용 여부
		boolean isGrantedAll = true;
		int listLength = permissions.length;
		for (int i = 0; i < listLength; i++) {
			// Permission의 허용 여부
			boolean isGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

			NcJSONObject permissionInfo = new NcJSONObject();
			// Permission 정보
			permissionInfo.put("permission", permissions[i]);
			// Permission의 허용 여부
			permissionInfo.put("is_granted", isGranted);
			// Dialog의 '다시 묻지 않음' 선택 여부
			permissionInfo.put("is_checked_never_ask_again", !isGranted ? checkShowRequestPermissionRationale(permissions[i]) : false);

			details.put(permissionInfo);

			// A single denial clears the overall flag. Results [GRANTED, DENIED] give
			// is_granted_all false.
			if (!isGranted) {
				isGrantedAll = false;
			}
		}

		NcJSONObject responseJson = new NcJSONObject();
		responseJson.put("is_granted_all", isGrantedAll);
		responseJson.put("details", details);

		return NcResultBuilder.buildSuccess(responseJson);
	}

	private boolean checkShowRequestPermissionRationale(String permission) {
		// Inverts the rationale check, so true means no rationale would be shown.
		return !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
	}

	private void executeCallback(NcResult result) {
		InternalCallback callback = InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS);
		// The callback may not be registered; finish() runs either way, so the fragment closes
		// after every report.
		if (callback != null) {
			callback.callback(result);
		}

		finish();
	}
}
