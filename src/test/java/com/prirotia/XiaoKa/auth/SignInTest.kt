/*
 * Drives the sign-in flows end to end against the test backend that BackendRule runs. Each test
 * launches MainActivity through ActivityScenario, types into editable fields picked by their
 * index, clicks by visible text, and waits for screens, toasts or a saved token. Before each check
 * it idles the main looper. Order 0 makes BackendRule the outer rule, so its setup runs before the
 * compose rule's and its teardown after. Sign-in counts as done once no text containing "验证码" is
 * shown and the "auth" preferences hold a token.
 */
package com.prirotia.XiaoKa.auth

import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirotia.XiaoKa.BackendRule
import com.prirotia.XiaoKa.MainActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Holds the running activity, so start() can close it as a restart would and close() can tear
     * it down after each test; it is null until the first start().
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    /** Starts MainActivity, closing the one before as a restart would. */
    private fun start() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * Runs pending main-looper work first so the compose tree reflects posted updates, then
     * reports whether any node has the text, or contains it when substring is true.
     */
    private fun shows(text: String, substring: Boolean = false): Boolean {
        shadowOf(getMainLooper()).idle()
        return rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }
    /**
     * field is the index among nodes with a set-text action, in tree order: 0 is the first field
     * on the current screen (the phone field, or the code field after sending) and 1 is the second
     * (the password field).
     */
    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Compares only the latest toast's text, idling the looper on each poll so that a posted toast
     * gets shown.
     */
    private fun waitToast(text: String) = rule.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }
    // 登录各页都带“验证码”字样，离开登录页后一处都不剩
    private fun waitSignedIn() {
        val prefs = app.getSharedPreferences("auth", Context.MODE_PRIVATE)
        // Waits both for every sign-in screen to be gone and for a token saved under "token" in
        // the "auth" preferences, the same place BackendRule.signIn writes.
        rule.waitUntil(10_000) { !shows("验证码", substring = true) && prefs.getString("token", null) != null }
    }

    @Test fun firstStartShowsSignInAndRefusesAnInvalidPhone() {
        start()
        waitFor("验证码登录")
        // An invalid number shows the error and disables 获取验证码; a valid one enables it.
        type(0, "12345678901")
        rule.onNodeWithText("请输入正确的手机号").assertExists()
        rule.onNodeWithText("获取验证码").assertIsNotEnabled()
        type(0, "13800138000")
        rule.onNodeWithText("获取验证码").assertIsEnabled()
    }

    @Test fun smsSignInRefusesAWrongCodeEndsOnChatAndIsKeptAcrossRestart() {
        start()
        waitFor("验证码登录")
        // Ticks the consent line first, so sending the code goes straight on; the password test
        // leaves it unticked and answers the dialog instead.
        click("我已阅读并同意《用户协议》和《隐私政策》")
        // Typed with a prefix and dashes; the confirmation shows the normalised 13800138000, the
        // same key smsCodes is read with below.
        type(0, "+86 138-0013-8000")
        click("获取验证码")
        waitFor("验证码已发送至 +86 13800138000")
        type(0, "000000")
        click("登录")
        waitToast("验证码错误")
        // Uses the code the backend issued for this number, so the second attempt succeeds.
        type(0, server.backend.smsCodes.getValue("13800138000"))
        click("登录")
        waitSignedIn()
        // 重启：保存的 token 直接进聊天，不再出现登录页
        start()
        // Polls twenty times about 100 ms apart rather than waiting for a condition, because the
        // check is an absence: the sign-in text must stay gone for about two seconds after the
        // restart.
        repeat(20) { Thread.sleep(100); rule.waitForIdle(); assertEquals(false, shows("验证码", substring = true)) }
    }

    @Test fun passwordSignInAsksForConsentThenEndsOnChat() {
        // Registers an account with a password and a bound phone, so the correct password leads
        // straight to chat.
        server.backend.addAccount("13900139000", "pwd123", phoneBound = true)
        start()
        waitFor("验证码登录")
        click("密码登录")
        type(0, "13900139000")
        type(1, "wrong")
        click("登录")
        // Consent was not ticked, so 登录 brings up the consent dialog; agreeing lets the wrong
        // password reach the backend, and the backend refuses it.
        click("同意并继续")
        waitToast("账号或密码错误")
        type(1, "pwd123")
        click("登录")
        waitSignedIn()
    }

    @Test fun anAccountWithoutPhoneBindsOneThenEndsOnChat() {
        // With phoneBound = false, a correct password leads to the bind screen instead of chat.
        server.backend.addAccount("13700137000", "pwd", phoneBound = false)
        start()
        waitFor("验证码登录")
        click("我已阅读并同意《用户协议》和《隐私政策》")
        click("密码登录")
        type(0, "13700137000")
        type(1, "pwd")
        click("登录")
        waitFor("绑定手机号")
        type(0, "13600136000")
        click("获取验证码")
        waitFor("验证码已发送至 +86 13600136000")
        type(0, server.backend.smsCodes.getValue("13600136000"))
        click("绑定")
        waitSignedIn()
    }

    @Test fun aRequiredUpdateShowsTheGateAndAFailedCheckGoesOn() {
        // Makes the update check demand an update; the splash then shows its address and the 立即更新
        // button.
        server.backend.requiredUpdateUrl = "https://dl.example/xiaoka.apk?v=2"
        start()
        waitFor("https://dl.example/xiaoka.apk?v=2")
        click("立即更新")
        // Takes the intent that the update button started off the application shadow, so its
        // action and data can be checked.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://dl.example/xiaoka.apk?v=2", intent.action to intent.dataString)
        // Points the API at an unreachable address so the update check fails; the restarted app
        // must still reach sign-in.
        System.setProperty("xiaoka.api", "http://127.0.0.1:1/")
        start()
        waitFor("验证码登录")
    }

    /**
     * Native graphics give real text layout, so the box of a single character can be found and
     * tapped.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePolicyLinkInTheConsentDialogOpensTheWebPage() {
        start()
        waitFor("验证码登录")
        type(0, "13800138000")
        click("获取验证码")
        // Declining closes the dialog; tapping 获取验证码 again while consent is still missing reopens
        // it.
        click("暂不同意")
        rule.waitUntil { !shows("服务协议") }
        click("获取验证码")
        val link = rule.onNodeWithText("请你务必", substring = true)
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the layout of the dialog text, which gives the
        // box of each character.
        link.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // Takes the first character inside 《用户协议》 (the index of the opening bracket plus one), so
        // the tap lands on the link span.
        val box = layout[0].getBoundingBox(layout[0].layoutInput.text.indexOf("《用户协议》") + 1)
        link.performTouchInput { click(box.center) }
        var web: WebView? = null
        // The policy page is a WebView in the activity's view tree, not a compose node, so the
        // decor view is searched until the WebView appears.
        rule.waitUntil(10_000) { scenario!!.onActivity { web = find(it.window.decorView) }; web != null }
        assertEquals("https://app.example/pages/set/privacyPolicy?type=2", shadowOf(web).lastLoadedUrl)
        rule.onNodeWithContentDescription("返回").performClick()
        // Back returns to the consent dialog, which is still open.
        waitFor("服务协议")
    }

    /**
     * Depth-first search: returns v if it is a WebView, otherwise the first WebView found among a
     * group's children in order, or null.
     */
    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
