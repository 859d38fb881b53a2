/*
 * Counts down on a Handler bound to the creating thread's looper: start cancels any pending tick,
 * and the ticker reports the remaining time and then subtracts the interval, so start(3000, 1000)
 * reports 3000, 2000, 1000 and 0.
 */
package com.sybenex.authenticator.common.support

import android.os.Handler

class CountdownTimer {

	private val handler = Handler()
	private var callback: ((Long) -> Unit)? = null
	private var remaining: Long = 0
	private var interval: Long = 0

	// Reports the remaining time, then reschedules itself until it reaches zero
	private val ticker = object : Runnable {
		override fun run() {
			callback?.invoke(remaining)
			if (remaining > 0) {
				remaining -= interval
				handler.postDelayed(this, interval)
			} else {
				cancel()
			}
		}
	}

	val isFinished: Boolean
		get() = remaining <= 0

	fun start(remaining: Long, interval: Long, callback: (Long) -> Unit) {
		cancel()
		this.remaining = remaining
		this.interval = interval
		this.callback = callback
		handler.post(ticker)
	}

	fun cancel(): Unit = handler.removeCallbacks(ticker)
}
