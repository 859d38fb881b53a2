/*
 * A plain stand-in for the Facebook Android SDK's ShareDialog: only the members the SDK calls.
 * Showing it starts the Facebook app's share screen with the link and the mode in its extras
 * ("link", "mode"); the post id is the one that screen sends back ("post_id"), and a screen left
 * without sharing is a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<Sharer.Result> {

    /** The real SDK's modes; the stand-in hands the mode to the share screen. */
    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    /** CallbackManagerImpl's request code for sharing. */
    private static final int REQUEST_CODE = 0xface + 1;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content, Mode mode) {
        show(new Intent().putExtra("link", String.valueOf(content.getContentUrl())).putExtra("mode", mode.name()));
    }

    @Override
    protected Sharer.Result result(Intent data) {
        return new Sharer.Result(data.getStringExtra("post_id"));
    }
}
