package com.prirotia.XiaoKa.chat

import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirotia.XiaoKa.BackendRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatViewModelTest {
    @get:Rule val server = BackendRule()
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

    private fun sendAndWait(q: String) {
        vm.send(q)
        waitUntil { !vm.isStreaming.value }
    }

    @Test fun sendStreamsTheAnswerIntoAMessage() {
        vm.send("   ")
        assertTrue(vm.messages.value.isEmpty())
        sendAndWait("你好 世界")
        val (user, bot) = vm.messages.value
        assertEquals(Role.USER to "你好 世界", user.role to user.text)
        assertEquals(server.backend.record(bot.allId!!)!!.answer, bot.text)
        assertTrue(bot.text, "倒过来是「界世」" in bot.text)
        assertEquals(listOf("「你好」是什么意思？", "「世界」是什么意思？"), vm.streamState.value!!.associates)
    }
}
