/*
 * Builds and runs a login picker dialog that lists the configured sign-in providers. onCreate
 * turns the bundle's provider keys into a de-duplicated list in enum order. getSettingView then
 * counts plaync-group and other items, picks a column layout by orientation and count, and places
 * each item with margins from the two layout helpers. A tap goes through onLoginEvent, which uses
 * the shared ShowLoginStatus running flag to allow one login at a time, and doLoginProcess, which
 * starts the provider's flow. dismiss clears that flag and notifies the close listener.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.LoginItemView;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NcLoginDialogFragment extends DialogFragment {

	public static final String NC_DIALOG_FRAGMENT_KEY = "nc_dialog_fragment_key";
	interface OnCloseListener {
		void onClose();
	}

	/**
	 * Process-wide login state shared through a lazily created singleton; the spinner field is
	 * static so the completion handlers in doLoginProcess can find and clear it.
	 */
	public static class ShowLoginStatus {
		public static ProgressSpinnerDialog progressSpinner = null;
		private static final String TAG = ShowLoginStatus.class.getSimpleName();
		private static ShowLoginStatus mInstance = null;
		private boolean isRunning = false;
		/**
		 * Written directly by the outer fragment's onCreate from the bundle; this class only reads
		 * it.
		 */
		private boolean isHandle = false;

		private ShowLoginStatus() {
			super();
		}

		public static ShowLoginStatus getInstance() {
			if(mInstance == null) {
				synchronized(ShowLoginStatus.class) {
					if(mInstance == null)
						mInstance = new ShowLoginStatus();
				}
			}
			return mInstance;
		}

		public boolean isHandle() {
			LogUtils.d(TAG, "isHandle [isHandle=%b]", isHandle);
			return isHandle;
		}

		public boolean isRunning() {
			LogUtils.d(TAG, "isRunning [isRunning=%b]", isRunning);
			return isRunning;
		}

		public void setRunning(boolean isRunning) {
			LogUtils.d(TAG, "setRunning [isRunning=%b]", isRunning);
			// Delegates to the two-argument form, which only stores the flag; the method name is
			// logged and not kept.
			setRunning(isRunning, null);
		}

		public void setRunning(boolean isRunning, String runningMethod) {
			LogUtils.d(TAG, "setRunning [isRunning=%b, runningMethod=%s]", isRunning, runningMethod);
			this.isRunning = isRunning;
		}

	}
	/**
	 * Declaration order matters: Collections.sort in onCreate orders the list by ordinal, so
	 * plaync always comes first and guest last, which the margin index arithmetic relies on.
	 */
	private enum DisplayProviderType {

		plaync("plaync", "plaync", null),
		google("google", "Google", "ncmop_login_select_display_google"),
		facebook("facebook", "Facebook", "ncmop_login_select_display_facebook"),
		appleid("appleid", "Apple", "ncmop_login_select_display_apple"),
		twitter("twitter", "Twitter", "ncmop_login_select_display_twitter"),
		line("line", "Line", "ncmop_login_select_display_line"),
		guest("guest", "Guest", "ncmop_login_select_display_guest");

		private String displayName;
		private String providerName;
		private String displayStringId;

		/**
		 * Keyed by the lowercase provider name ("plaync", "google", ...), which is what the
		 * login-type strings in the bundle are matched against; displayName is what the item views
		 * are compared by.
		 */
		private static Map<String, DisplayProviderType> valuesMap = new HashMap<String, DisplayProviderType>();
		static {
			for(DisplayProviderType type : DisplayProviderType.values()){
				valuesMap.put(type.providerName, type);
			}
		}

		DisplayProviderType(String providerName, String displayName, String displayStringId) {
			this.providerName = providerName;
			this.displayName = displayName;
			this.displayStringId = displayStringId;
		}

		private static boolean contains(String key) {
			return valuesMap.containsKey(key);
		}

		private static DisplayProviderType providerOf(String key) {
			return valuesMap.get(key);
		}

	}
	private static final String TAG = NcLoginDialogFragment.class.getSimpleName();
	private static final String BUNDLE_KEY_LOGIN_TYPES = "bundle_key_login_types";
	private static final String BUNDLE_KEY_CANCELABLE = "bundle_key_cancelable";
	private static final String BUNDLE_KEY_HEANDLE_ABLE = "bundle_key_heandle_able";
	private static final String BUNDLE_KEY_META = "bundle_key_meta";
	private List<DisplayProviderType> mDisplayList;

	private boolean mCancelable;
	private boolean mIsCancelled;
	private MetaData mMetaData;
	private OnCloseListener onCloseListener;
	private LinearLayout mPlayncLayout;
	private GridLayout mItemLayout;
	private TextView mOrText;

	private final int ITEM_COLUMN_COUNT_FOR_PORT = 1;
	private final int ITEM_COLUMN_COUNT_FOR_LAND = 2;
	private final int ITEM_DEFAULT_MARGIN = 10;

	/**
	 * Both margins are ITEM_DEFAULT_MARGIN dp, turned into pixels in onCreate; at density 2.625,
	 * round(10 * 2.625) = 26 px.
	 */
	private final int ITEM_BOTTOM_MARGIN_FOR_PORT = ITEM_DEFAULT_MARGIN;
	private final int ITEM_HEIGHT_PLAYNC = 50;
	private final int ITEM_HEIGHT_3RDPARTY = 40;
	private int mLeftSizeDp;
	private int mBottomSizeDp;

	/**
	 * Set in onCreate when a plaync login type is requested; when true, guest joins plaync in the
	 * top layout and gets the taller height.
	 */
	private boolean hasPlayncItem = false;
	private int countPlayncGroup = 0;
	/**
	 * Filled by getSettingView before any item is placed; the layout helpers use them to find the
	 * last row.
	 */
	private int countItemGroup = 0;

	private void doLoginProcess(DisplayProviderType displayProviderType, MetaData metaData) {

		switch (displayProviderType) {
		    case plaync: {
				NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);

				final Activity activity = getActivity();
				// This spinner is stored in the shared static field, so a later plaync or web
				// login replaces it. That is why the completion handler dismisses its own copy and
				// clears the field only while it still holds that copy.
				ShowLoginStatus.progressSpinner = new ProgressSpinnerDialog(activity);
				ShowLoginStatus.progressSpinner.setCancelable(false);
				ShowLoginStatus.progressSpinner.show();
				final ProgressSpinnerDialog spinner = ShowLoginStatus.progressSpinner;

				AuthManager.get().loginViaPlaync(activity, 1, new NcCallback() {
					@Override
					public void onCompleted(final NcResult result) {
						if (activity != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
							spinner.dismiss();
						}
						if (ShowLoginStatus.progressSpinner == spinner) {
							ShowLoginStatus.progressSpinner = null;
						}
						AuthManager.get().completeShowLoginByNc(activity, callback, result);
					}
				}, 3, metaData);
				break;
			}
		    // Unlike the plaync and web paths, guest uses a local spinner that is never stored in
		    // ShowLoginStatus, and it checks isFinishing instead of isDestroyed before dismissing.
		    case guest: {
				NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);

				final Activity activity = getActivity();
				final ProgressSpinnerDialog progressSpinner = new ProgressSpinnerDialog(activity);
				progressSpinner.setCancelable(false);
				progressSpinner.show();
				AuthManager.get().loginViaGuest(activity, new NcCallback() {
					@Override
					public void onCompleted(final NcResult result) {
						if (activity != null && !activity.isFinishing()) {
							progressSpinner.dismiss();
						}
						AuthManager.get().completeShowLoginByNc(activity, callback, result);
					}
				}, metaData);
				break;
			}
            // Google and Facebook are handed to separately registered auth-module callbacks
            // together with the app's login callback and metadata; no spinner is shown here.
            case google: {
		        final NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
				InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH).callback(
						20001, getActivity(), callback, 3, metaData);
			    break;
		    }
			case facebook: {
		        final NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);
				InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH).callback(
						10001, getActivity(), callback, 3, metaData);
			    break;
		    }
			case line:
			case appleid:
			// These three providers share one web login flow; the provider is looked up by its
			// lowercase providerName, so the enum's providerName must match what
			// NcAuthProvider.get accepts.
			case twitter: {
				NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Login);

				final Activity activity = getActivity();
				ShowLoginStatus.progressSpinner = new ProgressSpinnerDialog(activity);
				ShowLoginStatus.progressSpinner.setCancelable(false);
				ShowLoginStatus.progressSpinner.show();
				final ProgressSpinnerDialog spinner = ShowLoginStatus.progressSpinner;

				AuthManager.get().loginThirdPartyAuthWeb(activity,
						NcAuthProvider.get(displayProviderType.providerName),
						true,
						new NcCallback() {
							@Override
							public void onCompleted(final NcResult result) {
								if (activity != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
									spinner.dismiss();
								}
								if (ShowLoginStatus.progressSpinner == spinner) {
									ShowLoginStatus.progressSpinner = null;
								}
								AuthManager.get().completeShowLoginByNc(activity, callback, result);
							}
						}, 3, metaData);
				break;
			}
		}

	}

	/**
	 * Sets landscape margins for the two-column grid. Plaync is skipped because it sits in its own
	 * layout. Guest beside plaync only gets a left gap. For the others, the index is shifted down
	 * by one when plaync is present so column parity holds. Example with plaync plus five
	 * providers: google (i=1→0) gets no left margin and facebook (2→1) gets one. With five items
	 * (odd), every item except index 4 gets a bottom margin.
	 */
	private void getLoginItemLand(LoginItemView item, int i) {
		LinearLayout.LayoutParams linearLayoutParams = item.getViewLayoutParams();

		if (DisplayProviderType.plaync.displayName.equals(item.getProviderName())) {
			return;
		}
		if (countPlayncGroup > 1 && DisplayProviderType.guest.displayName.equals(item.getProviderName())) {
			linearLayoutParams.leftMargin = mLeftSizeDp;
		} else {
			if(countPlayncGroup > 0) {
				i = i - 1;
			}
			if(i % ITEM_COLUMN_COUNT_FOR_LAND != 0) {
				linearLayoutParams.leftMargin = mLeftSizeDp;
			}

			// the last row gets no bottom margin
			if(countItemGroup % ITEM_COLUMN_COUNT_FOR_LAND == 0) {
				// With an even item count the last two indexes form the final row; for example,
				// with four items, indexes 2 and 3 get no bottom margin.
				if(countItemGroup - 1 != i && countItemGroup - 2 != i) {
					linearLayoutParams.bottomMargin = mBottomSizeDp;
				}
			} else if(countItemGroup - 1 != i) {
				linearLayoutParams.bottomMargin = mBottomSizeDp;
			}
		}
	}

	/**
	 * Sets single-column bottom margins so every entry except the last in its container has a gap
	 * below it. The case is picked by how many items sit in the plaync layout: none, plaync alone,
	 * or plaync plus guest.
	 */
	private void getLoginItemPORT(LoginItemView item, int i) {

		LinearLayout.LayoutParams linearLayoutParams = item.getViewLayoutParams();
		switch (countPlayncGroup) {
			case 0:
				if(countItemGroup - 1 != i) {
					linearLayoutParams.bottomMargin = mBottomSizeDp;
				}
				break;
			case 1:
				if(!DisplayProviderType.plaync.displayName.equals(item.getProviderName())) {
					// Plaync is at index 0, so the third-party items run from 1 to countItemGroup,
					// and the last of them has index countItemGroup.
					if((countItemGroup + 1 - 1) != i) {
						linearLayoutParams.bottomMargin = mBottomSizeDp;
					}
				}
				break;
			// With plaync plus guest, the order is plaync at 0, items at 1..countItemGroup, and
			// guest at countItemGroup+1. The loop clears bFlag for the last two indexes. Example
			// with three items: indexes 3 and 4 get no margin, while 0 to 2 do.
			case 2:
				boolean bFlag = false;
				for(int n = 0; n < 2; n++) {
					if((countItemGroup + 2 - 1) - n == i) {
						bFlag = false;
						break;
					} else {
						bFlag = true;
					}
				}

				// With no third-party items, plaync is at index 0, which matches countItemGroup +
				// 2 - 1 - 1, so it is given its margin here explicitly.
				if(countItemGroup == 0 && DisplayProviderType.plaync.displayName.equals(item.getProviderName())) {
					linearLayoutParams.bottomMargin = mBottomSizeDp;
				} else if (bFlag) {
					linearLayoutParams.bottomMargin = mBottomSizeDp;
				}
				break;
		}
	}

	/**
	 * Inflates a fresh layout each time and stores its containers in fields. It must run before
	 * setDisplayAuthProviders, which hides mOrText, and the counts must be filled before the
	 * placement loop calls setItemRotation.
	 */
	private View getSettingView() {

		View viewContext = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_integrated_login_select"), null);
		mPlayncLayout = (LinearLayout)viewContext.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_login_plaync_layout_for_button"));
		mItemLayout = (GridLayout)viewContext.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_login_3rdparty_layout_for_button"));

		final ImageButton closeButton = (ImageButton)viewContext.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_btn_close"));
		mOrText = (TextView)viewContext.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_login_plaync_text_or"));

		if (mCancelable) {
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsCancelled = true;
					dismiss();
				}
			});
		} else {
			closeButton.setVisibility(View.GONE);
		}

		List<LoginItemView> displayList = setDisplayAuthProviders();
		// Reset because this runs again on every configuration change.
		countPlayncGroup = 0;
		countItemGroup = 0;

		for (LoginItemView item : displayList) {
			if (DisplayProviderType.plaync.displayName.equals(item.getProviderName())) {
				countPlayncGroup++;
			} else if (DisplayProviderType.guest.displayName.equals(item.getProviderName()) && hasPlayncItem) {
				countPlayncGroup++;
			}
			else {
				countItemGroup++;
			}
		}

		// In landscape with at most four entries, the plaync layout is stacked vertically and a
		// one-column grid is used; setItemRotation then also falls back to portrait margins.
		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (countPlayncGroup + countItemGroup <= 4) {
				mPlayncLayout.setOrientation(LinearLayout.VERTICAL);
				mItemLayout.setColumnCount(1);
			} else {
				mItemLayout.setColumnCount(ITEM_COLUMN_COUNT_FOR_LAND);
			}
		} else {
			mItemLayout.setColumnCount(ITEM_COLUMN_COUNT_FOR_PORT);
		}

		for (int i = 0; i < displayList.size(); i++){
			LoginItemView item = displayList.get(i);

			setItemRotation(item, i);

			if (DisplayProviderType.plaync.displayName.equals(item.getProviderName())){
				mPlayncLayout.addView(item);
			} else if (DisplayProviderType.guest.displayName.equals(item.getProviderName()) && hasPlayncItem){
				mPlayncLayout.addView(item);
			} else {
				mItemLayout.addView(item);
			}
		}

		return viewContext;
	}

	/**
	 * Gets a new instance of {@link NcLoginDialogFragment}.
	 *
	 * @param loginTypeList the login types to display.
	 * @param cancelable set cancelable.
	 * @return the new instance of {@link NcLoginDialogFragment}
	 */
	static NcLoginDialogFragment newInstance(List<String> loginTypeList, boolean cancelable, boolean heandleable, MetaData metaData) {
		Bundle bundle = new Bundle();
		ArrayList<String> loginTypes = new ArrayList<String>(loginTypeList);
		bundle.putStringArrayList(BUNDLE_KEY_LOGIN_TYPES, loginTypes);
		bundle.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
		bundle.putBoolean(BUNDLE_KEY_HEANDLE_ABLE, heandleable);
		bundle.putSerializable(BUNDLE_KEY_META, metaData);

		NcLoginDialogFragment fragment = new NcLoginDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Builds one LoginItemView per provider in mDisplayList. Each gets a height (40 dp, or 50 dp
	 * for plaync and for guest next to plaync), a white or gray background, and a click handler
	 * that calls onLoginEvent. The "or" text stays only if plaync and at least one third-party
	 * provider are both present.
	 */
	private List<LoginItemView> setDisplayAuthProviders() {
		List<LoginItemView> list = new ArrayList<LoginItemView>();
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		boolean require3rdParty = false;
		for (int i = 0; i < mDisplayList.size(); i++) {
			final DisplayProviderType provider = mDisplayList.get(i);
			String displayName = provider.displayName;
			String strTemp = provider.displayStringId;
			final String displayStringId = (null != strTemp) ? ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), provider.displayStringId) : null;
			// Converted with the screen density; at density 3, 40 dp becomes 120 px.
			int itemHeight = Math.round(ITEM_HEIGHT_3RDPARTY * metrics.density);
			boolean enableBtn = true;

			LoginItemView.BackgroundColor bgBtn = LoginItemView.BackgroundColor.White;
			if (DisplayProviderType.plaync.displayName.equals(displayName)) {
				itemHeight = Math.round(ITEM_HEIGHT_PLAYNC * metrics.density);
			} else if(DisplayProviderType.guest.displayName.equals(displayName)) {

				bgBtn = LoginItemView.BackgroundColor.Gray;
				if(hasPlayncItem){
					itemHeight = Math.round(ITEM_HEIGHT_PLAYNC * metrics.density);
				}
				// Guest is the only entry created with false for this flag; the others pass true.
				enableBtn = false;

			}

			if (DisplayProviderType.facebook.displayName.equals(displayName)) {
				require3rdParty = true;
			} else if (DisplayProviderType.line.displayName.equals(displayName)) {
				require3rdParty = true;
				// "Line" is shown as "LINE"; no later comparison uses this changed name.
				displayName = displayName.toUpperCase();
			} else if (DisplayProviderType.google.displayName.equals(displayName)) {
				require3rdParty = true;
			} else if (DisplayProviderType.appleid.displayName.equals(displayName)) {
				require3rdParty = true;
			} else if (DisplayProviderType.twitter.displayName.equals(displayName)) {
				require3rdParty = true;
			}

			LoginItemView displayItem = new LoginItemView(getActivity());
			displayItem.setUI(displayName, bgBtn, itemHeight, displayStringId, enableBtn);
			displayItem.getLayout().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLoginEvent(provider);
				}
			});
			list.add(displayItem);

		}

		if (!hasPlayncItem || !require3rdParty){
			mOrText.setVisibility(View.GONE);
		}

		return list;
	}

	private void setItemRotation(LoginItemView item, int i) {

		if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(countPlayncGroup + countItemGroup > 4) {
				getLoginItemLand(item, i);
				return;
			}
		}
		getLoginItemPORT(item, i);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (ShowLoginStatus.getInstance().isRunning()) {
			ShowLoginStatus.getInstance().setRunning(false);
		}
		if (onCloseListener != null) {
			onCloseListener.onClose();
		}
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final Dialog dialog = getDialog();
		if (dialog != null) {
			// Old containers are emptied before getSettingView inflates a new view and points the
			// fields at it.
			mPlayncLayout.removeAllViews();
			mItemLayout.removeAllViews();

			dialog.setContentView(getSettingView());
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// A translucent, title-less theme lets the inflated layout draw its own backdrop.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		mLeftSizeDp = Math.round(ITEM_DEFAULT_MARGIN * metrics.density);
		mBottomSizeDp = Math.round(ITEM_BOTTOM_MARGIN_FOR_PORT * metrics.density);
		if (getArguments() != null) {
			ArrayList<String> loginTypeList = getArguments().getStringArrayList(BUNDLE_KEY_LOGIN_TYPES);
			boolean cancelable = getArguments().getBoolean(BUNDLE_KEY_CANCELABLE);
			boolean heandle = getArguments().getBoolean(BUNDLE_KEY_HEANDLE_ABLE);
			MetaData metaData = (MetaData)getArguments().getSerializable(BUNDLE_KEY_META);

			if (loginTypeList != null) {
				mDisplayList = new ArrayList<DisplayProviderType>();
				for(String config : loginTypeList) {
					if (DisplayProviderType.contains(config))
						mDisplayList.add(DisplayProviderType.providerOf(config));
					// Uses substring containment on "plaync" rather than key lookup, so an exact
					// "plaync" entry sets the flag.
					if (DisplayProviderType.plaync.displayName.contains(config))
						hasPlayncItem = true;
				}

				// A HashSet drops duplicate entries, and the sort restores enum declaration order.
				// For example, ["guest","google","plaync","google"] becomes [plaync, google,
				// guest].
				mDisplayList = new ArrayList<DisplayProviderType>(new HashSet<DisplayProviderType>(mDisplayList));
				Collections.sort(mDisplayList);
				LogUtils.d(TAG, "DisplayList : %s", mDisplayList);

				mCancelable = cancelable;
				// The flag is kept on the singleton, so it affects whatever reads ShowLoginStatus
				// later, not just this fragment.
				ShowLoginStatus.getInstance().isHandle = heandle;
				mMetaData = metaData;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setContentView(getSettingView());
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back marks the dialog as cancelled and closes it; returning true consumes every
				// key event, so the dialog's own cancel handling never sees them.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mIsCancelled = true;
					dismiss();
				}
				return true;
			}
		});

		return dialog;
	}

	/**
	 * Only one login may run at a time. The flag is set before the flow starts and is cleared in
	 * dismiss; while it is set, further taps are only logged.
	 */
	public void onLoginEvent(DisplayProviderType provider) {
		if (ShowLoginStatus.getInstance().isRunning()) {
			LogUtils.d(TAG, "onLoginEvent : ShowLoginStatus is Running!!!!");
		} else {
			ShowLoginStatus.getInstance().setRunning(true, provider.name());
			doLoginProcess(provider, mMetaData);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hides the navigation and status bars and lays out full screen, with sticky immersive
		// mode from KitKat on; this is skipped on notch screens.
		if (!NcEnvironment.get().isNotchScreen()) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				if (dialog.getWindow() != null) {
					View decorView = dialog.getWindow().getDecorView();
					int uiOptions = dialog.getWindow().getDecorView().getSystemUiVisibility() |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					}
					uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					decorView.setSystemUiVisibility(uiOptions);
				}
			}
		}
	}

	public void setOnCloseListener(OnCloseListener onCloseListrener) {
		this.onCloseListener = onCloseListrener;
	}
}
