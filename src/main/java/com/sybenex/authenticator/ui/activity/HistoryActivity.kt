/*
 * Shows the sign-in history of one account: the records stored for its user id within the last 90
 * days, newest first and at most ten, each row giving a name, a time and a result. The user id
 * comes from the starting intent. Picking another account in AccountListDialog reloads the list
 * through loadHistory, which also rewrites the account label. An empty result hides the list and
 * shows the no-history text instead.
 */
package com.sybenex.authenticator.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.PreferenceKeys
import com.sybenex.authenticator.common.PreferenceStore
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.common.UserRecord
import com.sybenex.authenticator.ui.dialog.AccountListDialog
import com.sybenex.authenticator.utils.AccountUtils
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date

class HistoryActivity : PushNoticeActivity() {

    private val logTag: String = HistoryActivity::class.java.simpleName

    /**
     * Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000. The 90L makes the
     * whole product Long, since the result is beyond the Int range.
     */
    private val historyRetentionMillis: Long = 90L * 24 * 60 * 60 * 1000
    /**
     * Upper bound on rows shown; loadHistory cuts the sorted result to this many.
     */
    private val maxQueryCount = 10

    /**
     * Adapter over records that are already sorted and trimmed; a row's position is its index in
     * items and also serves as its item id.
     */
    private class HistoryAdapter(private val context: Context, private val items: List<UserRecord>?) : BaseAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int = items!!.size
        override fun getItem(position: Int): Any = getHistory(position)

        fun getHistory(position: Int): UserRecord = items!![position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
            // A recycled row is reused as it is, so each view that varies per record is set again
            // below on every call.
            val rowView = convertView ?: inflater.inflate(R.layout.list_history_item, null)

            if (items != null) {
                val record = items[position]
                if (record != null) {
                    val txtGameName = rowView.findViewById<View>(R.id.txt_history_game_name) as TextView
                    val txtDate = rowView.findViewById<View>(R.id.txt_history_date) as TextView
                    val txtResult = rowView.findViewById<View>(R.id.txt_history_result) as TextView
                    val imgResult = rowView.findViewById<View>(R.id.img_history_result) as ImageView

                    val viewLineTop = rowView.findViewById<View>(R.id.view_history_line_top)
                    val viewLineBottom = rowView.findViewById<View>(R.id.view_history_line_bottom)

                    txtGameName.text = record.userName
                    // Formats the millisecond timestamp in the device's default time zone and
                    // locale; a new formatter is made for each row.
                    txtDate.text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(record.timestamp))

                    // authType picks the result text, colour and icon: 1 is success, 2 is fail and
                    // 3 is cancel. Fail and cancel share the cancel colour and the fail icon.
                    when (record.authType) {
                        1 -> {
                            txtResult.text = context.resources.getString(R.string.history_result_success)
                            txtResult.setTextColor(context.resources.getColor(R.color.all_txt_title_success))
                            imgResult.setImageResource(R.drawable.ic_history_success)
                        }
                        2 -> {
                            txtResult.text = context.resources.getString(R.string.history_result_fail)
                            txtResult.setTextColor(context.resources.getColor(R.color.all_txt_title_cancel))
                            imgResult.setImageResource(R.drawable.ic_history_fail)
                        }
                        3 -> {
                            txtResult.text = context.resources.getString(R.string.history_result_cancel)
                            txtResult.setTextColor(context.resources.getColor(R.color.all_txt_title_cancel))
                            imgResult.setImageResource(R.drawable.ic_history_fail)
                        }
                    }

                    // Connector lines between rows: the first row hides its top line, the last row
                    // hides its bottom line, and a single row hides both. With three rows, row 0
                    // shows only the bottom line, row 1 shows both and row 2 only the top.
                    // INVISIBLE keeps the space the lines take.
                    if (items.count() == 1) {
                        viewLineTop.visibility = View.INVISIBLE
                        viewLineBottom.visibility = View.INVISIBLE
                    } else {
                        if (position == 0) {
                            viewLineTop.visibility = View.INVISIBLE
                            viewLineBottom.visibility = View.VISIBLE
                        } else if (position == count - 1) {
                            viewLineTop.visibility = View.VISIBLE
                            viewLineBottom.visibility = View.INVISIBLE
                        } else {
                            viewLineTop.visibility = View.VISIBLE
                            viewLineBottom.visibility = View.VISIBLE
                        }
                    }
                }
            }

            return rowView
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener {
            finish()
        }

        // Picking an account writes its name into the label, masked as an email for PLAYNC logins,
        // stores its id, then reloads. loadHistory replaces the label with getAccountName whenever
        // findAccount finds that id.
        findViewById<FrameLayout>(R.id.view_account_select).setOnClickListener {
            val alDialog = AccountListDialog(this)
            alDialog.setOnItemSelectedListener {
                if (it.providerType == ProviderType.PLAYNC.value)
                    findViewById<TextView>(R.id.txt_account_current).text = AccountUtils.maskEmail(it.loginName, ProviderType.PLAYNC.value)
                else
                    findViewById<TextView>(R.id.txt_account_current).text = it.loginName

                PreferenceStore.putString(PreferenceKeys.historyLastClickUserIdKey, it.userId)

                // update history with account id
                loadHistory(it.userId)

                alDialog.dismiss()
            }
            alDialog.show()
        }

        // begin load data
        val userId = intent.getStringExtra(IntentKeys.userIdKey)

        loadHistory(userId)
    }

    /**
     * Rebuilds the list for userId. The label changes only if the account is found, but the
     * history query runs either way.
     */
    private fun loadHistory(userId: String) {
        val account = DatabaseHelper.findAccount(userId)

        if (account != null) {
            findViewById<TextView>(R.id.txt_account_current).text = AccountUtils.getAccountName(account)
        }

        // 이력을 여기에 붙인다.
        val allQuery = DatabaseHelper.findAllByUserAndDate(UserRecord::class.java, userId,
                System.currentTimeMillis() - historyRetentionMillis)
        // Newest first. The !! throws if the helper returns null.
        // UserRecord's time field is "timestamp"; it has no "date".
        val queryResult = allQuery!!.sort("timestamp", Sort.DESCENDING)
        // Keeps the newest ten: 25 matches give subList(0, 10), 4 matches give subList(0, 4).
        val list = if (queryResult.size > maxQueryCount)
            queryResult.subList(0, maxQueryCount)
        else
            queryResult.subList(0, queryResult.size)
        // A new adapter is made on each load, so switching accounts replaces the list contents
        // entirely.
        if (list.isNotEmpty()) {
            val adapter = HistoryAdapter(this, list)

            findViewById<ListView>(R.id.list_history).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txt_history_none).visibility = View.GONE

            findViewById<ListView>(R.id.list_history).adapter = adapter
        } else {
            findViewById<ListView>(R.id.list_history).visibility = View.GONE
            findViewById<TextView>(R.id.txt_history_none).visibility = View.VISIBLE
        }
    }
}
