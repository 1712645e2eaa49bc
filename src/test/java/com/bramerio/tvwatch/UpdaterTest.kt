/*
 * Runs the update flow against the Harness updates server, whose advertised version each test
 * sets. The app checks for a release on launch and the checkUpdates button checks again, and a
 * newer release is offered in a dialog with Later and Update now. Before each test, the release is
 * 1.1.0 and Updater.resetLater clears any earlier Later; after each test, the open dialog is
 * dismissed.
 */
package com.bramerio.tvwatch

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdaterTest : Harness() {

    @Before
    fun release() {
        updates.version = "1.1.0"
        Updater.resetLater()
    }

    @After
    fun closeDialog() {
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    @Test
    fun aNewerReleaseIsOfferedAndLaterHoldsItBackUntilForced() {
        val picker = launchApp()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The second dialog text gives the new version, the installed version and the size in MB.
        assertTrue(dialogTexts()[1].matches(Regex("Version 1\\.1\\.0  ·  you have 1\\.0\\.0  ·  0\\.\\d MB")))
        assertTrue("Faster guide loading and a new search box." in dialogTexts())
        find(latestDialog().window!!.decorView, "Later").performClick()
        assertFalse(latestDialog().isShowing)

        // After Later, a second launch shows no new dialog, so the shown count stays at one.
        launchApp()
        idle(1000)
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // The button ignores Later and offers the release again.
        picker.findViewById<View>(R.id.checkUpdates).performClick()
        waitUntil { latestDialog().isShowing }
    }

    @Test
    fun updateNowDownloadsTheApkAndOpensTheInstaller() {
        val pm = shadowOf(app.packageManager)
        // Installs are allowed and an installer is registered for the downloaded file's content
        // URI, so the install intent resolves.
        pm.setCanRequestPackageInstalls(true)
        val apk = Uri.parse("content://com.bramerio.tvwatch.files/downloads/1.1.0.apk")
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_INSTALL_PACKAGE, apk), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.packageinstaller"; name = "InstallStart" }
        })
        val picker = launchApp()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = latestDialog().window!!.decorView
        find(dialog, "Update now").performClick()
        waitUntil { shadowOf(picker).peekNextStartedActivity() != null }
        // By the time the installer starts, the progress bar is full and the status text gives the
        // downloaded size.
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.updProgress).progress)
        assertTrue(texts(dialog).any { it.startsWith("Downloaded 0.") && it.endsWith("MB · opening installer…") })
        val install = shadowOf(picker).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals(apk, install.data)
    }

    @Test
    fun aReleaseThatIsNotNewerShowsNothing() {
        // The advertised release equals the installed version, so a manual check shows a toast and
        // no dialog.
        updates.version = "1.0.0"
        val picker = launchApp()
        picker.findViewById<View>(R.id.checkUpdates).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
