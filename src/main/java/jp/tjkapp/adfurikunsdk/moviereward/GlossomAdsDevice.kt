package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.webkit.WebSettings

object GlossomAdsDevice {
    /** The browser user agent of the device, or the system's HTTP agent where no WebView answers. */
    fun getUserAgent(context: Context?): String? {
        return try {
            context?.let { WebSettings.getDefaultUserAgent(it) }
        } catch (e: Exception) {
            null
        } ?: System.getProperty("http.agent")
    }
}
