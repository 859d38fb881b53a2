/*
 * Supplies rows for a list of saved simple-login accounts and sends taps on them to one
 * OnButtonClickListener. getView inflates a new row on each call, fills in the provider icon,
 * account-type label, name and memo, and wires the edit button. Rows for an online account show an
 * online marker, hide the delete button and get no row or delete handlers. Offline rows get both
 * handlers through setClickEvent. The listener must be set before any tap, since each handler
 * calls it directly.
 */
package com.sybenex.android.mop.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleLoginListViewAdapter extends BaseAdapter {

	private static final String TAG = SimpleLoginListViewAdapter.class.getSimpleName();

	private OnButtonClickListener onButtonClickListener;

	private List<SimpleLoginListViewItem> itemList = new ArrayList<SimpleLoginListViewItem>();

	public SimpleLoginListViewAdapter() {
		super();
	}

	public void addItems(List<SimpleLoginListViewItem> itemList) {
		// Replaces the backing list with the given one instead of appending; no change
		// notification is sent here.
		this.itemList = itemList;
	}


	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int index) {
		return itemList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The item id is simply the position.
		return index;
	}
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		final Context context = parent.getContext();

		// The recycled view passed in is ignored and a new row is inflated on each call, which is
		// why the ViewHolder lint warning is suppressed.
		view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutResId(context, "ncmop_view_simple_login_select_item"), null);
		final LinearLayout layoutItem = (LinearLayout) view.findViewById(ResourceUtils.getIdResId(context, "layout_simple_login_item"));
		ImageView imgProvider = (ImageView) view.findViewById(ResourceUtils.getIdResId(context, "img_simple_login_item_provider"));
		TextView txtAccountType = (TextView) view.findViewById(ResourceUtils.getIdResId(context, "txt_simple_login_item_account_type"));
		TextView txtDisplayName = (TextView) view.findViewById(ResourceUtils.getIdResId(context, "txt_simple_login_item_display_name"));
		TextView txtEmail = (TextView) view.findViewById(ResourceUtils.getIdResId(context, "txt_simple_login_item_email"));
		ImageButton btnEdit = (ImageButton) view.findViewById(ResourceUtils.getIdResId(context, "btn_simple_login_item_edit"));
		final ImageButton btnDelete = (ImageButton) view.findViewById(ResourceUtils.getIdResId(context, "btn_simple_login_item_delete"));
		ImageView imgOnline = (ImageView) view.findViewById(ResourceUtils.getIdResId(context, "img_simple_login_online"));

		final SimpleLoginListViewItem item = itemList.get(index);

		// The drawable name is the fixed prefix followed by the item's provider code, so each
		// provider code needs a matching drawable.
		imgProvider.setImageResource(ResourceUtils.getDrawableResId(context,
				"ncmop_btn_simple_login_".concat(item.getAuthProviderCode())));

		// Only account types 2 and 3 get a label; any other type hides the label line.
		switch(item.getAccountType()) {
			case 2:
				txtAccountType.setText(ResourceUtils.getStringResId(context, "ncmop_sa_lineage_account"));
				break;
			case 3:
				txtAccountType.setText(ResourceUtils.getStringResId(context, "ncmop_sa_lineage2_account"));
				break;
			default:
				txtAccountType.setVisibility(View.GONE);
				break;
		}

		String memo = item.getMemo();
		// With no memo, the display name is the main line and the second line is hidden. With a
		// memo, the memo becomes the main line and the display name moves to the second line.
		if (TextUtils.isEmpty(memo)) {
			txtEmail.setVisibility(View.GONE);
			txtDisplayName.setText(item.getDisplayName());
		} else {
			txtDisplayName.setText(memo);
			txtEmail.setText(item.getDisplayName());
		}

		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClickListener.onItemEditClick(item);
			}
		});
		if(item.isOnline()) {
			imgOnline.setVisibility(View.VISIBLE);
			// INVISIBLE, not GONE, so the delete button still takes up its space and the row
			// layout does not shift.
			btnDelete.setVisibility(View.INVISIBLE);
		} else {
			imgOnline.setVisibility(View.GONE);
			btnDelete.setVisibility(View.VISIBLE);
			setClickEvent(context, item, layoutItem, btnDelete);
		}
		return view;
	}

	private void setClickEvent(final Context context, final SimpleLoginListViewItem item, final LinearLayout layout, final ImageButton button) {
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The background is switched to the clicked drawable before the listener is told;
				// nothing here switches it back.
				layout.setBackgroundResource(
						ResourceUtils.getDrawableResId(context,
								"ncmop_btn_simple_login_item_clicked"));
				onButtonClickListener.onItemClick(item);
			}
		});

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClickListener.onDeleteClick(item);
			}
		});
	}


	public void setOnButtonClickListener(OnButtonClickListener listener) {
		this.onButtonClickListener = listener;
	}

	public interface OnButtonClickListener {
		void onItemClick(SimpleLoginListViewItem item);
		void onItemEditClick(SimpleLoginListViewItem item);
		void onDeleteClick(SimpleLoginListViewItem item);
	}

}
