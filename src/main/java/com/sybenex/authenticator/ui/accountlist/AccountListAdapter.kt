/*
 * Backs a ListView of stored AuthRecords, one row per record. Each row shows the PLAYNC login for
 * auto-login records and a sub-row for each linked Facebook, Google or Apple ID provider. Rows are
 * recycled through convertView, so every bind resets margins and sub-row visibility before setting
 * them. The hosting screen receives row clicks and delete taps through callbacks, which are read
 * at click time and can therefore be set after the list is shown. The LIST_DIALOG type hides the
 * delete icon and the registered date.
 */
package com.sybenex.authenticator.ui.accountlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AccountListAdapterType
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.utils.AccountUtils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Entries in items may be null; such rows are inflated and spaced but get no data or listeners.
 */
class AccountListAdapter(
    private val context: Context,
    private var items: List<AuthRecord?>,
    private val type: AccountListAdapterType
) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Invoked with the row's record when its delete icon is tapped; when it is null, taps do
     * nothing.
     */
    private var onDeleteCallback: ((AuthRecord) -> Unit)? = null
    private var onItemClickCallback: ((AuthRecord) -> Unit)? = null

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return getAccount(position)
    }

    /**
     * The id is just the position, so ids are not stable across setItems.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(
        i: Int,
        convertView: View?,
        viewGroup: ViewGroup
    ): View {
        return bindView(i, convertView)
    }

    private fun bindView(i: Int, convertView: View?): View {
        var convertView = convertView
        if (convertView == null) {
            // Inflating with a null parent drops the root's XML layout params, but the container's
            // own params come from its FrameLayout parent in the layout.
            convertView = inflater.inflate(R.layout.list_account_manage_item, null)
        }

        val containerLayout = convertView!!.findViewById<View>(R.id.layout_account_manage_container)
        // The cast requires the container's parent in list_account_manage_item to be a
        // FrameLayout.
        val containerParams = containerLayout.layoutParams as FrameLayout.LayoutParams
        // Only the first row gets a 12dp top gap. Other rows are reset to 0 explicitly because a
        // view recycled from position 0 would otherwise keep the 12dp.
        if (i == 0) {
            containerParams.topMargin = AccountUtils.dpToPx(context, 12)
        } else {
            containerParams.topMargin = AccountUtils.dpToPx(context, 0)
        }
        containerLayout.layoutParams = containerParams

        val item = items[i]
        if (item != null) {
            val txtType = convertView.findViewById<TextView>(R.id.txt_account_manage_type)
            val txtName = convertView.findViewById<TextView>(R.id.txt_account_manage_name)
            val txtExternalNameFacebook =
                convertView.findViewById<TextView>(R.id.txt_account_manage_external_name_facebook)
            val txtExternalNameGoogle =
                convertView.findViewById<TextView>(R.id.txt_account_manage_external_name_google)
            val txtExternalNameAppleId =
                convertView.findViewById<TextView>(R.id.txt_account_manage_external_name_appleid)
            val txtDate = convertView.findViewById<TextView>(R.id.txt_account_manage_register_date)
            val layoutWrapPlaync = convertView.findViewById<View>(R.id.layout_account_manage_plaync)
            val layoutWrapFacebook = convertView.findViewById<View>(R.id.layout_account_manage_facebook)
            val layoutWrapGoogle = convertView.findViewById<View>(R.id.layout_account_manage_google)
            val layoutWrapAppleId = convertView.findViewById<View>(R.id.layout_account_manage_appleid)
            val layoutWrapDate = convertView.findViewById<View>(R.id.layout_account_manage_date)
            val imgDelete = convertView.findViewById<View>(R.id.img_account_manage_delete)

            // item.date is read as epoch milliseconds, formatted as yyyy-MM-dd, and inserted into
            // the manage_registered_date format string.
            val date = Date(item.date)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val registeredDate =
                context.resources.getString(R.string.manage_registered_date)
            val dateText = simpleDateFormat.format(date)
            txtDate.text = String.format(registeredDate, dateText)

            // autoLogin must be non-null here. When true, the masked login name and its label fill
            // the PLAYNC sub-row.
            if (item.autoLogin!!) {
                layoutWrapPlaync.visibility = View.VISIBLE
                txtName.text = AccountUtils.maskEmail(item.loginName, ProviderType.PLAYNC.value)
                txtType.text = AccountUtils.getAccountLabel(item.loginName)
            } else {
                layoutWrapPlaync.visibility = View.GONE
            }

            // All provider sub-rows start hidden on every bind so that a recycled view shows no
            // stale provider. The loop then re-shows the ones that match; unknown types are
            // ignored, and for a repeated type the last providerId wins.
            layoutWrapFacebook.visibility = View.GONE
            layoutWrapGoogle.visibility = View.GONE
            layoutWrapAppleId.visibility = View.GONE

            val providers = item.providers
            if (providers != null && providers.size > 0) {
                for (provider in providers) {
                    val providerType = provider.providerType
                    if (providerType == ProviderType.FACEBOOK.value) {
                        layoutWrapFacebook.visibility = View.VISIBLE
                        txtExternalNameFacebook.text = provider.providerId
                    } else if (providerType == ProviderType.GOOGLE.value) {
                        layoutWrapGoogle.visibility = View.VISIBLE
                        txtExternalNameGoogle.text = provider.providerId
                    } else if (providerType == ProviderType.APPLEID.value) {
                        layoutWrapAppleId.visibility = View.VISIBLE
                        txtExternalNameAppleId.text = provider.providerId
                    }
                }
            }

            // Listeners are replaced on each bind so they capture this row's record rather than
            // the record of a recycled view.
            imgDelete.setOnClickListener {
                onDeleteCallback?.invoke(item)
            }

            containerLayout.setOnClickListener {
                onItemClickCallback?.invoke(item)
            }

            // The type is fixed per adapter, so rows of other types simply keep the inflated
            // visibility of the delete icon and date.
            when (type) {
                AccountListAdapterType.LIST_DIALOG -> {
                    imgDelete.visibility = View.GONE
                    layoutWrapDate.visibility = View.GONE
                }
                else -> {
                }
            }
        }

        return convertView
    }

    /**
     * A position outside items throws, as List indexing does.
     */
    fun getAccount(position: Int): AuthRecord? {
        return items[position]
    }

    /**
     * Only the list reference is swapped; this method does not call notifyDataSetChanged itself.
     */
    fun setItems(newItems: ArrayList<AuthRecord>) {
        items = newItems
    }

    fun setOnDeleteCallback(callback: (AuthRecord) -> Unit) {
        this.onDeleteCallback = callback
    }

    fun setOnItemClickCallback(callback: (AuthRecord) -> Unit) {
        this.onItemClickCallback = callback
    }
}
