/*
 * Fetches or takes a prefetched campaign list for one placement, filters out campaigns the user
 * has excluded, and presents the rest. startCampaign obtains the list, and startCampaignInternal
 * sorts it by "order", keeps only the types allowed by the response's "display" value, and then
 * either opens a web-view dialog over the whole list ("sdk") or walks native campaigns one at a
 * time ("client"). Every path ends in onComplete, which reports either to an NcCallback or to an
 * NcCampaignCallback, depending on which constructor built the handler.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignHandler {

	private static final String TAG = CampaignHandler.class.getSimpleName();

	private static final int TYPE_WEB_VIEW = 1;
	private static final int TYPE_NATIVE = 2;
	private static final String DISPLAY_SDK = "sdk";
	private static final String DISPLAY_CLIENT = "client";
	private static final String DISPLAY_MIX = "mix";
	/**
	 * One day in milliseconds (86,400,000), used to snap exclusion timestamps to the start of
	 * their UTC day.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000;

	private Activity mCurrentActivity;
	private String mPlacement;
	private NcCallback mCallback;
	private NcCampaign.NcCampaignCallback mCampaignCallback;
	/**
	 * True only for the NcCallback constructor; it makes onComplete report through mCallback and
	 * makes "client" display return the raw response instead of walking campaigns.
	 */
	private boolean shouldReturnNativeData;
	/**
	 * Index into mCampaigns of the native campaign being shown; showNextCampaign advances it.
	 */
	private int mCurrentPosition = 0;
	private MetaData mMetaData;
	/**
	 * Set by startCampaignInternal and then narrowed in place by refineCampaigns; the web-view
	 * dialog receives this same list.
	 */
	private List<JSONObject> mCampaigns;

	/**
	 * Keyed by lowercased placement name; null means no prefetch was done, so startCampaign goes
	 * to the network.
	 */
	private Map<String, JSONObject> mPrefetchCampaigns;

	private NcCampaignWebViewDialog mWebViewDialog;

	/**
	 * Sorts ascending by "order", and a campaign without that key counts as 0; for example, orders
	 * 3, 1, 2 come out as 1, 2, 3.
	 */
	private Comparator<JSONObject> mCampaignsComparator = new Comparator<JSONObject>() {

		@Override
		public int compare(JSONObject obj1, JSONObject obj2) {
			int order1 = obj1.optInt("order");
			int order2 = obj2.optInt("order");

			if (order1 > order2) {
				return 1;
			} else if (order1 < order2) {
				return -1;
			}

			return 0;
		}

	};

	/**
	 * Reports through an NcCampaignCallback and shows native campaigns one by one.
	 * 
	 * @param activity
	 * @param placement
	 * @param campaignCallback
	 * @param meta
	 */

	CampaignHandler(Activity activity, String placement, NcCampaign.NcCampaignCallback campaignCallback, MetaData meta) {
		mCurrentActivity = activity;
		mPlacement = placement;
		mCallback = null;
		mMetaData = meta;
		mCampaignCallback = campaignCallback;
		shouldReturnNativeData = false;
	}

	/**
	 * Reports through an NcCallback, using the prefetched campaigns when given.
	 * 
	 * @param activity
	 * @param placement
	 * @param callback
	 * @param prefetchCampaigns
	 * @param meta
	 */
	CampaignHandler(Activity activity, String placement, NcCallback callback, Map<String, JSONObject> prefetchCampaigns, MetaData meta) {
		mCurrentActivity = activity;
		mPlacement = placement;
		mCallback = callback;
		mMetaData = meta;
		mCampaignCallback = null;
		shouldReturnNativeData = true;
		mPrefetchCampaigns = prefetchCampaigns;
	}

	/**
	 * Returns the prefetched placement data with excluded campaign ids removed, or null when there
	 * is no prefetch, no entry for the placement, or no campaigns, which startCampaignInternal
	 * turns into an empty completion.
	 */
	private JSONObject censorPrefetchCampaigns(String exceptData) {
		if (mPrefetchCampaigns == null) {
			// there is no prefetched data
			return null;
		}

		// Lowercased because the map keys are stored lowercased, so "Main" and "main" find the
		// same entry.
		JSONObject placementData = mPrefetchCampaigns.get(mPlacement.toLowerCase());

		if (placementData == null) {
			// there is no campaigns for this placement
			return null;
		}

		JSONArray oldCampaigns = placementData.optJSONArray("campaigns");

		if (oldCampaigns == null || oldCampaigns.length() == 0) {
			return null;
		}

		JSONArray newCampaigns = new JSONArray();

		for (int i = 0; i < oldCampaigns.length(); i++) {
			JSONObject campaign = oldCampaigns.optJSONObject(i);

			boolean shouldCensor = false;

			// exceptData is a comma-joined id list; with "7,9", a campaign whose "id" is "9" is
			// dropped.
			for (String s : exceptData.split(",")) {
				if (TextUtils.equals(s, campaign.optString("id"))) {
					shouldCensor = true;
					break;
				}
			}

			if (!shouldCensor) {
				newCampaigns.put(campaign);
			}
		}

		try {
			// Overwrites "campaigns" on the map's own object, so the entry itself is changed; the
			// manager passes a deep copy, so its cache stays untouched.
			placementData.put("campaigns", newCampaigns);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return placementData;
	}

	/**
	 * Reads the stored exclusions (campaign id to "period;time"), removes those whose period has
	 * run out, saves only if something was removed, and returns the surviving ids joined by
	 * commas.
	 */
	static String getExceptCampaign() {
		Map<String, Object> template = NcPreference.getExceptCampaignData();

		boolean needSave = false;
		Iterator<String> keyIterator = template.keySet().iterator();

		while (keyIterator.hasNext()) {

			try {
				String key = keyIterator.next();// campaignId
				String data = (String) template.get(key);

				String list[] = data.split(";");
				int expiredPeriod = Integer.parseInt(list[0]); // 만료기간
				long initTime = Long.parseLong(list[1]); // 노출시간

				// Expiry is counted from the start of the UTC day of initTime: with initTime = 1.5
				// days and period 2, opt = 0.5 day and expiredTime = 1 + 2 = 3 days.
				long opt = initTime % DAY;
				long expiredTime = initTime - opt + (DAY * expiredPeriod);

				if (expiredTime < System.currentTimeMillis()) {
					keyIterator.remove();
					needSave = true;
				}
			} catch (Exception e) {
				// A malformed entry is only logged; it stays in the map and its id is still
				// returned.
				LogUtils.w(TAG, "Exception : ", e);
			}

		}

		if (needSave) {
			NcPreference.putAllExceptCampaignData(template);
		}

		return TextUtils.join(",", template.keySet());
	}

	static CampaignHandler makeHandler(Activity activity, String placement, NcCallback callback, Map<String, JSONObject> prefetchCampaigns, MetaData meta) {
		return new CampaignHandler(activity, placement, callback, prefetchCampaigns, meta);
	}

	static CampaignHandler makeHandler(Activity activity, String placement, NcCampaign.NcCampaignCallback callback, MetaData meta) {
		return new CampaignHandler(activity, placement, callback, meta);
	}

	/**
	 * On success callers pass a non-null obj and a null ncObj, and on failure the reverse; the
	 * campaign callback therefore receives null on success and the error object on failure.
	 */
	private void onComplete(JSONObject obj, NcJSONObject ncObj) {
		LogUtils.d(TAG, "onComplete");

		if (shouldReturnNativeData) {
			if (obj != null && mCallback != null) {
				mCallback.onCompleted(NcResultBuilder.buildSuccess(obj));
			}

			if (ncObj != null && mCallback != null) {
				mCallback.onCompleted(NcResultBuilder.buildError(ncObj));
			}
		} else {
			if (mCampaignCallback != null) {
				mCampaignCallback.onComplete(ncObj);
			}
		}
	}

	/**
	 * "sdk" keeps only web-view campaigns (eType 1), "client" keeps only native ones (eType 2),
	 * "mix" keeps all, and any other value empties the list.
	 */
	private void refineCampaigns(String display) {
		List<JSONObject> list = new ArrayList<JSONObject>();

		for (JSONObject jsonObject : mCampaigns) {
			if (DISPLAY_SDK.equalsIgnoreCase(display) && jsonObject.optInt("eType") == TYPE_WEB_VIEW) {
				list.add(jsonObject);
			} else if (DISPLAY_CLIENT.equalsIgnoreCase(display) && jsonObject.optInt("eType") == TYPE_NATIVE) {
				list.add(jsonObject);
			} else if (DISPLAY_MIX.equalsIgnoreCase(display)) {
				list.add(jsonObject);
			}
		}

		mCampaigns.clear();
		mCampaigns.addAll(list);
	}

	/**
	 * Completes with an empty result once the position passes the end; otherwise it acts on the
	 * campaign at mCurrentPosition, and any exception ends the flow with an UNKNOWN error.
	 */
	private void showNativeCampaignInternal() {

		try {
			if (mCurrentPosition >= mCampaigns.size()) {
				onComplete(new NcJSONObject(), null);
			} else {
				NcJSONObject jsonObject = NcJSONObject.toNcJsonObject(mCampaigns.get(mCurrentPosition));

				if (jsonObject != null) {
					int eType = jsonObject.optInt("eType");

					// Web-view entries are skipped by advancing and recursing, so several in a row
					// are passed over in one call.
					if (eType == TYPE_WEB_VIEW) {
						showNextCampaign();
					} else if (eType == TYPE_NATIVE) {
						// The position is left unchanged here, so the handler waits on the native
						// callback and does not complete.
						if (mCampaignCallback != null) {
							mCampaignCallback.showNativeCampaign(jsonObject);
						}
					}
				} else {
					// TODO : invalid data
					onComplete(new NcJSONObject(), null);
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
			onComplete(null, NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN));
		}
	}

	private void showNextCampaign() {
		mCurrentPosition++;
		showNativeCampaignInternal();
	}

	/**
	 * Builds a fresh dialog over mCampaigns; dismissing the dialog reports completion, and an
	 * empty stack completes at once without showing anything.
	 */
	private void showWebCampaignInternal() {
		try {

			// The old listener is cleared before dismissing so that closing the previous dialog
			// does not report a completion for it.
			if (mWebViewDialog != null) {
				mWebViewDialog.setOnDismissListener(null);
				mWebViewDialog.dismiss();
			}

			mWebViewDialog = new NcCampaignWebViewDialog(mCurrentActivity);
			mWebViewDialog.setCampaignStack(mCampaigns);
			mWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					onComplete(new NcJSONObject(), null);
				}
			});

			if (mWebViewDialog.getCampaignTotalCount() > 0) {
				mWebViewDialog.show();
			} else {
				onComplete(new NcJSONObject(), null);
			}
		} catch (JSONException e) {
			// Reported as INVALID_JSON_DATA so it is told apart from other failures, which map to
			// UNKNOWN.
			LogUtils.e(TAG, "JSONException : ", e);
			onComplete(null, NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
			onComplete(null, NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN));
		}
	}

	/**
	 * A null response (for example, a missing prefetched placement) completes with an empty
	 * result, and a parse failure completes with INVALID_RESPONSE_DATA.
	 */
	private void startCampaignInternal(JSONObject response) {
		if (response == null) {
			// TODO : empty NcJsonObject
			onComplete(new NcJSONObject(), null);
			return;
		}

		try {
			mCampaigns = JsonUtils.toJsonObjectList(response.optJSONArray("campaigns"));
			String display = response.optString("display");

			Collections.sort(mCampaigns, mCampaignsComparator);

			// Filtering runs after sorting, so the kept campaigns stay in ascending order.
			refineCampaigns(display);

			if (mCampaigns.size() == 0) {
				onComplete(new NcJSONObject(), null);
				return;
			}

			if (DISPLAY_SDK.equalsIgnoreCase(display)) {
				// Reversed so the dialog receives the list in descending "order".
				Collections.reverse(mCampaigns);
				showWebCampaignInternal();
			} else if (DISPLAY_CLIENT.equalsIgnoreCase(display)) {
				// The NcCallback caller gets the whole response object, not the filtered list.
				if (this.shouldReturnNativeData) {
					onComplete(response, null);
				} else {
					showNativeCampaignInternal();
				}
			} else if (DISPLAY_MIX.equalsIgnoreCase(display)) {
				// TODO : mix
				onComplete(new NcJSONObject(), null);
			} else {
				// TODO : display 값이 sdk/client/mix 아닌 경우

				onComplete(new NcJSONObject(), null);
			}

		} catch (Exception e) {
			LogUtils.e(TAG, "Exception : ", e);
			onComplete(null, NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
		}
	}

	/**
	 * Clears the dismiss listener first so that closing from outside does not trigger onComplete.
	 */
	void closeCampaign() {
		if (mWebViewDialog != null) {
			mWebViewDialog.setOnDismissListener(null);
			mWebViewDialog.dismiss();
		}
	}

	/**
	 * Exclusions are pruned and read on every start; prefetched data, when present, is used even
	 * if it has no entry for this placement, in which case no request is made.
	 */
	void startCampaign() {
		String exceptData = getExceptCampaign();

		if (mPrefetchCampaigns != null) {
			startCampaignInternal(censorPrefetchCampaigns(exceptData));
		} else {
			// Only the network path is asynchronous; its result reaches the same
			// startCampaignInternal as prefetched data.
			CampaignManager.get().getCampaignList(mPlacement, exceptData, new BaseHttpRequest.Listener() {

				@Override
				public void onError(HttpResponse httpResponse) {

					LogUtils.e(TAG, "getCampaignList - Error : " + httpResponse.getError().toString());
					onComplete(null, NcJSONObject.buildNpError(mMetaData.getApiDomain(), httpResponse));
				}

				@Override
				public void onResponse(HttpResponse httpResponse) {
					LogUtils.d(TAG, "getCampaignList - Success : " + httpResponse.getData().toString());
					startCampaignInternal(httpResponse.getData());
				}
			}, mMetaData);
		}
	}

}
