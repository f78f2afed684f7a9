/*
 * Writes a debug line tagged "adfurikun", prefixed with the app id in brackets.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object AdfurikunDebugLogEventManager {
    fun addDebugLogEvent(appId: String?, message: String) {
        LogUtil.debug("adfurikun", "[$appId] $message")
    }
}
