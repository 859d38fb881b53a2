package com.sybenex.android.mop;

import android.app.Activity;

import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * SYBENEX Media Open Platform의 페이스북 공유 관련 기능 모음.
 */
public class NcFacebookShare {
    private static final String TAG = NcFacebookShare.class.getSimpleName();

    /**
     * 지정한 주소를 공유할 수 있는 페이스북 공유 화면을 띄운다.
     *
     * @param activity 액티비티
     * @param contentUrl 공유할 콘텐츠 URL
     * @param callback 콜백 핸들러
     */
    public static void showFacebookShareLink(Activity activity, String contentUrl, ShareDialog.Mode mode, NcCallback callback) {
        // This overload adds null metadata; all checks happen in the five-argument method.
        showFacebookShareLink(activity, contentUrl, mode, callback, null);
    }

    /**
     * 지정한 주소를 공유할 수 있는 페이스북 공유 화면을 띄운다.
     * 
     * @param activity 액티비티
     * @param contentUrl 공유할 콘텐츠 URL
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void showFacebookShareLink(Activity activity, String contentUrl, ShareDialog.Mode mode, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showFacebookShareLink", NcDomain.NcFacebookShare_ShowFacebookShareLink);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData);
        validator.addValidator(new NotNullValidator("activity", activity));
        // contentUrl must be non-empty; its URL format is not checked here.
        validator.addValidator(new NotEmptyValidator("contentUrl", contentUrl));
        // mode is required. A null mode fails validation instead of falling back to a default.
        validator.addValidator(new NotNullValidator("mode", mode));
        if (validator.isValid()) {
            // The manager is called only when activity, contentUrl and mode all pass.
            FacebookShareManager.get().showFacebookShareLink(activity, contentUrl, mode, callback, metaData);
        }
    }

}
