/*
 * Shows a notice dialog when a local broadcast with the push action arrives while the activity is
 * in the foreground. The receiver is registered in onResume and unregistered in onPause, so only a
 * resumed activity reacts. Confirming the dialog restarts HomeActivity in a fresh task.
 */
package com.sybenex.authenticator.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.ui.dialog.MessageDialog

/**
 * 푸시 공지를 수신해야 하는 액티티비는 이 클래스를 상속해야한다.
 */
open class PushNoticeActivity : BaseActivity()
{
  override fun onPause()
  {
    super.onPause()
    LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver) // 액티비티가 백그라운드로 내려간 뒤에는 더이상 수신하지 않음
  }

  override fun onResume()
  {
    super.onResume()
    // Senders must use LocalBroadcastManager with the same action string from getReceiverAction,
    // or this receiver never fires.
    LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, IntentFilter(getReceiverAction()))
  }

  private val pushReceiver = object : BroadcastReceiver()
  {
    override fun onReceive(context: Context?, intent: Intent?)
    {
      intent?.let {
        // The notice text is the app name extra taken from the broadcast intent.
        MessageDialog.DialogFactory
            .createNoticeWithMessage(this@PushNoticeActivity, it.getStringExtra(IntentKeys.appNameKey))
            .apply {
              setPositiveClickListener(View.OnClickListener {
                // With both flags set, HomeActivity becomes the only activity in its task, so
                // pressing back cannot return to this screen.
                val intent = Intent(this@PushNoticeActivity, HomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) // 자식 액티비티 모두 제거
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
              })
            }.show()
      }
    }
  }

  companion object
  {
    private val receiverAction = "receiver_push"

    fun getReceiverAction(): String
    {
      return receiverAction;
    }
  }
}
