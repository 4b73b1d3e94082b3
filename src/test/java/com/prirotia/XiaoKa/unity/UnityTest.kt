/*
 * Robolectric tests for the Unity host activity and its Java bridges, run against the stubbed
 * UnityPlayer, whose static sent list records every UnitySendMessage. Each test starts
 * UnityActivity with token, reflashToken and session_id extras. It then drives JavaBridge, the
 * com.sdk JavaBridge (imported as SdkBridge) and NotificationPlugin. Finally it checks the
 * messages sent, the activity result, the started intents and the posted notifications. Because
 * sent is static, clear empties it before each test so that assertions see only that test's calls.
 */
package com.prirotia.XiaoKa.unity

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sdk.NotificationPlugin
import com.unity3d.player.UnityPlayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.sdk.JavaBridge as SdkBridge

@RunWith(AndroidJUnit4::class)
class UnityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * bridges are wired before a test calls them.
     */
    private fun start() = Robolectric.buildActivity(
        UnityActivity::class.java,
        Intent(context, UnityActivity::class.java)
            .putExtra("token", "t1").putExtra("reflashToken", "r1").putExtra("session_id", "s1")
    ).setup()

    @Before fun clear() = UnityPlayer.sent.clear()

    @Test fun extrasReachTheBridgeAndTheSessionIdIsReturned() {
        val controller = start()
        val unity = controller.get()
        // The three intent extras must be readable through the static bridge getters once the
        // activity is up.
        assertEquals("t1", JavaBridge.GetUnityToken())
        assertEquals("r1", JavaBridge.GetUnityRefreshToken())
        assertEquals("s1", JavaBridge.GetUnitySessionId())

        JavaBridge.SetUnitySessionId("s2")
        // Setting the session id must also forward it to the scene as a
        // JavaBridge/SetUnitySessionId message.
        assertEquals(listOf("JavaBridge", "SetUnitySessionId", "s2"), UnityPlayer.sent.last().toList())
        JavaBridge.SetUnityToken("t2")
        // A pause and resume must not restore the t1 extra over the token set through the bridge.
        controller.pause().resume()
        assertEquals("t2", JavaBridge.GetUnityToken())
        // Back must finish with RESULT_OK and return the latest session id, s2, rather than the s1
        // the activity started with.
        unity.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(unity).resultCode)
        assertEquals("s2", shadowOf(unity).resultIntent.getStringExtra("session_id"))

        // The looper is idled after onDestroy so that any work posted to the main thread runs
        // before isFinishing is checked on the second activity.
        val again = start().get()
        JavaBridge.onDestroy()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(again.isFinishing)
    }

    @Test fun sdkBridgeCallsReachUnityAndTheActivity() {
        val unity = start().get()
        SdkBridge.test()
        SdkBridge.SetUnityToken("t2")
        SdkBridge.ExitUnity()
        // Each sent entry is reduced to method:message. test() and ExitUnity are expected to carry
        // 111, and SetUnityToken carries its argument.
        assertEquals(
            listOf("Success:111", "SetUnityToken:t2", "ExitUnity:111"),
            UnityPlayer.sent.map { "${it[1]}:${it[2]}" })
        SdkBridge.isNotifyEnabled()
        SdkBridge.openSetting()
        // openSetting must start the app-details settings screen for this package, with the data
        // set to "package:" plus the package name.
        val settings = shadowOf(unity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:" + context.packageName, settings.dataString)
        SdkBridge.JumpWXMiniProgram("gh_test")
    }

    @Test fun downloadProgressThenInstallNotification() {
        val unity = start().get()
        // The APK is written under the app's external files directory so that the install intent
        // can point at it through the app's file provider.
        val apk = File(unity.getExternalFilesDir(null), "update.apk").apply { writeText("apk") }
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))

        NotificationPlugin.ShowDownloadProgress(40f, apk.path)
        // single() also holds at 100 (on the later line), so the finished state replaces the
        // progress notification instead of adding a second one.
        val progress = manager.allNotifications.single()
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS))

        NotificationPlugin.ShowDownloadProgress(100f, apk.path)
        val done = manager.allNotifications.single()
        assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TITLE))
        // The content intent's saved intent is the install intent. Its data must be a content URI
        // from packageName.fileprovider that ends in the APK's name, not a file path.
        val install = shadowOf(done.contentIntent).savedIntent
        assertEquals("content", install.data!!.scheme)
        assertEquals(context.packageName + ".fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith("/update.apk"))
    }
}
