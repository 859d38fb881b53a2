/*
 * Drives Facebook sign-in: a singleton registers a dispatcher with InternalCallbackHelper so that
 * requests arrive as numeric codes, and each login entry point fills a LoginInfo and runs a chain
 * of Operator objects. The first operator starts a FacebookBridge login and waits for its result
 * under the FACEBOOK_LOGIN callback id. On success it hands the token and user id to whichever
 * operator was set as its successor: a server login, an account link, or a plain reply. The
 * operators are fields of the one instance, so their successor is shared state that each entry
 * point resets before calling perform. Most login paths fire FACEBOOK_LOGIN_FINISH when they end,
 * whether they succeed or fail.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

class FacebookAuthManager extends BaseManager {

	private static final String TAG = FacebookAuthManager.class.getSimpleName();

	/**
	 * Volatile makes sure that a thread passing the unlocked null check in get() sees a fully
	 * built instance, as double-checked locking requires.
	 */
	private static volatile FacebookAuthManager mInstance;

	public static FacebookAuthManager get() {
		if( mInstance == null ) {
			synchronized (FacebookAuthManager.class) {
				if( mInstance == null ) {
					mInstance = new FacebookAuthManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Instance field initializers run before this body, so internalCallback is already set when it
	 * is registered. Only get() constructs, so registration happens once.
	 */
	private FacebookAuthManager() {
		InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, internalCallback);
	}

	// Dispatches module requests by numeric request code.
	private InternalCallback internalCallback = new InternalCallback() {
		@Override
		public Object callback(Object... params) {
			// params[0] is the request code, and the remaining slots depend on it: 10001 and 10004
			// take activity, callback, login behaviour and meta; 10002 takes callback and meta;
			// 10005 takes activity, callback and meta.
			switch ((Integer) params[0]) {
			case 10001:
				Activity activity = (Activity) params[1];
				NcCallback callback = (NcCallback) params[2];
				int loginBehavior = (Integer) params[3];
				MetaData meta = (MetaData) params[4];
				loginViaFacebook(activity, callback, loginBehavior, meta);
				break;
			case 10002:
				NcCallback callback1 = (NcCallback) params[1];
				MetaData meta1 = (MetaData) params[2];
				logoutFacebook(callback1, meta1);
				break;
			case 10004:
				Activity activity2 = (Activity) params[1];
				NcCallback callback2 = (NcCallback) params[2];
				int loginBehavior2 = (Integer) params[3];
				MetaData meta2 = (MetaData) params[4];
				loginFacebook(activity2, callback2, loginBehavior2, meta2);
				break;
			case 10005:
				Activity activity3 = (Activity) params[1];
				NcCallback callback3 = (NcCallback) params[2];
				MetaData meta3 = (MetaData) params[3];
				getFacebookAuthnToken(activity3, callback3, meta3);
				break;
			// Unknown codes are ignored, and the dispatcher returns null for every code.
			default:
				break;
			}
			return null;
		}
	};

	/**
	 * Holds the state for the getFacebookAccessToken operator, which writes accessToken into it
	 * before passing it on.
	 */
	public static class CheckAssociatedAccountInfo {
		public Activity activity;
		public NcAuthProvider authProvider;
		public String userId;
		public String accessToken;

		public NcCallback callback;
		public MetaData meta;
	}

	public final Operator getFacebookAccessToken = new Operator() {
		@Override
		public void perform(Object... params) {
			// Calls nextOperator with no null check, so this operator must be given a successor
			// before perform.
			CheckAssociatedAccountInfo info = (CheckAssociatedAccountInfo) params[0];

			String accessToken = FacebookBridge.get().getAccessToken();
			LogUtils.d(TAG, "Operator(checkAccessToken)");

			info.accessToken = accessToken;

			nextOperator.perform(info);
		}
	};

	/**
	 * Per-request state carried along an operator chain; token and userId stay null until the
	 * Facebook login reports success.
	 */
	class LoginInfo {
		public Activity activity;
		public String token;
		public String userId;
		public int loginBehavior;
		public NcCallback callback;
		public BaseHttpRequest.Listener listener;
		public MetaData meta;
	}

	private final Operator facebookAppLoginWithReadPermissions = new Operator() {
		@Override
		public void perform(Object... params) {
			final LoginInfo loginInfo = (LoginInfo) params[0];

			// The login result comes back through this callback. params[0] is the success flag; on
			// success params[1] is the token and params[2] the user id; on failure the whole
			// params array goes to the error handler.
			InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN,
					new InternalCallback() {
						@Override
						public Object callback(Object... params) {
							boolean success = (boolean) params[0];

							if (!success) {
								InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

								// Login behaviour 1 reports the failure to the caller's callback,
								// and 3 hands it to AuthManager to show the third-party login
								// error; any other value reports nothing.
								switch (loginInfo.loginBehavior) {
									case 1:
										setErrorCallback(loginInfo.callback, loginInfo.meta, params);
										break;
									case 3:
										AuthManager.get().errorShowLoginByThirdPartyLogin(NcAuthProvider.Facebook, loginInfo.activity, loginInfo.callback, loginInfo.meta, params);
										break;
									default:
										break;
								}
							} else {
								loginInfo.token = (String) params[1];
								loginInfo.userId = (String) params[2];

								// With no successor, the caller gets only facebook_access_token
								// and the flow finishes here; with no callback either, only the
								// finish event fires.
								if( nextOperator != null ) {
									nextOperator.perform(loginInfo);
								} else if( loginInfo.callback != null ) {
									NcJSONObject json = new NcJSONObject();
									json.put("facebook_access_token", loginInfo.token);
									loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(json));

									InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
								} else {
									InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
								}
							}
							return null;
						}
					});
			FacebookBridge.get().logInWithReadPermissions(loginInfo.activity);
		}
	};

	private final Operator facebookAppLoginWithPublishPermissions = new Operator() {
		@Override
		public void perform(Object... params) {
			final LoginInfo loginInfo = (LoginInfo) params[0];

			InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN,
					new InternalCallback() {
						@Override
						public Object callback(Object... params) {
							boolean success = (boolean) params[0];

							if (!success) {
								InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

								int errorReason = (Integer) params[1];
								switch (loginInfo.loginBehavior) {
									case 1:
										setErrorCallback(loginInfo.callback, loginInfo.meta, params);
										break;
									case 3:
										AuthManager.get().errorShowLoginByThirdPartyLogin(NcAuthProvider.Facebook, loginInfo.activity, loginInfo.callback, loginInfo.meta, params);
										break;
									default:
										break;
								}
							} else {
								loginInfo.token = (String) params[1];
								loginInfo.userId = (String) params[2];

								// Unlike the read-permissions path, nothing is reported on success
								// when there is no successor.
								if( nextOperator != null ) {
									nextOperator.perform(loginInfo);
								}
							}

							return null;
						}
					});
			FacebookBridge.get().logInWithPublishPermissions(loginInfo.activity);
		}
	};

	private final Operator facebookNpLogin = new Operator() {
		@Override
		public void perform(Object... params) {
			final LoginInfo loginInfo = (LoginInfo) params[0];

			// Exchanges the Facebook token for a session through AuthManager.login; the listener
			// receives the caller's callback and meta.
			AuthManager.get().login(loginInfo.activity, loginInfo.token, NcAuthProvider.Facebook,
					new AuthManager.LoginSessionListener(loginInfo.callback, loginInfo.meta) {
				
						@Override
						public void onPreResponse(HttpResponse response) {
							InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

							// For behaviour 3, the login dialog's running flag is cleared so the
							// dialog state no longer counts as in progress.
							switch (loginInfo.loginBehavior) {
								case 3:
									if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
										NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning( false);
									}
									break;
								default:
									break;
							}

						}

					@Override
					void onError(NcJSONObject errorResult) {
						// logout from account.
						InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
						// Signs out of Facebook before reporting, so a failed server login leaves
						// no Facebook session behind.
						FacebookAuthManager.this.logout();

						// Behaviour 1 returns the server error to the callback, and 3 passes it to
						// AuthManager's error login screen.
						switch (loginInfo.loginBehavior) {
							case 1:
								if( loginInfo.callback != null ) {
									loginInfo.callback.onCompleted(NcResultBuilder.buildError(errorResult));
								}
								break;
							case 3:
								AuthManager.get().errorShowLoginByNp(loginInfo.activity, loginInfo.callback, errorResult);
								break;
							default:
								break;
						}
					}
				},
			new AuthManager.PolicyOpenListener(){
				// Opening the policy screen also ends the Facebook login flow from the caller's
				// point of view.
				@Override
				public void onOpen() {
					InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);
				}
			}
			);
		}
	};

	private final Operator associateFacebook = new Operator() {
		@Override
		public void perform(Object... params) {
			final LoginInfo loginInfo = (LoginInfo) params[0];

			// Associates the Facebook token with the account. The optional listener hears the raw
			// response first, and then the callback gets a result object.
			AuthManager.get().associateAccount(NcAuthProvider.Facebook, loginInfo.token,
					new BaseHttpRequest.Listener() {
						@Override
						public void onResponse(HttpResponse response) {
							InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

							if (loginInfo.listener != null) {
								loginInfo.listener.onResponse(response);
							}

							// On success the result carries both facebook_user_id and
							// facebook_access_token.
							if( loginInfo.callback != null ) {
								NcJSONObject json = new NcJSONObject();
								json.put("facebook_user_id", loginInfo.userId);
								json.put("facebook_access_token", loginInfo.token);
								loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(json));
							}
						}

						@Override
						public void onError(HttpResponse response) {
							// logout from account.
							FacebookBridge.get().logout();

							InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

							if (loginInfo.listener != null) {
								loginInfo.listener.onError(response);
							}

							if( loginInfo.callback != null ) {
								// meta must be non-null here, because its API domain builds the
								// error result.
								loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.meta.getApiDomain(), response));
							}
						}
					}, loginInfo.meta);
		}
	};

	private final Operator linkFacebook = new Operator() {
		@Override
		public void perform(Object... params) {
			final LoginInfo loginInfo = (LoginInfo) params[0];

			AuthManager.get().linkExternalAccount(NcAuthProvider.Facebook, loginInfo.token,
					new BaseHttpRequest.Listener() {
						@Override
						public void onResponse(HttpResponse response) {
							// Success goes straight on without a null check, so linkFacebook must
							// be chained with a successor.
							nextOperator.perform(loginInfo);
						}

						@Override
						public void onError(HttpResponse response) {
							// logout from account.
							FacebookBridge.get().logout();

							// After a link failure the Facebook session is dropped and the flow is
							// finished before the error reaches the caller.
							InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

							if( loginInfo.callback != null ) {
								loginInfo.callback.onCompleted(NcResultBuilder.buildError(loginInfo.meta.getApiDomain(), response));
							}
						}
					}, loginInfo.meta);

		}
	};

	private final Operator responseFacebookLoginInfo = new Operator() {
		@Override
		public void perform(Object... params) {
			LogUtils.d(TAG, "Operator(responseFacebookAccessInfo)");

			// Ends a successful chain by firing the finish event, then replying with the user id
			// and token.
			InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH);

			final LoginInfo loginInfo = (LoginInfo) params[0];
			if( loginInfo.callback != null ) {
				NcJSONObject json = new NcJSONObject();
				json.put("facebook_user_id", loginInfo.userId);
				json.put("facebook_access_token", loginInfo.token);
				loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(json));
			}
		}
	};

	void loginFacebook(Activity activity, NcCallback callback, int loginBehavior, MetaData meta) {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.activity = activity;
		loginInfo.callback = callback;
		loginInfo.loginBehavior = loginBehavior;
		loginInfo.meta = meta;

		// The successor is reset to null because the operator is shared; a successor left over
		// from an earlier flow would otherwise run after this login.
		facebookAppLoginWithReadPermissions.setNext(null);
		facebookAppLoginWithReadPermissions.perform(loginInfo);
	}

	void loginViaFacebook(Activity activity, NcCallback callback, int loginBehavior, MetaData meta) {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.activity = activity;
		loginInfo.callback = callback;
		loginInfo.loginBehavior = loginBehavior;
		loginInfo.meta = meta;

		// Chains the Facebook login to facebookNpLogin, so success leads to a server login instead
		// of a direct reply.
		facebookAppLoginWithReadPermissions.setNext(facebookNpLogin);
		facebookAppLoginWithReadPermissions.perform(loginInfo);
	}

	void logoutFacebook(NcCallback callback, MetaData meta) {
		// Reports success after the bridge logout, whatever the prior login state.
		FacebookBridge.get().logout();

		if( callback != null ) {
			callback.onCompleted(NcResultBuilder.buildSuccess());
		}
	}

	void getFacebookAccessToken(Activity activity, NcCallback callback, MetaData meta) {
		String accessToken = FacebookBridge.get().getAccessToken();

		// TextUtils.isEmpty treats both null and "" as not logged in; meta must be non-null on
		// that branch.
		if(TextUtils.isEmpty(accessToken)) {
			if( callback != null ) {
				callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_LOGGED_IN));
			}
		} else {
			NcJSONObject json = new NcJSONObject();
			json.put("facebook_access_token", accessToken);

			if( callback != null ) {
				callback.onCompleted(NcResultBuilder.buildSuccess(json));
			}
		}
	}

	void getFacebookAuthnToken(Activity activity, NcCallback callback, MetaData meta) {
		String accessToken = FacebookBridge.get().getAccessToken();

		if(TextUtils.isEmpty(accessToken)) {
			if( callback != null ) {
				callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_LOGGED_IN));
			}
		} else {
			NcJSONObject json = new NcJSONObject();
			// Returns the same Facebook access token, but under the key authn_token.
			json.put("authn_token", accessToken);

			if( callback != null ) {
				callback.onCompleted(NcResultBuilder.buildSuccess(json));
			}
		}
	}

	void linkFacebook(Activity activity, NcCallback callback, MetaData meta) {
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.activity = activity;
		loginInfo.callback = callback;
		// Behaviour is fixed at 1, so login failures go to the caller's callback.
		loginInfo.loginBehavior = 1;
		loginInfo.meta = meta;

		// The second setNext is applied to the result of the first, which decides where
		// responseFacebookLoginInfo sits in the chain.
		facebookAppLoginWithReadPermissions
				.setNext(linkFacebook)
				.setNext(responseFacebookLoginInfo);
		facebookAppLoginWithReadPermissions.perform(loginInfo);
	}

	void getFacebookLoginState(NcCallback callback, MetaData meta) {
		String accessToken = FacebookBridge.get().getAccessToken();

		NcJSONObject json = new NcJSONObject();
		// A null or "" token gives result 0, and any other token gives 1; this is reported as a
		// success either way.
		if(TextUtils.isEmpty(accessToken)) {
			json.put("result", 0);
		} else {
			json.put("result", 1);
		}
		
		if( callback != null ) {
			callback.onCompleted(NcResultBuilder.buildSuccess(json));
		}
	}

	void revokeFacebookAllPermissions(NcCallback callback, MetaData meta) {
		// Revoking is passed to the bridge only when a token exists; otherwise NOT_LOGGED_IN is
		// returned, which needs a non-null meta.
		boolean isLoggedIn = !TextUtils.isEmpty(FacebookBridge.get().getAccessToken());

		if(!isLoggedIn) {
			if( callback != null ) {
				callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_LOGGED_IN));
			}
		} else {
			FacebookBridge.get().revokeFacebookAllPermissions(callback, meta);
		}
	}

	/**
	 * Used by facebookNpLogin to clear the Facebook session after a failed server login.
	 */
	void logout() {
		FacebookBridge.get().logout();
	}
}
