package com.sybenex.authenticator.common.support

import android.app.Activity
import android.widget.Toast

import com.sybenex.authenticator.R

/**
 * 2회 뒤로가기를 클릭하면 종료 작업을 수행한다.
 */
class DoubleBackExit(private val activity: Activity) {

	private var onBackPressed: Long = 0
	private var showExitToast: Toast? = null

	fun onBackPressed() {
		// 처음 뒤로가기를 클릭한 경우
		if (System.currentTimeMillis() > onBackPressed + BACK_PRESS_DELAY) {
			onBackPressed = System.currentTimeMillis()
			showToast()
		} else {  // 2번째 백키를 클릭한 경우
			if (System.currentTimeMillis() <= onBackPressed + BACK_PRESS_DELAY) {
				activity.finish()
				// The first press created the toast, so it is set here.
				showExitToast!!.cancel()
			}
		}
	}

	// 첫번째 뒤로가기키를 눌렀을 때 화면에 토스트 메시지를 보여준다.
	fun showToast() {
		showExitToast = Toast.makeText(activity.applicationContext, R.string.toast_back_button_close, Toast.LENGTH_SHORT)
		showExitToast!!.show()
	}

	companion object {
		internal const val BACK_PRESS_DELAY = 2000
	}
}
