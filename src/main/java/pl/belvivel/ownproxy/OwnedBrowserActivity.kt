/*
 * Shows a placeholder screen while OwnedBrowser launches its tab, and ends its own task once the
 * user comes back to it. Creation is reported through OwnedBrowser.hostCreated. After a pause and
 * a later resume, a delayed check calls OwnedBrowser.hostReturned with the intent's tab extra.
 */
package pl.belvivel.ownproxy

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView

class OwnedBrowserActivity : Activity() {
    private var launched = false
    private var pausedAfterLaunch = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Acts only while the activity holds window focus and is not finishing, so a brief resume that
     * loses focus again does not count as a return.
     */
    private val returned = Runnable {
        if (hasWindowFocus() && !isFinishing) {
            OwnedBrowser.hostReturned(intent.getStringExtra("ownproxyTab"))
            finishAndRemoveTask()
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A recreated instance, which has saved state, counts as already paused after launch, so
        // its next resume can report the return.
        pausedAfterLaunch = state != null
        val settings = Settings(this)
        if (settings.dedicatedBrowser) {
            val keyguard = getSystemService(KeyguardManager::class.java)
            // With a secure lock showing, the activity quits rather than appearing over it.
            // Further down, only a non-secure keyguard is dismissed.
            if (keyguard.isKeyguardLocked && keyguard.isKeyguardSecure) {
                finishAndRemoveTask()
                return
            }
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            if (Build.VERSION.SDK_INT >= 26 && !keyguard.isKeyguardSecure) {
                keyguard.requestDismissKeyguard(this, null)
            } else if (!keyguard.isKeyguardSecure) {
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            }
        }
        setContentView(TextView(this).apply { text = "Przygotowywanie własnej karty Chrome…" })
        launched = OwnedBrowser.hostCreated(this)
        if (!launched) finishAndRemoveTask()
    }

    override fun onPause() {
        // Cancelling here means a resume shorter than 300 ms never triggers the return check.
        handler.removeCallbacks(returned)
        super.onPause()
        if (launched) pausedAfterLaunch = true
    }

    override fun onResume() {
        super.onResume()
        if (launched && pausedAfterLaunch) handler.postDelayed(returned, 300L)
    }

    override fun onDestroy() {
        handler.removeCallbacks(returned)
        super.onDestroy()
    }
}
