/*
 * Tests ChatViewModel directly, without its screen: a bare ComponentActivity owns the view model,
 * BackendRule signs in before each test, and tests call its methods and read its state flows.
 * waitUntil idles the main looper and polls every 20 ms for 500 rounds, about ten seconds, then
 * fails. waitIdle uses it to wait until viewModelScope's job has no children left.
 */
package com.prirotia.XiaoKa.chat

import android.media.AudioTrack
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirotia.XiaoKa.BackendRule
import java.io.File
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {
    @get:Rule val server = BackendRule()
    /**
     * Built when the test instance is created, before the rules run; the view model itself is only
     * obtained in setUp, after sign-in.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private lateinit var vm: ChatViewModel

    @Before fun setUp() {
        server.signIn()
        vm = ViewModelProvider(activity)[ChatViewModel::class.java]
    }

    private fun waitUntil(cond: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Waits until all the view model's work (streams, loads, reports) has finished. */
    private fun waitIdle() = waitUntil { vm.viewModelScope.coroutineContext.job.children.none() }

    private fun sendAndWait(q: String) {
        vm.send(q)
        waitIdle()
    }

    private fun texts() = vm.messages.value.map { it.text }

    @Test fun sendStreamsTheAnswerIntoAMessage() {
        // A blank question is ignored and adds no message.
        vm.send("   ")
        assertTrue(vm.messages.value.isEmpty())
        sendAndWait("你好 世界")
        val (user, bot) = vm.messages.value
        assertEquals(Role.USER to "你好 世界", user.role to user.text)
        assertEquals(server.backend.record(bot.allId!!)!!.answer, bot.text)
        assertTrue(bot.text, "倒过来是「界世」" in bot.text)
        // The suggestions, one per word of the question, stay in streamState after the stream
        // ends.
        assertEquals(listOf("「你好」是什么意思？", "「世界」是什么意思？"), vm.streamState.value!!.associates)
    }

    @Test fun stopMidStreamThenRefreshResendsTheNearestQuestion() {
        sendAndWait("第一问")
        vm.send("第二问")
        // Waits for some answer text first, so the stop happens mid-stream.
        waitUntil { vm.streamState.value?.content.orEmpty().isNotEmpty() }
        vm.stopCurrentStreamByUser()
        // drop(2) skips the first pair; the stopped answer becomes a message reading 回答已取消.
        assertEquals(listOf("第二问", "回答已取消"), texts().drop(2))
        assertFalse(vm.isStreaming.value)
        // Refreshing from the cancelled answer resends the nearest question above it, 第二问,
        // appending a third pair at indices 4 and 5.
        vm.resendByAssistantMessageId(vm.messages.value.last().id)
        waitIdle()
        assertEquals("第二问", texts()[4])
        assertTrue("**第二问**" in texts()[5])
    }

    @Test fun satisfactionReachesTheBackend() {
        sendAndWait("好不好")
        val bot = vm.messages.value.last()
        // Read fresh from the backend record on every poll.
        val stored = { server.backend.record(bot.allId!!)!!.chatSatisfaction }
        vm.toggleSatisfaction(bot.id, true)
        waitUntil { stored() == true }
        // A second like on an already liked answer clears the rating to null; a dislike then
        // stores false.
        vm.toggleSatisfaction(bot.id, true)
        waitUntil { stored() == null }
        vm.toggleSatisfaction(bot.id, false)
        waitUntil { stored() == false }
    }

    @Test fun aNewConversationStopsTheAnswerStillStreaming() {
        sendAndWait("第一问")
        vm.send("第二问")
        waitUntil { vm.streamState.value?.content.orEmpty().isNotEmpty() }
        // Starts a new conversation while the second answer streams; afterwards only the new pair
        // remains, so the stopped stream added nothing.
        vm.newConversation()
        sendAndWait("新问")
        assertEquals("新问", texts()[0])
        assertEquals(2, texts().size)
    }

    @Test fun historyOpensTheNewestRecordAndPagesBack() {
        listOf("问一", "问二", "问三").forEach { sendAndWait(it) }
        // The id the three questions were sent under, kept to reopen it after newConversation.
        val sid = vm.ensureSessionId()
        vm.newConversation()
        vm.openHistorySession(sid)
        waitIdle()
        // Opening history shows only the newest record at first.
        assertEquals("问三", texts()[0])
        // Each page is one record, so two more loads reach the oldest record, and hasMoreHistory
        // then turns false.
        repeat(2) {
            assertTrue(vm.hasMoreHistory.value)
            vm.loadMoreHistory()
            waitIdle()
        }
        assertFalse(vm.hasMoreHistory.value)
        assertEquals(listOf("问一", "问二", "问三"), vm.messages.value.filter { it.role == Role.USER }.map { it.text })
        // After the older pages are put in front, message ids run 1 to 6 in list order.
        assertEquals((1L..6L).toList(), vm.messages.value.map { it.id })
    }

    @Test fun ttsPlaysTheStreamedSpeechAndASecondTapStops() {
        var written = 0
        var track: AudioTrack? = null
        // Counts the bytes written to any AudioTrack and keeps the last track, to see playback
        // start and stop.
        ShadowAudioTrack.addAudioDataListener { t, data, _ -> track = t; written += data.size }
        val text = "今天天气很好，我们一起去公园散步吧。" // espeak-ng speaks it in about 280 KB
        // The third argument is the source key, which playingSourceKey reports while this text
        // plays.
        vm.ttsPlayStream(activity, text, 7L)
        assertEquals(7L, vm.playingSourceKey.value)
        waitUntil { written > 0 }
        // A second call with the same key stops playback: the key clears at once and the track
        // reaches STATE_UNINITIALIZED.
        vm.ttsPlayStream(activity, text, 7L)
        assertEquals(null, vm.playingSourceKey.value)
        waitUntil { track!!.state == AudioTrack.STATE_UNINITIALIZED }
        assertTrue("$written bytes played after stop", written < 100_000)
        vm.ttsPlayStream(activity, "好", 8L)
        waitUntil { vm.playingSourceKey.value == null }
        val before = written
        // Without a key, playback still writes audio.
        vm.ttsPlayStream(activity, "好")
        waitUntil { written > before }
    }

    @Test fun recordingIsRecognisedAndSentUnlessCancelled() {
        vm.startVoiceRecord(activity)
        // Dragging up by 150 marks the recording for cancel, so finishing deletes the file and
        // sends nothing.
        vm.updateVoiceDrag(-150f)
        val cancelled = vm.voiceState.value as VoiceState.Recording
        File(cancelled.filePath).writeBytes(ByteArray(100))
        vm.finishVoiceRecord()
        assertEquals(VoiceState.Idle, vm.voiceState.value)
        assertFalse(File(cancelled.filePath).exists())

        vm.startVoiceRecord(activity)
        val rec = vm.voiceState.value as VoiceState.Recording
        // The recognised text reports the file's size, so 2048 bytes gives 一段2048字节的语音 as the
        // first message.
        File(rec.filePath).writeBytes(ByteArray(2048))
        vm.finishVoiceRecord()
        waitIdle()
        assertEquals("一段2048字节的语音", texts()[0])
        assertEquals(VoiceState.Idle, vm.voiceState.value)
    }
}
