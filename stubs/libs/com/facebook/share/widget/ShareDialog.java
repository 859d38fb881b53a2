/*
 * A plain stand-in for the Facebook Android SDK's ShareDialog: only the members the SDK calls.
 * Showing it shows nothing and posts nothing: the registered callback is answered on the main
 * thread with a post id made on this machine ("fb-post-<n>").
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.concurrent.atomic.AtomicInteger;

public class ShareDialog {

    /** The real SDK's modes; the stand-in shows every one the same way. */
    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private static final AtomicInteger posts = new AtomicInteger();

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content, Mode mode) {
        final FacebookCallback<Sharer.Result> callback = this.callback;
        final Sharer.Result result = new Sharer.Result("fb-post-" + posts.incrementAndGet());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
