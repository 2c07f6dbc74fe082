/*
 * Checks under Robolectric when handOffToOwningApp passes a wrong_app failure on. If the owning
 * app is installed, the link goes to that app; otherwise it goes to a store page whose referrer
 * carries the token. It is never passed on for other errors, for a missing or blank owner, or for
 * the client's own app id. install registers fake https VIEW activities so that intents can
 * resolve.
 */
package com.welralor.link

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandoffTest {
    private val app = RuntimeEnvironment.getApplication()
    private val client = LinkClient("https://links.example", "app.one") { null }

    private fun wrongApp(owner: String?) = LinkException(409, "wrong_app", "Wrong app", owner)

    private fun install(pkg: String) {
        val activity = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        // The DEFAULT category is needed because the package manager only matches implicit
        // activity starts against filters that declare it.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") },
        )
    }

    /**
     * With activity checking on, starting an intent that no installed activity matches throws
     * instead of being recorded.
     */
    @Before
    fun checkActivities() = shadowOf(app).checkActivities(true)

    @Test
    fun opensOwningApp() {
        install("app.two")
        assertTrue(client.handOffToOwningApp(app, "tok", wrongApp("app.two")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://links.example/l/tok", intent.dataString)
        assertEquals("app.two", intent.`package`)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun fallsBackToStorePage() {
        // Nothing resolves yet, so false is expected; once store.app registers an https handler,
        // the store page, itself an https URL, can open.
        assertFalse(client.handOffToOwningApp(app, "tok", wrongApp("app.two")))
        install("store.app")
        assertTrue(client.handOffToOwningApp(app, "tok", wrongApp("app.two")))
        val page = shadowOf(app).nextStartedActivity.data!!
        assertEquals("app.two", page.getQueryParameter("id"))
        assertEquals("tok", linkTokenFromReferrer(page.getQueryParameter("referrer")))
    }

    @Test
    fun notHandedOff() {
        install("app.one")
        install("app.two")
        assertFalse(client.handOffToOwningApp(app, "tok", LinkException(410, "gone", "Gone", "app.two")))
        assertFalse(client.handOffToOwningApp(app, "tok", wrongApp(null)))
        assertFalse(client.handOffToOwningApp(app, "tok", wrongApp("")))
        // An owner equal to the client's own app id must not be handed off.
        assertFalse(client.handOffToOwningApp(app, "tok", wrongApp("app.one")))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
