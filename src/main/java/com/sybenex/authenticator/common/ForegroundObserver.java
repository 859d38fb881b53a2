/*
 * Tracks whether any activity of the app is showing by watching activity resume and pause events,
 * and tells registered listeners about each switch. A resume cancels any pending background check
 * and, if the app was marked as in the background, fires onForeground at once. A pause schedules a
 * check 500 ms later that fires onBackground only if no resume arrived in between. As a result,
 * moving from one activity to the next (a pause followed by a resume) raises no events. The two
 * flags and the pending Runnable are shared by both callbacks and by the delayed check.
 */
package com.sybenex.authenticator.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.sybenex.authenticator.utils.AuthLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App 전면/백그라운드 전환 감지 옵저버
 *
 * Application에서 Activity 생명주기를 감지하여 앱이 전면인지 백그라운드인지 판단합니다.
 * Singleton 패턴을 사용하여 단일 인스턴스만 생성됩니다.
 *
 * 사용 예:
 * <pre>
 * ForegroundObserver observer = ForegroundObserver.getInstance(this);
 * observer.addListener(new ForegroundListener() {
 *     public void onForeground() { ... }
 *     public void onBackground() { ... }
 * });
 * </pre>
 */
public class ForegroundObserver implements Application.ActivityLifecycleCallbacks {
    private static ForegroundObserver instance;
    private boolean inForeground = false;
    private boolean paused = true;
    /**
     * Handler() with no argument binds to the Looper of the thread that builds the observer, so
     * the first getInstance call must run on a thread with a Looper, normally the main thread.
     * Delayed checks then run on that same thread.
     */
    private Handler handler = new Handler();
    /**
     * CopyOnWriteArrayList lets addListener run while a notification loop is iterating, without a
     * ConcurrentModificationException. A loop that is already running notifies only the listeners
     * present when it started.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private Runnable backgroundCheck;

    /**
     * ForegroundObserver 인스턴스 가져오기 (Singleton)
     *
     * @param application Application 인스턴스
     * @return ForegroundObserver 인스턴스
     */
    public static ForegroundObserver getInstance(Application application) {
        // The null check is not synchronized. Registration with the Application happens once, on
        // the first call, and later calls ignore their argument.
        if (instance == null) {
            instance = new ForegroundObserver();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * 리스너 추가
     *
     * @param listener 추가할 리스너
     */
    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // inForeground starts false, so the very first resume fires onForeground even though no
        // background event ever came before it.
        boolean wasBackground = !inForeground;
        inForeground = true;
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        if (wasBackground) {
            AuthLog.instance.debug(TAG, "went foreground");
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    // Each listener's exception is logged and swallowed, so the listeners after it
                    // still receive the event.
                    AuthLog.instance.errorf(TAG, "Listener threw exception!", e);
                }
            }
        } else {
            AuthLog.instance.debug(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        // Example: activity A pauses at t=0 and activity B resumes at t=200 ms. The resume removes
        // this check, so onBackground never fires. If nothing resumes, the check runs at t=500 ms,
        // finds inForeground and paused both true, and fires onBackground.
        handler.postDelayed(backgroundCheck = new Runnable() {
            @Override
            public void run() {
                if (inForeground && paused) {
                    inForeground = false;
                    AuthLog.instance.debug(TAG, "went background");
                    for (ForegroundListener listener : listeners) {
                        try {
                            listener.onBackground();
                        } catch (Exception e) {
                            AuthLog.instance.errorf(TAG, "Listener threw exception!", e);
                        }
                    }
                } else {
                    AuthLog.instance.debug(TAG, "still foreground");
                }
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * 전면/백그라운드 전환 리스너 인터페이스
     */
    public interface ForegroundListener {
        /**
         * 앱이 전면으로 전환될 때 호출
         */
        void onForeground();

        /**
         * 앱이 백그라운드로 전환될 때 호출
         */
        void onBackground();
    }

    /** 로그 태그 */
    public static final String TAG = ForegroundObserver.class.getName();
}
