package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;

/**
 * Entry points for secondary authentication. Each one tags the metadata, wraps the callback,
 * validates, and then hands off to SecondaryAuthManager.
 */
public class NcSecondaryAuth {
	private static final String TAG = NcSecondaryAuth.class.getSimpleName();

	/**
	 * # 기기 인증<br>
	 * <p>기기 인증을 수행합니다.</p>
	 *
	 * @param session 세션
	 * @param ncCallback {@link NcCallback}
	 */
	public static void authenticateDevice(String session, NcCallback ncCallback) {
		authenticateDevice(session, ncCallback, null);
	}

	/**
	 * # 기기 인증<br>
	 * <p>기기 인증을 수행합니다.</p>
	 *
	 * @param session 세션
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void authenticateDevice(String session, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "authenticateDevice", NcDomain.NcSecondaryAuth_AuthenticateDevice);
		// The wrapper is created after setApiInfo so that it carries this API's name. The wrapped
		// callback is the one used from here on.
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		Validate validate = new Validate(ncCallback, metaData);
		// This is a null check only, so an empty session string passes and goes to the manager.
		validate.addValidator(new NotNullValidator("session", session));
		if (!validate.isValid()) {
			return;
		}

		// Reached only after validation succeeds; a rejected call returns before any request is
		// made.
		SecondaryAuthManager.get().authenticateDevice(session, ncCallback, metaData);
	}

	/**
	 * # 보조인증 종료<br>
	 * <p>보조인증을 마칩니다.</p>
	 *
	 * @param session 세션
	 * @param ncCallback {@link NcCallback}
	 */
	public static void finishSecondaryAuthAuthentication(String session, NcCallback ncCallback) {
		finishSecondaryAuthAuthentication(session, ncCallback, null);
	}


	/**
	 * # 보조인증 종료<br>
	 * <p>보조인증을 마칩니다.</p>
	 *
	 * @param session 세션
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void finishSecondaryAuthAuthentication(String session, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "finishSecondaryAuthAuthentication", NcDomain.NcSecondaryAuth_FinishSecondaryAuthAuthentication);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		Validate validate = new Validate(ncCallback, metaData);
		// The same rule as authenticateDevice applies: the session is checked only for null.
		validate.addValidator(new NotNullValidator("session", session));
		if (!validate.isValid()) {
			return;
		}

		SecondaryAuthManager.get().finishSecondaryAuthAuthentication(session, ncCallback, metaData);
	}

	/**
	 * # 보조인증 기기 식별자 조회<br>
	 * <p>보조인증 시스템이 기기를 식별할 수 있는 기기 식별자 값을 반환합니다.</p>
	 * <pre>
	 * try {
	 * 	String id = NcSecondaryAuth.getDeviceId();
	 * 	Log.d("NcMop", id);
	 * } catch (Exception e) {
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 *
	 * @return String 기기 식별자. 유효성 검사에 실패한 경우 널값을 반환합니다.
	 */
	public static String getDeviceId() {
		return getDeviceId(null);
	}

	/**
	 * # 보조인증 기기 식별자 조회<br>
	 * <p>보조인증 시스템이 기기를 식별할 수 있는 기기 식별자 값을 반환합니다.</p>
	 * <pre>
	 * try {
	 * 	String id = NcSecondaryAuth.getDeviceId();
	 * 	Log.d("NcMop", id);
	 * } catch (Exception e) {
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 *
	 * @param metaData 공통 메타 데이터
	 * @return String 기기 식별자. 유효성 검사에 실패한 경우 널값을 반환합니다.
	 */
	public static String getDeviceId(MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceId", NcDomain.NcSecondaryAuth_GetDeviceId);

		// A failed check returns null, as the javadoc states. No API log end is recorded on either
		// path.
		if (!new Validate(metaData).isValid()) {
			return null;
		}

		return SecondaryAuthManager.get().getDeviceId();
	}

	/**
	 * # 등록된 기기 목록 조회<br>
	 * <p>등록된 기기 목록을 조회합니다.</p>
	 *
	 * @param ncCallback {@link NcCallback}
	 */
	public static void getDevices(NcCallback ncCallback) {
		getDevices(ncCallback, null);
	}

	/**
	 * # 등록된 기기 목록 조회<br>
	 * <p>등록된 기기 목록을 조회합니다.</p>
	 *
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void getDevices(NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getDevices", NcDomain.NcSecondaryAuth_GetDevices);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		// No arguments beyond the callback and metadata, so only the common checks apply.
		if (!new Validate(ncCallback, metaData).isValid()) {
			return;
		}

		SecondaryAuthManager.get().getDevices(ncCallback, metaData);
	}

	/**
	 * # 기기 등록<br>
	 * <p>기기 등록을 수행합니다.</p>
	 *
	 * @param tokenId 토큰 ID
	 * @param deviceAlias 기기의 별칭
	 * @param ncCallback {@link NcCallback}
	 */
	public static void registerDevice(String tokenId, String deviceAlias, NcCallback ncCallback) {
		registerDevice(tokenId, deviceAlias, ncCallback, null);
	}

	/**
	 * # 기기 등록<br>
	 * <p>기기 등록을 수행합니다.</p>
	 *
	 * @param tokenId 토큰 ID
	 * @param deviceAlias 기기의 별칭
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void registerDevice(String tokenId, String deviceAlias, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "registerDevice", NcDomain.NcSecondaryAuth_RegisterDevice);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		Validate validate = new Validate(ncCallback, metaData);
		// Both the token id and the alias are required non-null; empty strings are not rejected.
		validate.addValidator(new NotNullValidator("tokenId", tokenId));
		validate.addValidator(new NotNullValidator("deviceAlias", deviceAlias));
		if (!validate.isValid()) {
			return;
		}

		SecondaryAuthManager.get().registerDevice(tokenId, deviceAlias, ncCallback, metaData);
	}

	/**
	 * # 보조인증 시작<br>
	 * <p>보조인증을 시작합니다.</p>
	 *
	 * @param targetAppId 대상 애플리케이션 ID
	 * @param ncCallback {@link NcCallback}
	 */
	public static void startSecondaryAuthAuthentication(String targetAppId, NcCallback ncCallback) {
		startSecondaryAuthAuthentication(targetAppId, ncCallback, null);
	}

	/**
	 * # 보조인증 시작<br>
	 * <p>보조인증을 시작합니다.</p>
	 *
	 * @param targetAppId 대상 애플리케이션 ID
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void startSecondaryAuthAuthentication(String targetAppId, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "startSecondaryAuthAuthentication", NcDomain.NcSecondaryAuth_StartSecondaryAuthAuthentication);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		Validate validate = new Validate(ncCallback, metaData);
		// The target app id is checked only for null.
		validate.addValidator(new NotNullValidator("targetAppId", targetAppId));
		if (!validate.isValid()) {
			return;
		}

		SecondaryAuthManager.get().startSecondaryAuthAuthentication(targetAppId, ncCallback, metaData);
	}

	/**
	 * # 등록 기기 해지<br>
	 * <p>기존 등록된 기기에 대해 해지 처리를 수행합니다.</p>
	 *
	 * @param deviceIds 해지할 Device Id 목록
	 * @param ncCallback {@link NcCallback}
	 */
	public static void unregisterDevice(List<String> deviceIds, NcCallback ncCallback) {
		unregisterDevice(deviceIds, ncCallback, null);
	}

	/**
	 * # 등록 기기 해지<br>
	 * <p>기존 등록된 기기에 대해 해지 처리를 수행합니다.</p>
	 *
	 * @param deviceIds 해지할 Device Id 목록
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void unregisterDevice(List<String> deviceIds, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "unregisterDevice", NcDomain.NcSecondaryAuth_UnregisterDevice);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		Validate validate = new Validate(ncCallback, metaData);
		// A null list is rejected, but an empty list passes, and the elements themselves are not
		// checked for null.
		validate.addValidator(new NotNullValidator("deviceIds", deviceIds));
		if (!validate.isValid()) {
			return;
		}

		SecondaryAuthManager.get().unregisterDevice(deviceIds, ncCallback, metaData);
	}

	/**
	 * # 별칭 변경<br>
	 * <p>기존 등록된 기기의 별칭을 변경합니다.</p>
	 *
	 * @param deviceId 별칭 변경할 Device Id
	 * @param deviceAlias 변경해야 할 기기별칭
	 * @param ncCallback {@link NcCallback}
	 */
	public static void updateDeviceAlias(String deviceId, String deviceAlias, NcCallback ncCallback) {
		updateDeviceAlias(deviceId, deviceAlias, ncCallback, null);
	}

	/**
	 * # 별칭 변경<br>
	 * <p>기존 등록된 기기의 별칭을 변경합니다.</p>
	 *
	 * @param deviceId 별칭 변경할 Device Id
	 * @param deviceAlias 변경해야 할 기기별칭
	 * @param ncCallback {@link NcCallback}
	 * @param metaData 공통 메타 데이터
	 */
	public static void updateDeviceAlias(String deviceId, String deviceAlias, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "updateDeviceAlias", NcDomain.NcSecondaryAuth_UpdateDeviceAlias);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		Validate validate = new Validate(ncCallback, metaData);
		// Both the id and the new alias must be non-null; an empty alias passes.
		validate.addValidator(new NotNullValidator("deviceId", deviceId));
		validate.addValidator(new NotNullValidator("deviceAlias", deviceAlias));
		if (!validate.isValid()) {
			return;
		}

		SecondaryAuthManager.get().updateDeviceAlias(deviceId, deviceAlias, ncCallback, metaData);
	}
}
