/*
 * Singleton that performs the campaign HTTP calls and owns the prefetched campaign cache and the
 * current CampaignHandler. Each request uses the stored session when there is one; otherwise it
 * first obtains an app token via AuthManager and then sends the request with that token. Error
 * responses pass through checkSessionError before reaching the caller's listener. showCampaigns
 * closes the previous handler and starts a new one on a deep copy of the cache, so the handler's
 * filtering never alters the shared data.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignManager extends BaseManager {
	public static final int NOTIFY_ACTION_SEND_CLICK_LOG = 10;
	public static final int NOTIFY_ACTION_FINISH_NATIVE_VIEW = 11;
	private static final String TAG = CampaignManager.class.getSimpleName();
	/**
	 * volatile so that the double-checked locking in get() publishes a fully built instance to
	 * other threads.
	 */
	private static volatile CampaignManager mInstance;

	/**
	 * Only the most recently started handler is kept; closeCampaign and showCampaigns act on it.
	 */
	private CampaignHandler mCampaignHandler;

	/**
	 * Raw array returned by the prefetch call; null until a prefetch succeeds, and an empty array
	 * after a prefetch with an empty placement list.
	 */
	private JSONArray mPrefetchCampaigns;
	/**
	 * Guards reads and writes of mPrefetchCampaigns between the prefetch callback and
	 * copyPrefetchCampaigns.
	 */
	private Object mSyncForPrefetchCampaigns = new Object();

	private CampaignManager() {
	}

	/**
	 * Re-parses each entry from its string form so the handler gets independent objects, keyed by
	 * lowercased "placement"; if two entries share a placement, the later one wins.
	 */
	private Map<String, JSONObject> copyPrefetchCampaigns() {
		synchronized (mSyncForPrefetchCampaigns) {
			if (mPrefetchCampaigns == null) {
				// there is no prefetched data
				return null;
			}
			
			Map<String, JSONObject> list = new HashMap<String, JSONObject>();
			
			for(int i=0;i<mPrefetchCampaigns.length(); i++){
				JSONObject obj = mPrefetchCampaigns.optJSONObject(i);				
				try {
					list.put(obj.optString("placement").toLowerCase(),new JSONObject(obj.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
			return list;
		}
	}
	
	/**
	 * The first check skips locking once an instance exists, and the second prevents two threads
	 * that both saw null from creating two instances.
	 */
	static CampaignManager get() {
		if (mInstance == null) {
			synchronized (CampaignManager.class) {
				if (mInstance == null) {
					mInstance = new CampaignManager();
				}
			}
		}

		return mInstance;
	}

	/**
	 * 캠페인 조회 API를 호출할때 except 데이타가 없다면 except 파라미터를 전달하지 않도록 한다.
	 * 
	 * @param accessToken
	 * @param placement
	 * @param except
	 *            값이 없다면 널값을 넘긴다.
	 * @param listener
	 * @param meta
	 */
	private void getCampaignsInternal(final NcAccessToken accessToken, final String placement, final String except, final BaseHttpRequest.Listener listener, final MetaData meta) {
		// Produces a path like
		// "/campaigns/v1.0/<appId>?platform=android&did=<deviceId>&place=main&except=7,9".
		StringBuffer campaignUrl = new StringBuffer();
		campaignUrl.append("/campaigns/v1.0/").append(NcPlatformSdk.getAppIdInternal());
		campaignUrl.append("?platform=android&did=").append(MapManager.get().getMapDeviceId());
		
		if (!TextUtils.isEmpty(placement)) {
			campaignUrl.append("&place=").append(placement);
		}

		if (!TextUtils.isEmpty(except)) {
			campaignUrl.append("&except=").append(except);
		}

		// Mode 2 for an app token, 1 for a session token.
		int mode = accessToken.getType() == NcAccessToken.Type.APP == true ? 2 : 1;

		NcHttpRequest request = new NcHttpRequest(0, campaignUrl.toString(), null, accessToken, mode, new BaseHttpRequest.Listener() {

			@Override
			public void onResponse(HttpResponse httpResponse) {
				if (listener != null) {
					listener.onResponse(httpResponse);
				}
			}

			@Override
			public void onError(HttpResponse httpResponse) {

				// The listener's onError runs only after checkSessionError has handled the
				// response.
				checkSessionError(httpResponse, new CheckSessionCallback() {

					@Override
					public void onCompleted(HttpResponse httpResponse) {
						if (listener != null) {
							listener.onError(httpResponse);
						}
					}

				}, meta);

			}
		});

		request.execute(meta);
	}
	
	/**
	 * Same flow as getCampaignsInternal, but it hits the "/placements" endpoint, sends all
	 * placements comma-joined (none when null), and expects an array response.
	 */
	private void prefetchCampaignsInternal(final NcAccessToken accessToken, final List<String> placements,final String except, final BaseHttpRequest.Listener listener, final MetaData meta){
		StringBuffer campaignUrl = new StringBuffer();
		campaignUrl.append("/campaigns/v1.0/").append(NcPlatformSdk.getAppIdInternal()).append("/placements");
		campaignUrl.append("?platform=android&did=").append(MapManager.get().getMapDeviceId());
		
		if (placements != null) {
			String placement = TextUtils.join(",", placements);
			campaignUrl.append("&place=").append(placement);
		}

		if (!TextUtils.isEmpty(except)) {
			campaignUrl.append("&except=").append(except);
		}

		int mode = accessToken.getType() == NcAccessToken.Type.APP == true ? 2 : 1;
		
		NcHttpRequest request = new NcHttpRequest(0, campaignUrl.toString(), null, accessToken, mode,BaseHttpRequest.ResponseType.array, new BaseHttpRequest.Listener() {

			@Override
			public void onResponse(HttpResponse httpResponse) {
				if (listener != null) {
					listener.onResponse(httpResponse);
				}
			}

			@Override
			public void onError(HttpResponse httpResponse) {

				checkSessionError(httpResponse, new CheckSessionCallback() {

					@Override
					public void onCompleted(HttpResponse httpResponse) {
						if (listener != null) {
							listener.onError(httpResponse);
						}
					}

				}, meta);

			}
		});

		request.execute(meta);
	}

	/**
	 * Closing removes the dialog's dismiss listener, so the old handler reports nothing.
	 */
	void closeCampaign() {
		if (mCampaignHandler != null) {
			mCampaignHandler.closeCampaign();
		}
	}
	
	void getCampaignList(String placement, MetaData meta) {
		getCampaignList(placement, null, null, meta);
	}
	
	void getCampaignList(String placement, BaseHttpRequest.Listener listener, MetaData meta) {
		getCampaignList(placement, null, listener, meta);
	}

	/**
	 * Without a stored session, it first requests an app token and uses its "access_token"; a
	 * token failure goes straight to the listener's onError.
	 */
	void getCampaignList(final String placement, final String except, final BaseHttpRequest.Listener listener, final MetaData meta) {

		String session = NcPreference.getSession();

		if (TextUtils.isEmpty(session)) {
			AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {

				@Override
				public void onError(HttpResponse httpResponse) {
					if (listener != null) {
						listener.onError(httpResponse);
					}
				}

				@Override
				public void onResponse(HttpResponse httpResponse) {
					JSONObject oauthTokenData = httpResponse.getData();
					NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, oauthTokenData.optString("access_token"));
					getCampaignsInternal(accessToken, placement, except, listener, meta);
				}

			}, meta);
		} else {
			NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
			getCampaignsInternal(accessToken, placement, except, listener, meta);
		}
	}
	
	void prefetchCampaigns(final List<String> placements, final NcCallback callback, final MetaData meta){
		
		// Computed before the empty-list check, so expired exclusions are pruned even when no
		// request is sent.
		String except = CampaignHandler.getExceptCampaign();
		String session = NcPreference.getSession();
		
		// An empty list stores an empty cache and reports success synchronously without any
		// request; a null list still fetches, with no place filter.
		if(placements != null && placements.isEmpty()){
			//set PrefetchData as empty
			synchronized (mSyncForPrefetchCampaigns) {
				mPrefetchCampaigns = new JSONArray();
			}
			
			if(callback != null){
				NcJSONObject ncObj = new NcJSONObject();
				ncObj.put("placement_infos", mPrefetchCampaigns);
				callback.onCompleted(NcResultBuilder.buildSuccess(ncObj));
			}
			
			return;
		}
		
		BaseHttpRequest.Listener internalListener = new BaseHttpRequest.Listener() {
			
			@Override
			public void onResponse(HttpResponse httpResponse) {
				// The array arrives under NcJSONObject.KEY_ARRAY; a successful response replaces
				// the whole cache, including any placements not requested this time.
				JSONArray prefetched = httpResponse.getData().optJSONArray(NcJSONObject.KEY_ARRAY);
				synchronized (mSyncForPrefetchCampaigns) {
					mPrefetchCampaigns = prefetched;
				}
				
				if(callback != null){
					NcJSONObject ncObj = new NcJSONObject();
					ncObj.put("placement_infos", prefetched);
					callback.onCompleted(NcResultBuilder.buildSuccess(ncObj));
				}
			}
			
			@Override
			public void onError(HttpResponse httpResponse) {
				// On failure the cache keeps its previous value.
				checkSessionError(httpResponse, new CheckSessionCallback() {
					
					@Override
					public void onCompleted(HttpResponse httpResponse) {
						if(callback != null){
							callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(),httpResponse));
						}
					}
				}, meta);
			}
		};
		
		// A token failure is routed through internalListener so it goes through the same
		// checkSessionError path as a request failure.
		if (TextUtils.isEmpty(session)) {
			BaseHttpRequest.Listener oauthTokenListener = new BaseHttpRequest.Listener() {
				
				@Override
				public void onResponse(HttpResponse httpResponse) {
					JSONObject oauthTokenData = httpResponse.getData();
					NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, oauthTokenData.optString("access_token"));
					
					prefetchCampaignsInternal(accessToken,placements,except, internalListener, meta);
				}
				
				@Override
				public void onError(HttpResponse httpResponse) {
					if(internalListener != null){
						internalListener.onError(httpResponse);
					}
				}
			};
			AuthManager.get().oauthToken(oauthTokenListener, meta);
		}else{
			NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
			prefetchCampaignsInternal(accessToken, placements,except, internalListener, meta);
		}
	}

	/**
	 * 이전 캠페인을 닫고, 프리페치된 캠페인의 복사본으로 새 캠페인을 시작한다.
	 * 
	 * @param activity
	 * @param placement
	 * @param callback
	 * @param meta
	 */
	void showCampaigns(Activity activity, String placement, NcCallback callback, MetaData meta) {
		if (mCampaignHandler != null) {
			mCampaignHandler.closeCampaign();
		}
		
		// The copy is taken at this moment, so a later prefetch does not affect a handler that is
		// already running.
		mCampaignHandler = CampaignHandler.makeHandler(activity, placement, callback,copyPrefetchCampaigns(), meta);
		mCampaignHandler.startCampaign();
	}
}
