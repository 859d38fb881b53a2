/*
 * Hosts one step of account registration. onCreate sets a shared layout with a top bar, then
 * inflates the subclass's layout into it unless the subclass returns -1. inflateSubView wires the
 * close button, sets the title from the intent, then passes the new view to onCreateSubView. The
 * companion helpers start the next step with data wrapped in a nested Bundle and finish the
 * caller, and getRegistrationData reads that data back through the same two keys.
 */
package com.sybenex.authenticator.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.Extra
import java.io.Serializable

/**
 * 계정 등록을 진행하는 액티비티에서 상속해야 하는 클래스.
 * 이 액티비티에서만 탑바를 보여준다
 */
abstract class BaseRegistrationActivity : PushNoticeActivity()
{
  abstract fun getLayoutResId(): Int

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_base_registration)

    // A value of -1 skips inflation here, so the subclass can call inflateSubView itself later.
    if (getLayoutResId() != -1)
    {
      inflateSubView(getLayoutResId())
    }
  }

  internal abstract fun onCreateSubView(subView: View)
  fun inflateSubView(targetLayoutResId: Int)
  {
    val inflater = LayoutInflater.from(this)
    val view = inflater.inflate(targetLayoutResId, null)

    // A weight of 1 lets the sub view take all the space in the container that the top bar leaves
    // free.
    findViewById<LinearLayout>(R.id.container).addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

    /** 탑바세팅 시작 */
    findViewById<ImageButton>(R.id.btn_close).setOnClickListener {
      finish()
    }

    // If the title extra is missing or empty, the layout's own title text stays.
    val topBarTitle = intent.getStringExtra(topBarTitleKey)
    topBarTitle?.apply {
      if (!TextUtils.isEmpty(this))
      {
        findViewById<TextView>(R.id.txt_top_bar_title).text = this
      }
    }
    /** 탑바세팅 종료 */

    onCreateSubView(view)
  }

  companion object
  {
    val topBarTitleKey = "INTENT_KEY_TOP_BAR_TITLE"
    val registrationDataKey = "INTENT_KEY_REGISTRATION_DATA"
    val bundleRegistrationDataKey = "BUNDLE_KEY_REGISTRATION_DATA"

    fun start(activity: Activity, clazz: Class<*>)
    {
      startWithData(activity, clazz, null)
    }

    // The data is stored in a Bundle under bundleRegistrationDataKey, and that Bundle is stored
    // under registrationDataKey, so a reader must unwrap both levels. The calling activity is
    // finished, so the new step replaces it in the back stack.
    fun startWithData(activity: Activity, clazz: Class<*>, serializable: Serializable?)
    {
      val bundle = Bundle()
      bundle.putSerializable(bundleRegistrationDataKey, serializable)

      val intent = Intent(activity, clazz)
      intent.putExtra(registrationDataKey, bundle)
      activity.startActivity(intent)
      activity.finish()
    }
  }

  fun getRegistrationData(): Extra.RegistrationData
  {
    val bundle = intent.getBundleExtra(registrationDataKey)
    // Callers must have been started through startWithData with an Extra.RegistrationData, because
    // start() stores null under this key.
    return bundle.getSerializable(bundleRegistrationDataKey) as Extra.RegistrationData
  }
}
