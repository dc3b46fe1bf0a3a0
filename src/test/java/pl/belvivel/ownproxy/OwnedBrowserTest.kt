/*
 * Drives OwnedBrowserActivity through Robolectric to check when it opens a Chrome Custom Tab, when
 * it refuses, and how a tab stops being recorded as open.
 */
package pl.belvivel.ownproxy

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnedBrowserTest {
    /**
     * Installs a package named com.android.chrome so the host's getPackageInfo lookup succeeds.
     */
    @Before
    fun installChrome() =
        shadowOf(app().packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })

    /**
     * Builds a host for a tab id and page without starting it; the default page has a path and a
     * query.
     */
    private fun host(tab: String, page: String = "https://owner.example/panel?x=1") =
        Robolectric.buildActivity(OwnedBrowserActivity::class.java,
            Intent(app(), OwnedBrowserActivity::class.java).setData(Uri.parse(page)).putExtra("ownproxyTab", tab))

    @Test
    fun opensThePageAsAChromeTabAndEndsWhenTheUserReturns() {
        val controller = host("tab-return").setup()
        val opened = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("com.android.chrome", opened.`package`)
        assertEquals("https://owner.example/panel?x=1", opened.dataString)
        // The extras carry the session key, even though its binder is null.
        assertTrue(opened.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        assertFalse(controller.get().isFinishing)
        // Re-created for a tab that is still open, the host does not open it again.
        host("tab-return").setup()
        assertNull(shadowOf(app()).nextStartedActivity)
        // Chrome covers the host, then the user comes back to it.
        controller.pause().resume().windowFocusChanged(true)
        // Idling the main looper for 300 ms runs whatever the host has posted before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(controller.get().isFinishing)
        host("tab-return").setup()
        // The return cleared the tab, so the same id opens again.
        assertEquals("com.android.chrome", shadowOf(app()).nextStartedActivity.`package`)
    }

    @Test
    fun hostEndsWithoutTabHttpsPageOrChrome() {
        // With no tab extra the host finishes at once.
        assertTrue(Robolectric.buildActivity(OwnedBrowserActivity::class.java,
            Intent().setData(Uri.parse("https://owner.example/"))).setup().get().isFinishing)
        assertTrue(host("tab-http", "http://owner.example/").setup().get().isFinishing)
        shadowOf(app().packageManager).deletePackage("com.android.chrome")
        assertTrue(host("tab-nochrome").setup().get().isFinishing)
        // None of the three refused hosts started an activity.
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun dedicatedHostShowsOverAnInsecureLockScreenOnly() {
        // dedicatedBrowser lets the host show over the lock screen, but only when the keyguard is
        // not secure.
        Settings(app()).prefs.edit().putBoolean("dedicatedBrowser", true).commit()
        val keyguard = shadowOf(app().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        keyguard.setKeyguardLocked(true)
        val shown = host("tab-insecure").setup().get()
        assertTrue(shadowOf(shown).showWhenLocked)
        assertFalse(shown.isFinishing)
        // Takes the intent the first host started, so the next assertNull sees only the secure
        // case.
        shadowOf(app()).nextStartedActivity
        keyguard.setIsKeyguardSecure(true)
        // A secure keyguard makes the dedicated host finish without starting Chrome.
        assertTrue(host("tab-secure").setup().get().isFinishing)
        assertNull(shadowOf(app()).nextStartedActivity)
    }
}
