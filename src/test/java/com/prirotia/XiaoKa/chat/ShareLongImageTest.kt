/*
 * Runs the long-image share flow: sign in, ask one question, select the question and its answer,
 * open the share view, and check each exit. Saving is checked through MediaStore, which must hold
 * exactly one image. The chooser and the com.tencent.mm launch are read from the application
 * shadow's started intents. Their images are compared with the saved one by width or height.
 * Native graphics mode is on so the image is actually drawn.
 */
package com.prirotia.XiaoKa.chat

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore.Images.Media
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirotia.XiaoKa.BackendRule
import com.prirotia.XiaoKa.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareLongImageTest {
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun waitUntil(cond: () -> Boolean) = rule.waitUntil(10_000, cond)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Waits until an intent has been started, then takes it off the shadow's queue, so the next
     * call sees the intent after it.
     */
    private fun nextStarted(): Intent {
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }
    /**
     * Decodes bytes to a bitmap; null bytes or data that cannot be decoded fail the test at the
     * !!.
     */
    private fun image(bytes: ByteArray?) = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)!!
    private fun image(uri: Uri) = image(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

    // 微信不在机器上：以微信的包名和 SDK 校验的签名装一个包，让 SDK 走到启动微信
    private fun installWeChat() {
        // Reads the SDK's class file from the test classpath.
        val sdk = javaClass.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        // ISO-8859-1 maps each byte to one char, so a hex run stored in the class file can be
        // matched by the regex; the match is then used as the package signature.
        val cert = Regex("308202eb[0-9a-f]+").find(String(sdk, Charsets.ISO_8859_1))!!.value
        // Installs a package with that name and signature in the shadow package manager.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(cert)) })
    }

    @Test fun twoSelectedMessagesAreSavedAndSharedAsOneImage() {
        server.signIn()
        ActivityScenario.launch(MainActivity::class.java)
        waitUntil { count("历史") == 1 }
        // Sends the question with the keyboard action.
        rule.onNode(hasSetTextAction()).apply { performTextReplacement("你好 世界"); performImeAction() }
        // 回答成了消息（带赞）才能选
        waitUntil { count("赞") == 1 }
        rule.onNodeWithText("你好 世界").performTouchInput { longClick() }
        rule.onNodeWithText("倒过来是「界世」", substring = true).performClick()
        // The long press selects the question and the tap adds the answer.
        waitUntil { count("已选 2 条") == 1 }
        click("分享")
        waitUntil { count("保存图片") == 1 }
        // The share view shows both selected messages.
        rule.onNodeWithText("你好 世界").assertExists()
        rule.onNodeWithText("倒过来是「界世」", substring = true).assertExists()

        click("保存图片")
        waitUntil { count("已保存到相册") == 1 }
        // Exactly one image must be in the media store after saving; it is decoded so its size can
        // be compared below.
        val saved = app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            image(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, it.getLong(0)))
        }

        click("更多分享")
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND of a PNG whose stream has the same width as the saved
        // image.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        assertEquals(saved.width, image(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!).width)

        installWeChat()
        click("微信好友")
        val wx = nextStarted()
        // With the package installed, sharing starts its WXEntryActivity and passes the image
        // bytes in an extra; that image's height must match the saved one.
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", wx.component!!.className)
        assertEquals(saved.height, image(wx.getByteArrayExtra("_wximageobject_imageData")).height)
    }
}
