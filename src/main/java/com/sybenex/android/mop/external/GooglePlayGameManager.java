/*
 * Wraps a GoogleApiClient bound to the Play Games API so an app can run one Play Games operation
 * at a time (sign-in with a server auth code, login check, sign-out, achievements, leaderboards)
 * and hear back through the abstract onSuccess and onFailure callbacks. A caller sets any ids or
 * values with the chained setters, then calls request(type); the type is kept in mRequestType and
 * dispatched by doRequest, either at once when connected or later from onConnected. A connection
 * failure that has a resolution shows the resolution UI only for login; its result must be
 * forwarded by the host Activity to onActivityResult, which reconnects. Blocking calls run on
 * AsyncTask pool threads and report back on the main thread.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * The instance registers itself in init as both the connection callback and the failure listener,
 * so all connection events arrive at the overrides below.
 */
public abstract class GooglePlayGameManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = GooglePlayGameManager.class.getSimpleName();

	public static final int REQUEST_TYPE_LOGIN = 1;						// 구글에 로그인하고 string code를 받는다.
	public static final int REQUEST_TYPE_LOGOUT = 2;					// 구글에서 로그아웃한다.
	public static final int REQUEST_TYPE_CHECK_LOGIN = 3;				// 로그인되어 있는지 확인한다.
	public static final int REQUEST_TYPE_GET_TOKEN = 4;					// Token을 받는다.
	/**
	 * Values 5, 8 and 9 also serve as startActivityForResult request codes, which is how
	 * onActivityResult recognises a closed achievements or leaderboard screen.
	 */
	public static final int REQUEST_TYPE_SHOW_ACHIEVEMENTS = 5;			// Achievements를 보여준다.
	public static final int REQUEST_TYPE_UNLOCK_ACHIEVEMENT = 6;		// Achievement를 달성처리(unlock)한다.
	public static final int REQUEST_TYPE_INCREASE_STEP = 7;				// Achievement의 step을 증가시킨다.
	public static final int REQUEST_TYPE_SHOW_LEADERBOARD = 8;			// Leaderboard를 보여준다.
	public static final int REQUEST_TYPE_SHOW_LEADERBOARDS = 9;			// Leaderboards를 보여준다.
	public static final int REQUEST_TYPE_SUBMIT_SCORE = 10;				// Leaderboard에 score를 제출한다.

	/**
	 * Milliseconds, passed straight to Thread.sleep.
	 */
	private static final int PLAYER_INFO_UI_ANIMATION_PLAY_TIME = 2000;	// 첫 구글 로그인 시 플레이어 정보를 통해 로그인했다고 사용자에게 알려주기 위한 시간 간격

	/**
	 * Request code for the resolution UI; it must differ from 5, 8 and 9, which share the
	 * onActivityResult switch.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 3001;

	private static final String SCOPE_EMAIL_READ = "https://www.googleapis.com/auth/userinfo.email";

	private Activity mActivity;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * A single slot: a second request() made before a pending connection completes overwrites it,
	 * so onConnected serves only the newer type.
	 */
	private int mRequestType;
	/**
	 * Blocks login() and further resolution while true. It is cleared by any resolution result
	 * or a failed launch.
	 */
	private boolean mResolvingError;
	/**
	 * Set true just before the login resolution UI is launched and cleared after the delay in
	 * doRequest, so only the sign-in that needed resolution waits.
	 */
	private boolean mIsFirstTimeSignIn;

	/**
	 * RequestProcessor keeps no state of its own; it reads and writes the outer fields.
	 */
	private RequestProcessor mRequestProcessor;

	/**
	 * These inputs are never reset, so each keeps its last set value across requests; unset,
	 * mSteps and mScore are 0 and the ids null.
	 */
	private String mWebClientId;
	private String mAchievementId;
	private String mLeaderboardId;
	private long mScore;
	private int mSteps;

	private GooglePlayGameManager() {
	}

	/**
	 * Builds the client but does not connect; the first connection starts from request() or
	 * connect().
	 */
	public GooglePlayGameManager(Activity activity) {
		this.mActivity = activity;
		this.mRequestProcessor = new RequestProcessor();
		this.init();
	}

	/**
	 * Called from onConnected, from request() when isConnected() is true, and from onConnectionFailed for
	 * non-login types. An unknown type does nothing and sends no callback.
	 */
	private void doRequest() {
		LogUtils.d(TAG, "doRequest() : mIsFirstTimeSignIn=" + mIsFirstTimeSignIn);

		switch (this.mRequestType) {
			case REQUEST_TYPE_CHECK_LOGIN:
				this.mRequestProcessor.checkLogin();
				break;
			case REQUEST_TYPE_GET_TOKEN:
				this.mRequestProcessor.getToken();
				break;
			case REQUEST_TYPE_INCREASE_STEP:
				this.mRequestProcessor.increaseStep();
				break;
			case REQUEST_TYPE_LOGIN:
				// First sign-in path: the pool thread sleeps 2000 ms, then onPostExecute on the
				// main thread clears the flag and calls login, which finds the client connected
				// and fetches the token.
				if (mIsFirstTimeSignIn) {
					// 첫 구글 로그인 시 플레이어 정보를 통해 사용자 로그인이 되었다고 알려 주기 위한 시간 텀
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								Thread.sleep(PLAYER_INFO_UI_ANIMATION_PLAY_TIME);
							} catch (Exception e) {
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							super.onPostExecute(aVoid);
							mIsFirstTimeSignIn = false;
							mRequestProcessor.login();
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					this.mRequestProcessor.login();
				}
				break;
			case REQUEST_TYPE_LOGOUT:
				// A fresh inner instance still reaches the same outer client, so the result
				// matches using mRequestProcessor.
				new RequestProcessor().logout();
				break;
			case REQUEST_TYPE_SHOW_ACHIEVEMENTS:
				this.mRequestProcessor.showAchievements();
				break;
			case REQUEST_TYPE_SHOW_LEADERBOARD:
				this.mRequestProcessor.showLeaderboard();
				break;
			case REQUEST_TYPE_SHOW_LEADERBOARDS:
				this.mRequestProcessor.showLeaderboards();
				break;
			case REQUEST_TYPE_SUBMIT_SCORE:
				this.mRequestProcessor.submitScore();
				break;
			case REQUEST_TYPE_UNLOCK_ACHIEVEMENT:
				this.mRequestProcessor.unlockAchievement();
				break;
		}
	}

	// web client id로 server auth code(token) 발급
	private void getTokenInternal() {
		LogUtils.d(TAG, "getTokenInternal()");
		// await() blocks until the server answers, so the call runs in doInBackground;
		// onPostExecute runs on the main thread where the callbacks fire.
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				Object[] results = new Object[2];			// index 0 = 성공 여부, index 1 = description

				try {
					Games.GetServerAuthCodeResult result = (Games.GetServerAuthCodeResult) ((PendingResult) Games.getGamesServerAuthCode(
							mGoogleApiClient, mWebClientId)).await();

					if (result.getStatus().isSuccess()) {
						results[0] = true;
						results[1] = result.getCode();
					} else {
						results[0] = false;
						results[1] = String.format("GetServerAuthCodeResult=%s", result.getStatus().toString());
						LogUtils.w(TAG, (String) results[1]);
					}
				} catch (Exception e) {
					results[0] = false;
					results[1] = String.format("GetServerAuthCodeResult=%s", e.toString());
					LogUtils.e(TAG, (String) results[1]);
				}

				return results;
			}

			@Override
			protected void onPostExecute(Object[] results) {
				super.onPostExecute(results);

				// results[0] is set on every path in doInBackground, so unboxing it never meets
				// null. A successful status with an empty code is still reported as
				// GOOGLE_LOGIN_FAIL, with the enum's name as the message.
				if ((Boolean) results[0]) {
					String token = (String) results[1];

					if (!TextUtils.isEmpty(token)) {
						onSuccess(new Response(token));
					} else {
						onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(),
								NcError.Error.GOOGLE_LOGIN_FAIL.toString());
					}
				} else {
					String description = (String) results[1];
					onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), description);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void init() {
		LogUtils.d(TAG, "init()");
		// Only Games.API with SCOPE_GAMES is requested here.
		this.mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
				.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
	}

	private boolean isGooglePlayServicesAvailable() {
		boolean isAvailable = true;
		int errorCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);

		// 0 is ConnectionResult.SUCCESS; any other status, such as missing or outdated services,
		// makes request() fail at once.
		if (errorCode != 0) {
			LogUtils.d(TAG, "Google Play Services not available (" + errorCode + ")");
			isAvailable = false;
		}

		return isAvailable;
	}

	public void connect() {
		LogUtils.d(TAG, "connect()");
		mGoogleApiClient.connect();
	}

	public void disconnect() {
		LogUtils.d(TAG, "disconnect()");
		// Unlike connect(), this is guarded, so calling it on an unconnected client does nothing.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.d(TAG, "onActivityResult() : requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Forwarded by the host Activity. For the resolution code both branches clear
		// mResolvingError: RESULT_CANCELED reports USER_CANCELED, RESULT_OK reconnects so
		// onConnected dispatches the still-stored login type, and any other result reports
		// GOOGLE_LOGIN_FAIL.
		switch (requestCode) {
			case REQUEST_RESOLVE_ERROR:
				if (resultCode == Activity.RESULT_CANCELED) {
					this.mResolvingError = false;
					onFailure(NcError.Error.USER_CANCELED.getErrorCode(),
							"onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);
				} else {
					this.mResolvingError = false;
					if (resultCode == Activity.RESULT_OK) {
						// connect() is called only when both isConnecting() and isConnected() are false.
						if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
							this.connect();
						}
					} else {
						onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(),
								"onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);
					}
				}
				break;
			// Closing any of the three Play Games screens reports onSuccess(null) whatever the
			// resultCode; other request codes are ignored.
			case REQUEST_TYPE_SHOW_ACHIEVEMENTS:
			case REQUEST_TYPE_SHOW_LEADERBOARD:
			case REQUEST_TYPE_SHOW_LEADERBOARDS:
				this.onSuccess(null);
				break;
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		LogUtils.d(TAG, "onConnected()");
		this.doRequest();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtils.d(TAG, "onConnectionFailed() : mResolvingError=" + mResolvingError +
				", hasResolution=" + result.hasResolution() + ", connectionResult=" + result.toString());

		// While a resolution is on screen, further failures are dropped with no callback.
		if (!this.mResolvingError) {
			if (result.hasResolution()) {
				try {
					// Set before the switch so that, if startResolutionForResult throws, the catch
					// below can clear it again.
					this.mResolvingError = true;

					// Non-login types run without a connection. Their isConnected() checks then report
					// NOT_LOGGED_IN, checkLogin reports false, and logout still reports success.
					switch (this.mRequestType) {
						case REQUEST_TYPE_CHECK_LOGIN:
						case REQUEST_TYPE_GET_TOKEN:
						case REQUEST_TYPE_INCREASE_STEP:
						case REQUEST_TYPE_LOGOUT:
						case REQUEST_TYPE_SHOW_ACHIEVEMENTS:
						case REQUEST_TYPE_SHOW_LEADERBOARD:
						case REQUEST_TYPE_SHOW_LEADERBOARDS:
						case REQUEST_TYPE_SUBMIT_SCORE:
						case REQUEST_TYPE_UNLOCK_ACHIEVEMENT:
							// 로그인 외의 request는 해결 UI 없이 계속 request를 수행한다.
							this.mResolvingError = false;
							this.doRequest();
							break;
						case REQUEST_TYPE_LOGIN:
							// 첫 로그인으로 표시하고 해결 UI를 먼저 보여 준다.
							mIsFirstTimeSignIn = true;
							result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
							break;
					}
				} catch (IntentSender.SendIntentException e) {
					LogUtils.d(TAG, "SendIntentException : ", e);
					this.mResolvingError = false;
					// Retries after the resolution UI could not be launched; another failure comes
					// back here with the flag clear.
					this.connect();
				}
			} else {
				// Without a resolution, onFailure is sent at once and the flag stays clear.
				onFailure(NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(),
						"onConnectionFailed : connectionResult=" + result.toString());
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LogUtils.d(TAG, "onConnectionSuspended()");
	}

	/**
	 * request 성공 시 이 메소드가 콜백된다.
	 *
	 * @param response 성공한 request의 response. 성공은 but response가 없을 수 있으므로 항상 null을 체크해야 한다.
	 */
	public abstract void onSuccess(Response response);

	/**
	 * request 실패 시 이 메소드가 콜백된다.
	 */
	public abstract void onFailure(int errorCode, String errorMessage);

	/**
	 * Checks services first, runs at once if isConnected() is true, and otherwise connects and runs from
	 * onConnected.
	 */
	public void request(int requestType) {
		LogUtils.d(TAG, "request() : requestType=" + requestType);
		// The type is stored before the availability check, so even a failed check overwrites any
		// pending type.
		this.mRequestType = requestType;

		if (!isGooglePlayServicesAvailable()) {
			onFailure(NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode(),
					NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.toString());
		} else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			this.doRequest();
		} else {
			this.connect();        // 로그인 절차가 필요하므로 connection부터 맺고 간다.
		}
	}

	/**
	 * Setters return this for chaining, e.g.
	 * setLeaderboardId(id).setScore(100).request(REQUEST_TYPE_SUBMIT_SCORE).
	 */
	public GooglePlayGameManager setAchievementId(String achievementId) {
		this.mAchievementId = achievementId;
		return this;
	}

	public GooglePlayGameManager setLeaderboardId(String leaderboardId) {
		this.mLeaderboardId = leaderboardId;
		return this;
	}

	public GooglePlayGameManager setScore(long score) {
		this.mScore = score;
		return this;
	}

	public GooglePlayGameManager setStep(int step) {
		this.mSteps = step;
		return this;
	}

	public GooglePlayGameManager setWebClientId(String webClientId) {
		this.mWebClientId = webClientId;
		return this;
	}

	/**
	 * Each constructor fills one field and leaves the other at its default: token responses report
	 * isLoggedIn() false, and login-check responses have a null token.
	 */
	class Response {
		private String token;
		private boolean loggedIn;

		public Response(String token) {
			this.token = token;
		}

		public Response(boolean loggedIn) {
			this.loggedIn = loggedIn;
		}

		public String getToken() {
			return this.token;
		}

		public boolean isLoggedIn() {
			return this.loggedIn;
		}
	}

	/**
	 * Except checkLogin and logout, each operation first checks isConnected() and reports
	 * NOT_LOGGED_IN instead of calling the API.
	 */
	class RequestProcessor {
		private void checkLogin() {
			LogUtils.d(TAG, "checkLogin()");
			// checkLogin never fails. It reports the current isConnected() state.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				onSuccess(new Response(true));
			} else {
				onSuccess(new Response(false));
			}
		}

		private void getToken() {
			LogUtils.d(TAG, "getToken()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				getTokenInternal();
			}
		}

		private void increaseStep() {
			LogUtils.d(TAG, "increaseStep()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				try {
					// The returned PendingResult is not awaited, so onSuccess means the increment
					// was submitted, not confirmed; with mSteps unset the step count passed is 0.
					Games.Achievements.increment(mGoogleApiClient, mAchievementId, mSteps);
					onSuccess(null);
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception : ", e);
					onFailure(NcError.Error.UNKNOWN.getErrorCode(),
							NcError.Error.UNKNOWN.toString());
				}
			}
		}

		/**
		 * Returns silently, with no callback, while a resolution is pending; otherwise it
		 * connects, whose onConnected dispatches login again, or fetches the token when already
		 * connected.
		 */
		private void login() {
			LogUtils.d(TAG, "login() : mResolvingError=" + mResolvingError);
			if (!mResolvingError) {
				if (!mGoogleApiClient.isConnected()) {
					connect();
				} else {
					getTokenInternal();
				}
			}
		}

		private void logout() {
			LogUtils.d(TAG, "logout()");

			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				// Sign-out is not awaited, and onSuccess is reported whether or not a connection
				// existed.
				Games.signOut(mGoogleApiClient);
			}

			onSuccess(null);
		}

		private void showAchievements() {
			LogUtils.d(TAG, "showAchievements()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				// The request code matches the case in onActivityResult that reports success when
				// the screen closes.
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_TYPE_SHOW_ACHIEVEMENTS);
			}
		}

		private void showLeaderboard() {
			LogUtils.d(TAG, "showLeaderboard()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				// With no leaderboard id set, mLeaderboardId is null here.
				mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, mLeaderboardId),
						REQUEST_TYPE_SHOW_LEADERBOARD);
			}
		}

		private void showLeaderboards() {
			LogUtils.d(TAG, "showLeaderboards()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
						REQUEST_TYPE_SHOW_LEADERBOARDS);
			}
		}

		private void submitScore() {
			LogUtils.d(TAG, "submitScore()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				try {
					// As with increment, the submission is not awaited, so onSuccess reflects only
					// that the call returned without throwing.
					Games.Leaderboards.submitScore(mGoogleApiClient, mLeaderboardId, mScore);
					onSuccess(null);
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception : ", e);
					onFailure(NcError.Error.UNKNOWN.getErrorCode(),
							NcError.Error.UNKNOWN.toString());
				}
			}
		}

		private void unlockAchievement() {
			LogUtils.d(TAG, "unlockAchievement()");
			if (!mGoogleApiClient.isConnected()) {
				onFailure(NcError.Error.NOT_LOGGED_IN.getErrorCode(),
						NcError.Error.NOT_LOGGED_IN.toString());
			} else {
				try {
					// Same pattern as submitScore: any exception thrown by the call is reported as
					// UNKNOWN with the enum's name.
					Games.Achievements.unlock(mGoogleApiClient, mAchievementId);
					onSuccess(null);
				} catch (Exception e) {
					LogUtils.e(TAG, "Exception : ", e);
					onFailure(NcError.Error.UNKNOWN.getErrorCode(),
							NcError.Error.UNKNOWN.toString());
				}
			}
		}
	}
}
