package com.sybenex.authenticator

import android.app.Application
import com.sybenex.android.mop.NcConfiguration
import com.sybenex.android.mop.NcPlatformSdk

/**
 * The application: it sets the platform SDK going with the app's id, signing key and version, has
 * it identify users by user id, and points it at the configuration server, all read from the app's
 * settings (res/values/settings.xml).
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        NcPlatformSdk.initialize(this, getString(R.string.settings_app_id),
                getString(R.string.settings_app_signature), version)
        NcPlatformSdk.setEnvironment(mapOf("id_type" to getString(R.string.settings_id_type)))
        NcConfiguration.setConfigurationServerUrl(getString(R.string.settings_configuration_server_url))
    }

    companion object {
        @JvmField
        var instance: App? = null

        @JvmStatic
        fun getInstance(): App? = instance

        @JvmStatic
        fun get(): App? = instance
    }
}
