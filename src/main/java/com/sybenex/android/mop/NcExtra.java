/*
 * Static entry points that hand each call on to the ExtraManager singleton. Each public method has
 * a short overload that passes a null MetaData to the full form. The full form tags the metadata
 * with this class's TAG, the method name and an NcDomain constant, and wraps the caller's callback
 * with ApiLogHelper. It then registers any argument checks on a Validate and calls
 * ExtraManager.get() only inside the isValid branch. sendDeviceFactor and getGeoLocation register
 * no checks; the reporting calls check the most arguments.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * Static entry points for the extra calls. As in NcDailyStamp, Validate gets the callback, so a
 * refused call answers it. The callback reaches ExtraManager only after validation passes.
 */
public class NcExtra {
    /**
     * Simple class name, passed as the first argument to setApiInfo by every full overload here.
     */
    private static final String TAG = NcExtra.class.getSimpleName();

    public static void showGoodReviews(Activity activity, NcCallback cb) {
        // The null meta is handed straight to MetaData.get in the full overload; every short
        // overload here follows this same pattern.
        showGoodReviews(activity, cb, null);
    }

    public static void showGoodReviews(Activity activity, NcCallback cb, MetaData meta) {
        // meta is reassigned, so the object forwarded to ExtraManager is the one returned by the
        // setApiInfo chain rather than the argument as given.
        meta = MetaData.get(meta).setApiInfo(TAG, "showGoodReviews", NcDomain.NcExtra_ShowGoodReviews);
        // The wrapped callback, not cb, is what both Validate and ExtraManager receive, so both
        // paths answer through ApiLogHelper's wrapper.
        NcCallback callback = ApiLogHelper.wrap(cb, meta);

        Validate v = new Validate(callback, meta);
        // The only check here is that activity is non-null; the callback itself is not validated.
        v.addValidator(new NotNullValidator("activity", activity));

        if (v.isValid()) {
            ExtraManager.get().showGoodReviews(activity, callback, meta);
        }
    }

    public static void sendDeviceFactor(NcCallback cb) {
        sendDeviceFactor(cb, null);
    }

    public static void sendDeviceFactor(NcCallback cb, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "sendDeviceFactor", NcDomain.NcExtra_SendDeviceFactor);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);

        // No validators are added, yet forwarding still goes through the same isValid gate as the
        // other calls.
        Validate v = new Validate(callback, meta);

        if (v.isValid()) {
            ExtraManager.get().sendDeviceFactor(callback, meta);
        }
    }

    public static void getGeoLocation(NcCallback cb) {
        getGeoLocation(cb, null);
    }

    public static void getGeoLocation(NcCallback cb, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getGeoLocation", NcDomain.NcExtra_GetGeoLocation);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);

        // As in sendDeviceFactor, no arguments are checked before the isValid gate.
        Validate v = new Validate(callback, meta);

        if (v.isValid()) {
            ExtraManager.get().getGeoLocation(callback, meta);
        }
    }

    public static void getReportingState(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo, Map<String, Object> abuserInfo, Map<String, Object> options, NcCallback cb) {
        getReportingState(categoryType, actorType, channelId, reporterInfo, abuserInfo, options, cb, null);
    }

    /**
     *
     * @param categoryType 		    int
     * @param actorType 		    int
     * @param channelId 		    int
     * @param reporterInfo 		    Map<String, Object>
     * @param abuserInfo 		    Map<String, Object>
     * @param meta      MetaData
     */
    public static void getReportingState(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo, Map<String, Object> abuserInfo, Map<String, Object> options, NcCallback cb, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "getReportingState", NcDomain.NcExtra_GetReportingState);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);

        Validate v = new Validate(callback, meta);
        // setMin(1) sets a lower bound of 1, so for example a categoryType, actorType or channelId
        // of 0 or any negative value fails its check.
        v.addValidator(new RangeValidator("categoryType", categoryType).setMin(1));
        v.addValidator(new RangeValidator("actorType", actorType).setMin(1));
        v.addValidator(new RangeValidator("channelId", channelId).setMin(1));
        // reporterInfo and abuserInfo must be non-empty maps, but options is not checked at all
        // and is forwarded as given.
        v.addValidator(new NotEmptyValidator("reporterInfo", reporterInfo));
        v.addValidator(new NotEmptyValidator("abuserInfo", abuserInfo));

        if (v.isValid()) {
            ExtraManager.get().getReportingState(categoryType, actorType, channelId, reporterInfo, abuserInfo, options, callback, meta);
        }

    }

    /**
     * @param categoryType 		 int
     * @param actorType 		 int
     * @param channelId 		 int
     * @param reporterInfo 		 Map<String, Object>
     * @param abuserInfo 		    Map<String, Object>
     * @param extraData		    Map<String, Object>
     * @param cb               NcCallback
     */
    public static void report(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo, Map<String, Object> abuserInfo, Map<String, Object> extraData, NcCallback cb) {
        report(categoryType, actorType, channelId, reporterInfo, abuserInfo, extraData, cb, null);
    }

    /**
     *
     * @param categoryType 	     int
     * @param actorType 		 int
     * @param channelId 		 int
     * @param reporterInfo 		 Map<String, Object>
     * @param abuserInfo 		    Map<String, Object>
     * @param extraData		    Map<String, Object>
     * @param meta      MetaData
     */
    public static void report(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo, Map<String, Object> abuserInfo, Map<String, Object> extraData, NcCallback cb, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "report", NcDomain.NcExtra_Report);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);

        Validate v = new Validate(callback, meta);
        v.addValidator(new RangeValidator("categoryType", categoryType).setMin(1));
        v.addValidator(new RangeValidator("actorType", actorType).setMin(1));
        v.addValidator(new RangeValidator("channelId", channelId).setMin(1));
        v.addValidator(new NotEmptyValidator("reporterInfo", reporterInfo));
        v.addValidator(new NotEmptyValidator("abuserInfo", abuserInfo));
        // Unlike getReportingState, report also requires its extra map to be non-empty, so an
        // empty extraData fails validation here.
        v.addValidator(new NotEmptyValidator("extraData", extraData));

        if (v.isValid()) {
            // Arguments are forwarded unchanged and in the same order, with the wrapped callback
            // and tagged meta appended.
            ExtraManager.get().report(categoryType, actorType, channelId, reporterInfo, abuserInfo, extraData, callback, meta);
        }

    }
}
