/*
 * Shows the Mintegral splash ad of the worker handed over in sAdWorker inside a plain FrameLayout,
 * relaying show success, failure and dismissal to that worker. It finishes at once when no worker
 * or splash handler is waiting.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

/** Full-screen activity in which the Mintegral worker shows its splash ad. */
class AdfurikunAppOpenAdActivity : Activity() {

    companion object {
        internal var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = FrameLayout(this)
        setContentView(layout)

        val worker = sAdWorker
        val splashHandler = worker?.mbSplashHandler
        if (worker == null || splashHandler == null) {
            finish()
            return
        }
        splashHandler.setSplashShowListener(object : MBSplashShowListener {
            override fun onShowSuccessed(ids: MBridgeIds?) {
                worker.notifyPlaySuccess()
            }

            override fun onShowFailed(ids: MBridgeIds?, message: String?, code: Int) {
                worker.notifyPlayFail(code, message)
                close(worker)
            }

            override fun onDismiss(ids: MBridgeIds?) {
                close(worker)
            }
        })
        splashHandler.show(layout)
    }

    /**
     * Clears the handoff field first, so a later launch cannot pick up the finished worker, then
     * reports the close to it.
     */
    private fun close(worker: AppOpenAdWorker_Mintegral) {
        sAdWorker = null
        worker.onAdClose()
        finish()
    }
}
