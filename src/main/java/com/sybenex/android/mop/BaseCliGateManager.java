/*
 * Keeps one client-gate connection and delivers its results and server notifications on the main
 * thread. `connect` builds a configuration from the stored host and port plus environment
 * timeouts, and closes any earlier connection. A background thread then connects, registers a
 * notification listener, installs a creation listener and logs in. Connect results and
 * notifications reach the main thread through one shared `Handler`. Signaling commands go to
 * signaling or app-config listeners; notices, logouts and user info go to the single login
 * listener. `initialize` must run before `connect`, and `checkConnected` chains token fetch,
 * connect and user registration only when the current connection is not connected and
 * authenticated.
 */
package com.sybenex.android.mop;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.cligate.CliGateConfiguration;
import com.sybenex.android.mop.cligate.CliGateConnection;
import com.sybenex.android.mop.cligate.CliGateException;
import com.sybenex.android.mop.cligate.Connection;
import com.sybenex.android.mop.cligate.ConnectionCreationListener;
import com.sybenex.android.mop.cligate.ConnectionListener;
import com.sybenex.android.mop.cligate.api.listener.NotificationListener;
import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.UserInfo;
import com.sybenex.android.mop.cligate.api.packet.UserLogout;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.common.Environment;
import com.sybenex.android.mop.cligate.model.ErrorData;
import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.packet.PacketTypeFilter;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCliGateManager {
	private static final String TAG = BaseCliGateManager.class.getSimpleName();

	/**
	 * Fixed values passed into every `CliGateConfiguration` built by `connect`; nothing else in
	 * this class reads them.
	 */
	private static final int GATE_BUILD_ID = 1001;
	private static final int GATE_CONN_TYPE = 400;
	private static final int GATE_APP_INDEX = 1;
	private static final int GATE_PRODUCT_TYPE = 1000;

	/**
	 * Most recent connection, replaced on each `connect` after the old one is disconnected;
	 * `isConnected`, `sendPacket` and `checkConnected` read it.
	 */
	Connection mConnection;
	/**
	 * Filled on the caller's thread but iterated inside runnables on the main thread;
	 * `addOnSignalingListener` keeps this list to at most one entry.
	 */
	private ArrayList<OnSignalingListener> mOnSignalingListeners = new ArrayList<>();
	private ArrayList<OnAppConfigListener> mOnAppConfigListener = new ArrayList<>();

	private OnLoginListener mOnLoginListener;

	private String mServerIp;
	private int mPort;

	/**
	 * Bound to the main looper, so every connect result and notification is delivered on the main
	 * thread. The cast holds because only `processCallback` sends messages, and runnables posted
	 * by `processNotification` bypass `handleMessage`.
	 */
	private Handler mCallbackHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			CallbackWrapper wrapper = (CallbackWrapper) msg.obj;
			wrapper.onCompleted();
		}
	};

	/**
	 * Only stores the address; no connection is made, and `connect` reads these fields, so it
	 * needs this call first.
	 */
	public void initialize(String cliGateServerIp, int cliGateServerPort) {
		mServerIp = cliGateServerIp;
		mPort = cliGateServerPort;
	}

	/**
	 * Success is posted through `processCallback`, and an exception posts error 801/3002 the same
	 * way. `connectionFailed` instead calls the callback directly on whichever thread the
	 * connection reports from.
	 */
	public void connect(final String clientId, final int assetType, final String authnToken, final NcCallback callback) {
		LogUtils.d(TAG, "connect call.");
		CliGateConfiguration cligateConfig = new CliGateConfiguration(clientId, mServerIp, mPort,
				android.os.Process.myPid(), Utils.getLocalIpAddress(), GATE_CONN_TYPE, GATE_BUILD_ID, assetType, GATE_PRODUCT_TYPE, GATE_APP_INDEX);
		cligateConfig.setKeepAliveInterval(Environment.get().getTimeIntervalCliGatePing());
		cligateConfig.setConnectionTimeout(Environment.get().getCliGateTimeout());
		cligateConfig.setReadTimeout(Environment.get().getCliGateReadTimeout());

		// The old connection is closed before the field is replaced, and its errors are only
		// logged, so the new attempt always continues.
		disconnect();
		// The thread works on this local reference, so a later `connect` that replaces
		// `mConnection` does not redirect this attempt's calls.
		final Connection connection = new CliGateConnection(cligateConfig);
		mConnection = connection;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connection.connect();
					// Listeners are registered after the socket connects but before the login call
					// below.
					registerListeners(connection);
					// Installed before `login`, so the outcome of the login can be reported
					// through this listener.
					connection.setConnectionCreationListener(new ConnectionCreationListener() {
						@Override
						public void connectionCreated(String s) {
							processCallback(callback, NcResultBuilder.buildSuccess(s));
							// The close listener is installed only once creation succeeds, so
							// listeners hear about error closes only after a successful login.
							connection.setConnectionListener(new ConnectionListener() {
								@Override
								public void connectionClosed() {
								}

								@Override
								public void connectionClosedOnError(Exception e) {
									if (mOnSignalingListeners == null && mOnLoginListener == null && mOnAppConfigListener == null) {
										return;
									}

									// On an error close, each signaling listener and the login
									// listener receive error 819/3002 on the main thread;
									// app-config listeners are not notified here.
									processNotification(new Runnable() {
										@Override
										public void run() {
											Iterator<OnSignalingListener> iterator = mOnSignalingListeners.iterator();
											while (iterator.hasNext()) {
												OnSignalingListener listener = iterator.next();
												listener.onSystemError(NcJSONObject.buildError(819, 3002, "error"));
											}
											if (mOnLoginListener != null) {
												mOnLoginListener.onSystemError(NcJSONObject.buildError(819, 3002, "error"));
											}
										}
									});
								}
							});
						}

						@Override
						public void connectionFailed(CliGateError cliGateError) {
							// The failure result carries no data, only the gate's code and text.
							NcJSONObject errorJson = new NcJSONObject();
							errorJson.put("error", cliGateError.getCode());
							errorJson.put("text", cliGateError.getText());
							callback.onCompleted(new NcResult(null, errorJson));
						}
					});
					connection.login(authnToken);
				} catch (CliGateException e) {
					LogUtils.e(TAG, "connect CliGateException ", e.toString());
					// Any `CliGateException` from connect or login tears the connection down; the
					// finally block makes sure the 801/3002 error is posted even if `disconnect`
					// itself throws.
					try {
						if (connection != null) {
							connection.disconnect();
						}
					} catch (CliGateException e1) {
						LogUtils.e(TAG, "CliGateException error : %s", e1.toString());
					} finally {
						LogUtils.d(TAG, "connect CliGateException finally ");
						processCallback(callback, NcResultBuilder.buildError(801, 3002, "error"));
					}
				}
			}
		}).start();
	}

	/**
	 * Exceptions are logged and swallowed, and `mConnection` is not cleared, so `isConnected`
	 * relies on the connection's own state afterwards.
	 */
	public void disconnect() {
		LogUtils.d(TAG, "disconnect call.");
		try {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		} catch (CliGateException e) {
			LogUtils.e(TAG, "disconnect CliGateException : %s", e.toString());
		}
	}

	public void addOnSignalingListener(final OnSignalingListener onSignalingListener) {
		// Only the first listener is kept; any later call is ignored, even with a different
		// listener.
		if (mOnSignalingListeners.size() != 0) {
			return;
		}
		mOnSignalingListeners.add(onSignalingListener);
	}

	public void addOnAppListener(OnAppConfigListener onAppConfigListener) {
		// No duplicate check, so a listener added twice is notified twice per `AppData` command.
		mOnAppConfigListener.add(onAppConfigListener);
	}

	/**
	 * Replaces any earlier login listener; passing null makes the notification handlers drop
	 * notices, logouts and user info.
	 */
	public void setOnLoginListener(OnLoginListener onLoginListener) {
		mOnLoginListener = onLoginListener;
	}

	public interface OnSignalingListener {
		void onNotifySignaling(JSONObject jsonObject);

		void onSystemError(JSONObject jsonObject);
	}

	public interface OnAppConfigListener {
		void onNotifyAppConfig(JSONObject jsonObject);

		void onSystemError(JSONObject jsonObject);
	}

	public interface OnLoginListener {
		void onUserInfo(JSONObject jsonObject);

		void onUserLogout(JSONObject jsonObject);

		void onSystemError(JSONObject jsonObject);

		void onNoticeMessage(JSONObject jsonObject);
	}

	public interface CheckCligateConnectCallback {
		void onSuccess();

		void onConnectFail(ErrorData errorData);
	}

	/**
	 * A live socket is not enough; the connection must also be authenticated.
	 */
	public boolean isConnected() {
		return (mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated());
	}

	/**
	 * Falls back to the error's `toString` when its text is empty, e.g. code 5 with empty text
	 * yields text from `toString`.
	 */
	protected NcResult buildError(int errorType, CliGateError cliGateError) {
		String text;
		if (!TextUtils.isEmpty(cliGateError.getText())) {
			text = cliGateError.getText();
		} else {
			text = cliGateError.toString();
		}
		return NcResultBuilder.buildError(errorType, cliGateError.getCode(), text);
	}

	/**
	 * A null callback is dropped silently; otherwise the callback and result travel together in
	 * one `Message` to the main-thread handler.
	 */
	void processCallback(NcCallback callback, NcResult ncResult) {
		if (callback != null) {
			Message message = mCallbackHandler.obtainMessage();
			message.obj = new CallbackWrapper(callback, ncResult);
			mCallbackHandler.sendMessage(message);
		}
	}

	private void processNotification(Runnable runnable) {
		mCallbackHandler.post(runnable);
	}

	/**
	 * Does nothing without a connection, and a send failure is only logged, so the caller is never
	 * told.
	 */
	void sendPacket(Packet packet) {
		if (mConnection != null) {
			try {
				mConnection.sendPacket(packet);
			} catch (CliGateException e) {
				LogUtils.e(TAG, "sendPacket CliGateException : %s", e.toString());
			}
		}
	}


	/**
	 * One listener, filtered to `Notification` packets, parses each payload on the connection's
	 * thread and then posts delivery to the main thread.
	 */
	private void registerListeners(Connection connection) {
		NotificationListener notificationListener = new NotificationListener() {
			@Override
			public void onNotice(Notice notice) throws JSONException {
				// Checked here to skip parsing, and read again in the runnable because the
				// listener can be replaced or cleared before the post runs.
				if (mOnLoginListener == null) {
					return;
				}
				final NcJSONObject data = new NcJSONObject(notice.getResponseData());
				processNotification(new Runnable() {
					@Override
					public void run() {
						// The local copy makes the null check and the call use the same reference.
						OnLoginListener listener = mOnLoginListener;
						if (listener != null) {
							listener.onNoticeMessage(data);
						}
					}
				});
			}

			@Override
			public void onUserLogout(UserLogout userLogout) throws JSONException {
				if (mOnLoginListener == null) {
					return;
				}
				final NcJSONObject data = new NcJSONObject(userLogout.getResponseData());
				processNotification(new Runnable() {
					@Override
					public void run() {
						OnLoginListener listener = mOnLoginListener;
						if (listener != null) {
							listener.onUserLogout(data);
						}
					}
				});
			}

			@Override
			public void onNotifySignaling(NotifySignaling notifySignaling) throws JSONException {
				// A missing `Command` reads as empty through `optString` and so reaches the
				// default branch, which reports error 819/3003 to the login listener.
				if (mOnSignalingListeners == null || mOnAppConfigListener == null) {
					return;
				}
				final NcJSONObject data = new NcJSONObject(notifySignaling.getResponseData());

				LogUtils.d(TAG, "onNotifySignaling() Command: " + data.optString("Command"));

				processNotification(new Runnable() {
					@Override
					public void run() {
						// For example, `Offer` goes to every signaling listener, `AppData` to
						// every app-config listener, and any other value becomes an error.
						switch (data.optString("Command")) {

							case "UserJoin":
							case "StartGame":
							case "Offer":
							case "Answer":
							case "Candidate":
							case "LeaveRoom":
							case "AgentStatus":
							case "GameStarted":
							case "GameStartResult":
								Iterator<OnSignalingListener> iterator = mOnSignalingListeners.iterator();
								while (iterator.hasNext()) {
									OnSignalingListener listener = iterator.next();
									listener.onNotifySignaling(data);
								}
								break;
							case "AppData":
								Iterator<OnAppConfigListener> appiterator = mOnAppConfigListener.iterator();
								while (appiterator.hasNext()) {
									OnAppConfigListener listener = appiterator.next();
									listener.onNotifyAppConfig(data);
								}
								break;

							default:
								if (mOnLoginListener != null) {
									mOnLoginListener.onSystemError(NcJSONObject.buildError(819,
											3003, "Undefined signaling command."));
								} else {
									LogUtils.e(TAG, "mOnLoginListener is null");
								}
								break;
						}
					}
				});
			}

			@Override
			public void onUserInfo(UserInfo userInfo) throws JSONException {
				if (mOnLoginListener == null) {
					return;
				}
				final NcJSONObject data = new NcJSONObject(userInfo.getResponseData());
				processNotification(new Runnable() {
					@Override
					public void run() {
						OnLoginListener listener = mOnLoginListener;
						if (listener != null) {
							listener.onUserInfo(data);
						}
					}
				});
			}
		};
		connection.addPacketListener(notificationListener, new PacketTypeFilter(Notification.class));
	}

	/**
	 * Pairs a callback with its result so a single `Message` can carry both to the main thread.
	 */
	class CallbackWrapper {
		private NcCallback callback;
		private NcResult result;

		CallbackWrapper(NcCallback callback, NcResult ncResult) {
			this.callback = callback;
			this.result = ncResult;
		}

		public void onCompleted() {
			callback.onCompleted(result);
		}
	}

	/**
	 * When the connection is usable, `onSuccess` runs at once on the caller's thread. Otherwise
	 * the chain runs: token fetch, connect through the `CliGateApiManager` singleton with asset
	 * type 2201, then user registration. The first error stops the chain and goes to
	 * `onConnectFail`.
	 */
	public void checkConnected(final CheckCligateConnectCallback callback) {
		LogUtils.d(TAG, "checkConnected call");
		if (mConnection == null || !mConnection.isConnected() || !mConnection.isAuthenticated()) {
			NcAuth.getAuthnToken(NcPlatformSdk.getAppIdInternal(), new NcCallback() {
				@Override
				public void onCompleted(NcResult ncResult) {
					LogUtils.d(TAG, "getAuthnToken onCompleted call. ncResult : %b", ncResult.isSucceed());
					if (ncResult.hasError()) {
						LogUtils.e(TAG, "##checkConnected onCompleted error : %s"
								, ncResult.getError().toString());

						callback.onConnectFail(ErrorData.get(ncResult.getError()));
						return;
					}

					JSONObject tokenData = ncResult.getData();
					String authnToken = tokenData.optString("authn_token");

					CliGateApiManager.get().connect(NcPlatformSdk.getAppIdInternal(), 2201, authnToken, new NcCallback() {
						@Override
						public void onCompleted(NcResult connectResult) {
							if (connectResult.hasError()) {
								LogUtils.e(TAG, "cligate connect Fail : %s", connectResult.getError().toString());
								callback.onConnectFail(ErrorData.get(connectResult.getError()));
								return;
							}

							JSONObject connectData = connectResult.getData();
							LogUtils.d(TAG, "connect success result : %s", connectData.toString());
							// Registration starts only after the connect callback reports success.
							CliGateApiManager.get().registerUser(new NcCallback() {
								@Override
								public void onCompleted(NcResult registerResult) {
									if (registerResult.hasError()) {
										LogUtils.e(TAG, "cligate registerUser Fail : %s", registerResult.getError().toString());
										callback.onConnectFail(ErrorData.get(registerResult.getError()));
										return;
									}

									callback.onSuccess();
								}
							});
						}
					});
				}
			});
		} else {
			callback.onSuccess();
		}
	}
}
