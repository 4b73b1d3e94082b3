/*
 * Exercises the chat screen through MainActivity. start() signs in through BackendRule so the app
 * opens on chat. Tests then type questions and tap controls by text or test tag. They check both
 * the nodes and the ChatViewModel the activity holds. Answers come from the test backend and are
 * derived from the question: "你好 世界" gives an answer containing "倒过来是「界世」" and one suggestion per
 * word, such as "「世界」是什么意思？". Some tests feed results to started activities through the activity
 * shadow, or read what the backend stored for a record.
 */
package com.prirotia.XiaoKa.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirotia.XiaoKa.BackendRule
import com.prirotia.XiaoKa.MainActivity
import com.prirotia.XiaoKa.api.Api
import com.prirotia.XiaoKa.api.ChatPrompt
import com.prirotia.XiaoKa.api.ChatStreamRepository
import com.prirotia.XiaoKa.unity.UnityActivity
import java.io.ByteArrayInputStream
import java.net.URL
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    /**
     * ViewModelProvider over the activity returns the instance already held in its store, so this
     * is the same view model the screen uses.
     */
    private val vm get() = ViewModelProvider(activity)[ChatViewModel::class.java]

    /** Signs in and starts the app, which goes on to the chat. */
    private fun start() {
        server.signIn()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The chat screen counts as reached once any editable field exists.
        ui.waitUntil(10_000) { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Passes once at least count nodes contain the text; count 2 is used when a refreshed answer
     * repeats one already shown.
     */
    private fun waitFor(text: String, count: Int = 1) = ui.waitUntil(10_000) {
        ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size >= count
    }

    private fun ask(q: String) {
        ui.onNode(hasSetTextAction()).performTextInput(q)
        // Sends with the keyboard action rather than with a button.
        ui.onNode(hasSetTextAction()).performImeAction()
    }

    /** Stores a finished question and answer in session sid, as the backend keeps them. */
    private fun store(sid: String, q: String) = runBlocking {
        // collect() inside runBlocking drains the stream, so the backend holds the finished record
        // before store returns.
        ChatStreamRepository(Api.BASE_URL).stream(ChatPrompt(sid, q, ""), 1).collect()
    }

    @Test fun sendShowsQuestionThenStreamedAnswerAndAssociatesSend() {
        start()
        ask("你好 世界")
        ui.onNodeWithText("你好 世界").assertExists()
        // The stop icon shows while the answer is streaming.
        ui.onNodeWithTag("ic_stop_24").assertExists()
        waitFor("倒过来是「界世」")
        waitFor("赞")
        // Tapping a suggestion sends it as a new question, whose own suggestion wraps it again;
        // the tapped text stays on screen as a user message.
        ui.onNodeWithText("「世界」是什么意思？").performClick()
        waitFor("「「世界」是什么意思」是什么意思？")
        ui.onNodeWithText("「世界」是什么意思？").assertExists()
    }

    @Test fun stopCancelsTheStream() {
        start()
        ask("停一下")
        // Stop is tapped right after sending, while the answer is still streaming.
        ui.onNodeWithTag("ic_stop_24").performClick()
        waitFor("回答已取消")
        ui.onNodeWithTag("ic_stop_24").assertDoesNotExist()
    }

    @Test fun likeDislikeRefreshAndReadAloud() {
        start()
        ask("你好")
        waitFor("赞")
        // allId links the shown answer to its backend record, which the satisfaction checks below
        // read.
        val allId = vm.messages.value.last().allId!!
        // Liking and then disliking swaps the selection, so only one of 赞 and 踩 is selected; the
        // backend's chatSatisfaction follows as true, then false.
        ui.onNodeWithText("赞").performClick().assertIsSelected()
        ui.waitUntil(5_000) { server.backend.record(allId)!!.chatSatisfaction == true }
        ui.onNodeWithText("踩").performClick().assertIsSelected()
        ui.onNodeWithText("赞").assertIsNotSelected()
        ui.waitUntil(5_000) { server.backend.record(allId)!!.chatSatisfaction == false }

        // Read aloud toggles: the first tap shows 朗读中 selected, and a second tap returns to an
        // unselected 朗读.
        ui.onNodeWithText("朗读").performClick()
        ui.onNodeWithText("朗读中").assertIsSelected().performClick()
        ui.onNodeWithText("朗读").assertIsNotSelected()

        // Refresh resends the same question, so the answer shows twice and the user messages hold
        // 你好 twice.
        ui.onNodeWithText("刷新").performClick()
        waitFor("倒过来是「好你」", 2)
        assertEquals(listOf("你好", "你好"), vm.messages.value.filter { it.role == Role.USER }.map { it.text })
    }

    @Test fun voiceModeHoldSlideToCancelAndBack() {
        // Grants the microphone permission before the start, so holding the button can record.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        // ic_input_action1 switches to voice input, which removes the text field.
        ui.onNodeWithTag("ic_input_action1").performClick()
        ui.onNode(hasSetTextAction()).assertDoesNotExist()
        // One gesture across three labels: pressing changes the button to 松开 发送, moving up 300 px
        // changes it to the cancel prompt, and lifting there cancels, so the message list stays
        // empty.
        ui.onNodeWithText("按住 说话").performTouchInput { down(center) }
        ui.onNodeWithText("松开 发送").performTouchInput { moveBy(Offset(0f, -300f)) }
        ui.onNodeWithText("松开手指，取消发送").performTouchInput { up() }
        ui.onNodeWithText("按住 说话").assertExists()
        assertEquals(emptyList<Message>(), vm.messages.value)
        // ic_input_action3 switches back to text input.
        ui.onNodeWithTag("ic_input_action3").performClick()
        ui.onNodeWithText("请输入…").assertExists()
    }

    @Test fun unityEntryPassesTokensAndOpensTheReturnedSessionPageByPage() {
        start()
        // Two records are stored in session u1 before the app is asked to open it.
        store("u1", "第一问")
        store("u1", "第二问")
        ui.onNodeWithText("小卡AI").performClick()
        // Tapping 小卡AI starts UnityActivity for a result; the shadow hands back that intent.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(UnityActivity::class.java.name, intent.component!!.className)
        val token = Api.token!!
        // The extras carry the access token, the refresh token as BackendRule.signIn saves it
        // ("refresh-" plus the token) under the key reflashToken, and the current session id.
        assertEquals(listOf(token, "refresh-$token", vm.ensureSessionId()),
            listOf("token", "reflashToken", "session_id").map { intent.getStringExtra(it) })
        // Returning session_id u1 makes the chat open that session, newest record first.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("session_id", "u1"))
        waitFor("倒过来是「问二第」")
        // one record a page: the older one loads once the list is at its top
        waitFor("倒过来是「问一第」")
        assertEquals(listOf("第一问", "第二问"), vm.messages.value.filter { it.role == Role.USER }.map { it.text })
    }

    @Test fun pickedImagesAreUploadedInTheirOrderAndSentWithTheQuestion() {
        start()
        // Registers two images of 700 and 333 zero bytes with the content resolver, so the uploads
        // can be told apart by size.
        val sizes = listOf(700, 333)
        val uris = listOf("big", "small").map { Uri.parse("content://picker/$it.png") }
        uris.zip(sizes).forEach { (uri, size) -> shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(size))) }
        ui.onNodeWithTag("ic_input_action2").performClick()
        ui.onNodeWithText("相册").performClick()
        // 相册 starts an ACTION_GET_CONTENT pick; its result returns both uris as clip data, big
        // first.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val picked = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // Waits until both picked images show, each described as 图片.
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("图片")).fetchSemanticsNodes().size == 2 }

        ask("这 两张 图")
        waitFor("赞")
        // After one question the list holds exactly the user message and the answer.
        val (user, bot) = vm.messages.value
        // Downloading each attachment URL gives back the picked sizes in pick order, so the
        // uploads kept that order.
        assertEquals(sizes, user.attachments.map { URL(it).readBytes().size })
        // The backend record stores the same URLs joined by commas.
        assertEquals(user.attachments.joinToString(","), server.backend.record(bot.allId!!)!!.questionImgUrl)
    }

    @Test fun longPressSelectsAndSharesTheSelection() {
        start()
        ask("选我")
        waitFor("赞")
        // A long press enters selection with that message selected; 取消 leaves it and brings the
        // text field back.
        ui.onNodeWithText("选我").performTouchInput { longClick() }
        ui.onNodeWithText("已选 1 条").assertExists()
        ui.onNodeWithText("取消").performClick()
        ui.onNode(hasSetTextAction()).assertExists()

        ui.onNodeWithText("选我").performTouchInput { longClick() }
        // In selection mode, tapping the answer adds it to the selection, making two.
        ui.onNodeWithText("倒过来是「我选」", substring = true).performClick()
        ui.onNodeWithText("已选 2 条").assertExists()
        ui.onNodeWithText("分享").performClick()
        waitFor("分享长图")
    }
}
