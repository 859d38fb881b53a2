package com.sybenex.android.mop;

import android.content.Context;
import android.os.Bundle;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.ResourceValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * # NC 푸시 API<br>
 */
public class NcPush {
	/**
	 * Tag passed to setApiInfo as the API's class name in every call below.
	 */
	private static final String TAG = NcPush.class.getSimpleName();

	/**
	 * # 디바이스 토큰 조회<br>
	 * <p>디바이스 토큰을 조회합니다.</p>
	 *
	 * @return String 디바이스 토큰
	 */
	public static String getDeviceToken() {
		return getDeviceToken(null);
	}

	/**
	 * # 디바이스 토큰 조회<br>
	 * <p>디바이스 토큰을 조회합니다.</p>
	 *
	 * @param metaData 공통 메타 데이터
	 *
	 * @return String 디바이스 토큰
	 */
	public static String getDeviceToken(MetaData metaData) {

		// The API info is attached before validation so that a rejected call is still recorded
		// under this API name.
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceToken", NcDomain.NcPush_GetDeviceToken);

		// A failed check returns null, the same value as a missing token, so callers cannot tell
		// the two cases apart.
		if (!new Validate(metaData).isValid()) {
			return null;
		}

		String result = PushManager.get().getDeviceToken();
		LogUtils.d(TAG, "getDeviceToken{deviceToken=%s}", result);

		// The API log is closed only on the success path; the early return above never reaches it.
		ApiLogManager.get().end(result, metaData);

		return result;
	}

	/**
	 * # 디바이스 토큰 정보 조회<br>
	 * <p>디바이스 토큰 정보를 조회합니다.</p>
	 *
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 */
	public static void getDeviceTokenInfo(NcCallback ncCallback) {
		getDeviceTokenInfo(ncCallback, null);
	}

	/**
	 * # 디바이스 토큰 정보 조회<br>
	 * <p>디바이스 토큰 정보를 조회합니다.</p>
	 *
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData   공통 메타 데이터
	 */
	public static void getDeviceTokenInfo(NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "getDeviceTokenInfo", NcDomain.NcPush_GetDeviceTokenInfo);
		// The wrapper is built after setApiInfo so it carries this API's name. The wrapped
		// callback, not the caller's, is then used for validation and passed on.
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		if (!new Validate(ncCallback, metaData).isValid()) {
			return;
		}

		// Runs only when validation passes; otherwise the method returns without contacting
		// PushManager.
		PushManager.get().getDeviceTokenInfo(ncCallback, metaData);
	}

	/**
	 * # 디바이스 토큰 등록<br>
	 * <p>디바이스 토큰을 등록합니다.</p>
	 *
	 * @param options  옵션
	 * @param callback {@link NcCallback} NcApi 호출 결과를 받을 콜백 객체
	 */
	public static void registerDeviceToken(Map<String, Object> options, NcCallback callback) {
		registerDeviceToken(options, callback, null);
	}

	/**
	 * # 디바이스 토큰 등록<br>
	 * <p>디바이스 토큰을 등록합니다.</p>
	 *
	 * @param options  옵션
	 * @param callback {@link NcCallback} NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData 메타 데이터
	 */
	public static void registerDeviceToken(Map<String, Object> options, NcCallback callback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "registerDeviceToken", NcDomain.NcPush_RegisterDeviceToken);
		callback = ApiLogHelper.wrap(callback, metaData);

		Validate validate = new Validate(callback, metaData);
		// Options are only logged, never checked, so a null or empty map reaches PushManager
		// unchanged.
		validate.setLog("options=%s", options);
		if (!validate.isValid()) {
			return;
		}

		PushManager.get().registerDeviceToken(options, callback, metaData);
	}

	/**
	 * # 로컬 노티피케이션 등록(캘린더 형식)<br>
	 * <p>캘린더 형식으로 로컬 노티피케이션을 등록합니다.</p>
	 * <pre>
	 * // NcCallback Extends
	 * NcCallback callback = new NcCallback() {
	 * ...
	 * };
	 *
	 * Calendar cal = Calendar.getInstance();
	 * cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);
	 *
	 * try {
	 * 	NcPush.registerLocalNotificationWithCalendar(this, cal, 1234, "안녕하세요", "나에게 알림 메시지 보내기 Welcome to ncWallet!!", "ic_notification", null, callback);
	 * } catch (Exception e) {
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 *
	 * @param context           컨텍스트
	 * @param calendar          알림을 발생시키고자 하는 캘린더
	 * @param id                local notification별로 고유하게 설정하여야 하는 id
	 * @param title             푸시 메시지 전송시 상태바에 출력할 타이틀
	 * @param content           푸시 메시지 전송시 상태바에 출력할 타이틀의 부가내용
	 * @param bigIcon           알림 아이콘 리소스 이름 (mipmap 또는 drawable)
	 * @param customPayloadMap  (옵션)custom payload 맵
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 */

	public static void registerLocalNotificationWithCalendar(Context context, Calendar calendar, int id, String title, String content, String bigIcon, Map<String, String> customPayloadMap, final NcCallback ncCallback) {
		registerLocalNotificationWithCalendar(context, calendar, id, title, content, bigIcon, customPayloadMap, ncCallback, null);
	}

	/**
	 * # 로컬 노티피케이션 등록(캘린더 형식)<br>
	 * <p>캘린더 형식으로 로컬 노티피케이션을 등록합니다.</p>
	 * <pre>
	 * // NcCallback Extends
	 * NcCallback callback = new NcCallback() {
	 * ...
	 * };
	 *
	 * Calendar cal = Calendar.getInstance();
	 * cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 1);
	 *
	 * try {
	 * 	NcPush.registerLocalNotificationWithCalendar(this, cal, 1234, "안녕하세요", "나에게 알림 메시지 보내기 Welcome to ncWallet!!", "ic_notification", null, callback);
	 * } catch (Exception e) {
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 *
	 * @param context           컨텍스트
	 * @param calendar          알림을 발생시키고자 하는 캘린더
	 * @param id                local notification별로 고유하게 설정하여야 하는 id
	 * @param title             푸시 메시지 전송시 상태바에 출력할 타이틀
	 * @param content           푸시 메시지 전송시 상태바에 출력할 타이틀의 부가내용
	 * @param bigIcon           알림 아이콘 리소스 이름 (mipmap 또는 drawable)
	 * @param customPayloadMap  (옵션)custom payload 맵
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData          메타 데이터
	 */

	public static void registerLocalNotificationWithCalendar(Context context, Calendar calendar, int id, String title, String content, String bigIcon, Map<String, String> customPayloadMap, final NcCallback ncCallback, MetaData metaData) {
		// Same order as the other APIs: tag the metadata, wrap the callback, then validate.
		metaData = MetaData.get(metaData).setApiInfo(TAG, "registerLocalNotificationWithCalendar", NcDomain.NcPush_RegisterLocalNotificationWithCalendar);
		NcCallback callback = ApiLogHelper.wrap(ncCallback, metaData);
		Validate validate = new Validate(callback, metaData);
		// The id is logged but not checked; any int is accepted, including negative and repeated
		// ids.
		validate.setLog("notificationId=%d, options=%s", id, customPayloadMap);
		validate.addValidator(new NotNullValidator("context", context));
		// The calendar must be non-null, but nothing here requires the time to be in the future.
		validate.addValidator(new NotNullValidator("scheduledTime", calendar));
		// Title and message must be non-empty, so "" is rejected as well as null.
		validate.addValidator(new NotEmptyValidator("title", title));
		validate.addValidator(new NotEmptyValidator("message", content));
		// The icon name must resolve as a mipmap or a drawable resource. The check needs the
		// context to look the name up.
		validate.addValidator(new ResourceValidator("iconName", bigIcon).setContext(context).addRescourceType(ResourceValidator.RESOURCE_TYPE.MIPMAP).addRescourceType(ResourceValidator.RESOURCE_TYPE.DRAWABLE));
		if (!validate.isValid()) {
			return;
		}

		NotificationManager notificationManager = NotificationManager.get(context);
		// NotificationManager is only reached after every validator above has passed.
		notificationManager.registerLocalNotificationWithCalendar(context, calendar, id, title, content, bigIcon, customPayloadMap, callback, metaData);
	}

	/**
	 * # 로컬 노티피케이션 등록(시간 간격 형식)<br>
	 * <p>시간 간격 형식으로<br>
	 * 로컬 노티피케이션을 등록합니다.</p>
	 * <pre>
	 * // NcCallback Extends
	 * NcCallback callback = new NcCallback() {
	 * ...
	 * };
	 *
	 * try {
	 * 	NcPush.registerLocalNotificationWithInterval(this, 60, 1234, "안녕하세요", "나에게 알림 메시지 보내기 Welcome to ncWallet!!", "ic_notification", null, callback);
	 * } catch (Exception e) {
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 *
	 * @param context                컨텍스트
	 * @param intervalSeconds        알림 간격(초), 0 이상
	 * @param id                     local notification별로 고유하게 설정하여야 하는 id
	 * @param title                  푸시 메시지 전송시 상태바에 출력할 타이틀
	 * @param content                푸시 메시지 전송시 상태바에 출력할 타이틀의 부가내용
	 * @param notificationIconName   알림 아이콘 리소스 이름 (mipmap 또는 drawable)
	 * @param customPayloadMap       (옵션)custom payload 맵
	 * @param ncCallback    {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 */
	public static void registerLocalNotificationWithInterval(final Context context, int intervalSeconds, int id, String title, String content, String notificationIconName, Map<String, String> customPayloadMap, final NcCallback ncCallback) {
		registerLocalNotificationWithInterval(context, intervalSeconds, id, title, content, notificationIconName, customPayloadMap, ncCallback, null);
	}

	/**
	 * # 로컬 노티피케이션 등록(시간 간격 형식)<br>
	 * <p>시간 간격 형식으로<br>
	 * 로컬 노티피케이션을 등록합니다.</p>
	 * <pre>
	 * // NcCallback Extends
	 * NcCallback callback = new NcCallback() {
	 * ...
	 * };
	 *
	 * try {
	 * 	NcPush.registerLocalNotificationWithInterval(this, 60, 1234, "안녕하세요", "나에게 알림 메시지 보내기 Welcome to ncWallet!!", "ic_notification", null, callback);
	 * } catch (Exception e) {
	 * 	e.printStackTrace();
	 * }
	 * </pre>
	 *
	 * @param context                컨텍스트
	 * @param intervalSeconds        알림 간격(초), 0 이상
	 * @param id                     local notification별로 고유하게 설정하여야 하는 id
	 * @param title                  푸시 메시지 전송시 상태바에 출력할 타이틀
	 * @param content                푸시 메시지 전송시 상태바에 출력할 타이틀의 부가내용
	 * @param notificationIconName   알림 아이콘 리소스 이름 (mipmap 또는 drawable)
	 * @param customPayloadMap       (옵션)custom payload 맵
	 * @param ncCallback    {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData               메타 데이터
	 */
	public static void registerLocalNotificationWithInterval(final Context context, int intervalSeconds, int id, String title, String content, String notificationIconName, Map<String, String> customPayloadMap, final NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "registerLocalNotificationWithInterval", NcDomain.NcPush_RegisterLocalNotificationWithInterval);
		NcCallback callback = ApiLogHelper.wrap(ncCallback, metaData);
		Validate validate = new Validate(callback, metaData);
		// Same logging as the calendar variant, so both forms of registration produce comparable
		// log lines.
		validate.setLog("notificationId=%d, options=%s", id, customPayloadMap);
		validate.addValidator(new NotNullValidator("context", context));
		validate.addValidator(new NotEmptyValidator("title", title));
		validate.addValidator(new NotEmptyValidator("message", content));
		validate.addValidator(new ResourceValidator("iconName", notificationIconName).setContext(context).addRescourceType(ResourceValidator.RESOURCE_TYPE.MIPMAP).addRescourceType(ResourceValidator.RESOURCE_TYPE.DRAWABLE));
		// The only lower bound is 0 and there is no upper bound; an interval of 0 passes.
		validate.addValidator(new RangeValidator("intervalSeconds", intervalSeconds).setMin(0));
		if (!validate.isValid()) {
			return;
		}

		NotificationManager notificationManager = NotificationManager.get(context);
		// The interval is forwarded in seconds as given; for example, 60 means one minute.
		notificationManager.registerLocalNotificationWithInterval(context, intervalSeconds, id, title, content, notificationIconName, customPayloadMap, callback, metaData);
	}

	@SuppressWarnings("unused")
	private static void sendPushMessage(String message, String token, Boolean sound) {
		sendPushMessage(message, token, sound, null);
	}

	@SuppressWarnings("unused")
	private static void sendPushMessage(String message, String token, Boolean sound, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "showNotification", NcDomain.NcPush_SendPushMessage);
		PushManager.get().sendPushMessage(token, message, sound, metaData);
	}

	/**
	 * # 로컬 푸시 노출 요청<br>
	 * <p>푸시 메시지를 노티피케이션으로 노출합니다.</p>
	 *
	 * @param argContext            컨텍스트
	 * @param type                  노티피케이션 유형 (1 ~ 2)
	 * @param payload               푸시 메시지 정보
	 * @return boolean
	 */
	public static boolean showNotification(Context argContext, int type, Bundle payload) {
		return showNotification(argContext, type, payload, null);
	}

	/**
	 * # 로컬 푸시 노출 요청<br>
	 * <p>푸시 메시지를 노티피케이션으로 노출합니다.</p>
	 *
	 * @param argContext            컨텍스트
	 * @param type                  노티피케이션 유형 (1 ~ 2)
	 * @param payload               푸시 메시지 정보
	 * @param metaData              메타 데이터
	 * @return boolean
	 */

	public static boolean showNotification(Context argContext, int type, Bundle payload, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "showNotification", NcDomain.NcPush_ShowNotification);

		// There is no callback here; the result goes back only through the boolean return value.
		Validate validate = new Validate(metaData, false);
		validate.addValidator(new NotNullValidator("context", argContext));
		// Only types 1 and 2 are accepted; 0 or 3 makes the method return false.
		validate.addValidator(new RangeValidator("type", type).setMin(1).setMax(2));
		validate.addValidator(new NotNullValidator("payload", payload));

		// A failed check returns false, the same value as a failed display, so callers cannot
		// distinguish the two.
		if (!validate.isValid()) {
			return false;
		}

		NotificationManager notificationManager = NotificationManager.get(argContext);
		boolean result = notificationManager.showNotification(argContext, type, payload);
		return result;
	}

	/**
	 * # 로컬 푸시 노출 요청<br>
	 * <p>푸시 메시지를 노티피케이션으로 노출합니다.</p>
	 *
	 * @param argContext            컨텍스트
	 * @param type                  노티피케이션 유형 (1 ~ 2)
	 * @param payload               푸시 메시지 정보
	 * @return boolean
	 */
	public static boolean showNotification(Context argContext, int type, Map<String, String> payload) {
		return showNotification(argContext, type, payload, null);
	}

	/**
	 * # 로컬 푸시 노출 요청<br>
	 * <p>푸시 메시지를 노티피케이션으로 노출합니다.</p>
	 *
	 * @param argContext            컨텍스트
	 * @param type                  노티피케이션 유형 (1 ~ 2)
	 * @param payload               푸시 메시지 정보
	 * @param metaData              메타 데이터
	 * @return boolean
	 */

	public static boolean showNotification(Context argContext, int type, Map<String, String> payload, MetaData metaData) {
		// Uses the same API name and domain as the Bundle overload, so both forms log as one API.
		metaData = MetaData.get(metaData).setApiInfo(TAG, "showNotification", NcDomain.NcPush_ShowNotification);

		Validate validate = new Validate(metaData, false);
		validate.addValidator(new NotNullValidator("context", argContext));
		validate.addValidator(new RangeValidator("type", type).setMin(1).setMax(2));
		// The payload map must be non-null; an empty map passes.
		validate.addValidator(new NotNullValidator("payload", payload));

		if (!validate.isValid()) {
			return false;
		}

		NotificationManager notificationManager = NotificationManager.get(argContext);

		// The payload is passed on as a shallow copy, so changes the manager makes to the map do
		// not reach the caller's map, and later caller edits do not affect it.
		HashMap<String, String> def = new HashMap<>(payload);
		boolean result = notificationManager.showNotification(argContext, type, def);
		return result;
	}

	/**
	 * # 디바이스 토큰 등록 해제<br>
	 * <p>디바이스 토큰 등록을 해제합니다.</p>
	 *
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 */
	public static void unregisterDeviceToken(NcCallback ncCallback) {
		unregisterDeviceToken(ncCallback, null);
	}

	/**
	 * # 디바이스 토큰 등록 해제<br>
	 * <p>디바이스 토큰 등록을 해제합니다.</p>
	 *
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData   공통 메타 데이터
	 */
	public static void unregisterDeviceToken(NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "unregisterDeviceToken", NcDomain.NcPush_UnregisterDeviceToken);
		ncCallback = ApiLogHelper.wrap(ncCallback, metaData);

		// Only the callback and metadata are validated because this call takes no other arguments.
		if (!new Validate(ncCallback, metaData).isValid()) {
			return;
		}

		PushManager.get().unregisterDeviceToken(ncCallback, metaData);
	}

	/**
	 * # 로컬 푸시 노티피케이션 해제(등록 해제)<br>
	 * <p>등록된 로컬 푸시 노티피케이션을 해제합니다.</p>
	 *
	 * @param context    컨텍스트
	 * @param id         해제할 노티피케이션 ID. <code>registerLocalNotification</code> API서 등록된 노티피케이션을 해제합니다.
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 */
	public static void unregisterLocalNotification(Context context, int id, NcCallback ncCallback) {
		unregisterLocalNotification(context, id, ncCallback, null);
	}

	/**
	 * # 로컬 푸시 노티피케이션 해제(등록 해제)<br>
	 * <p>등록된 로컬 푸시 노티피케이션을 해제합니다.</p>
	 *
	 * @param context    컨텍스트
	 * @param id         해제할 노티피케이션 ID. <code>registerLocalNotification</code> API서 등록된 노티피케이션을 해제합니다.
	 * @param ncCallback {@link NcCallback} (옵션)NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData   공통 메타 데이터
	 */
	public static void unregisterLocalNotification(Context context, int id, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "unregisterLocalNotification", NcDomain.NcPush_UnregisterLocalNotification);
		NcCallback callback = ApiLogHelper.wrap(ncCallback, metaData);
		Validate validate = new Validate(callback, metaData);
		// The id is only logged; an id that was never registered is not rejected here.
		validate.setLog("notificationId=%d", id);
		// Context is the only required argument; the callback is optional, as the javadoc states.
		validate.addValidator(new NotNullValidator("context", context));
		if (!validate.isValid()) {
			return;
		}

		// Like the register variants, this call passes the wrapped callback on to the manager.
		NotificationManager notificationManager = NotificationManager.get(context);
		notificationManager.unregisterLocalNotification(context, id, callback, metaData);
	}

	/**
	 * # 디바이스 토큰 옵션 변경<br>
	 * <p>디바이스 토큰의 옵션을 변경합니다.</p>
	 *
	 * @param options    옵션
	 * @param ncCallback {@link NcCallback} NcApi 호출 결과를 받을 콜백 객체
	 */
	public static void updateDeviceTokenOptions(Map<String, Object> options, NcCallback ncCallback) {
		updateDeviceTokenOptions(options, ncCallback, null);
	}

	/**
	 * # 디바이스 토큰 옵션 변경<br>
	 * <p>디바이스 토큰의 옵션을 변경합니다.</p>
	 *
	 * @param options    옵션
	 * @param ncCallback {@link NcCallback} NcApi 호출 결과를 받을 콜백 객체
	 * @param metaData   공통 메타 데이터
	 */
	public static void updateDeviceTokenOptions(Map<String, Object> options, NcCallback ncCallback, MetaData metaData) {
		metaData = MetaData.get(metaData).setApiInfo(TAG, "updateDeviceTokenOptions", NcDomain.NcPush_UpdateDeviceTokenOptions);
		NcCallback callback = ApiLogHelper.wrap(ncCallback, metaData);
		Validate validate = new Validate(callback, metaData);
		// As with registerDeviceToken, options are logged but not validated before being handed to
		// PushManager.
		validate.setLog("options=%s", options);
		if (!validate.isValid()) {
			return;
		}

		PushManager.get().updateDeviceTokenOptions(options, callback, metaData);
	}
}
