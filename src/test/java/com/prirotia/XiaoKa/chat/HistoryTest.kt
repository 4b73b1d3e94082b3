/*
 * Tests the history page. ask() creates one session per question by streaming each question
 * straight to the backend; the test then pages, searches and opens sessions through the UI. The
 * backend's sessionsHold semaphore holds each session-list answer. answerOnceDrawn releases one
 * permit only after the page shows 加载中…, so every list load must be matched by one call. Setting
 * sessionsHold to null lets later loads through without waiting.
 */
package com.prirotia.XiaoKa.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prirotia.XiaoKa.BackendRule
import com.prirotia.XiaoKa.MainActivity
import com.prirotia.XiaoKa.api.Api
import com.prirotia.XiaoKa.api.ChatPrompt
import com.prirotia.XiaoKa.api.ChatStreamRepository
import java.util.concurrent.Semaphore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {
    @get:Rule(order = 0) val server = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /** 每个问题一个会话，像 app 一样流式问完 */
    private fun ask(vararg questions: String) = runBlocking {
        questions.map { q ->
            async(Dispatchers.IO) { ChatStreamRepository(Api.BASE_URL).stream(ChatPrompt("s-$q", q, ""), 0).collect() }
        }.awaitAll()
    }

    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun waitUntil(cond: () -> Boolean) = rule.waitUntil(10_000, cond)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun list() = rule.onNode(hasScrollAction())
    private fun openHistory() {
        waitUntil { count("历史") == 1 }
        click("历史")
        // Waits for a row containing 第, which every seeded question except the weather ones has.
        waitUntil { count("第", substring = true) > 0 }
    }
    private fun searchFor(text: String) {
        rule.onNode(hasSetTextAction()).apply { performClick(); performTextReplacement(text) }
        click("搜索")
    }
    /** 会话列表的回答等页面画出“加载中…”后才放行，像真实网络一样 */
    private fun answerOnceDrawn(hold: Semaphore) {
        waitUntil { count("加载中…") == 1 }
        hold.release()
    }
    /**
     * Polls because the list can still show the old rows; assert throws until the first child
     * contains the title.
     */
    private fun topRowIs(title: String) = waitUntil { runCatching { list().onChildAt(0).assert(hasText(title, substring = true)) }.isSuccess }
    /**
     * True once no row with 个问题 remains and 天气1怎样 shows exactly once.
     */
    private fun showsOnlyWeather() = count("个问题", substring = true) == 0 && count("天气1怎样") == 1

    @Test fun historyPagesSearchesWithTagsAndOpensASession() {
        server.signIn()
        // 一页 20 条：先问的 5 个排在第二页；每组最后问的最新
        ask("天气1怎样", "天气2怎样", "第21个问题", "第22个问题")
        ask("天气3怎样")
        ask(*Array(19) { "第${it + 1}个问题" })
        // 第20个问题 is asked alone and last, so it is the newest and heads the first page.
        ask("第20个问题")
        // Semaphore(0) starts with no permits, so the first list request waits for a release.
        val hold = Semaphore(0).also { server.backend.sessionsHold = it }
        ActivityScenario.launch(MainActivity::class.java)
        waitUntil { count("历史") == 1 }
        click("历史")
        answerOnceDrawn(hold)
        topRowIs("第20个问题")
        // 滑到底才加载第二页
        assertFalse(hold.hasQueuedThreads())
        // Index 20 is past the 20 rows of the first page, at the end of the list.
        list().performScrollToIndex(20)
        answerOnceDrawn(hold)
        // 没有更多了 marks the end once the second page has loaded.
        waitUntil { runCatching { list().performScrollToNode(hasText("没有更多了")) }.isSuccess }
        list().performScrollToNode(hasText("天气3怎样"))

        searchFor("天气")
        answerOnceDrawn(hold)
        topRowIs("天气3怎样")
        waitUntil(::showsOnlyWeather)
        // An empty search reloads the full list.
        searchFor("")
        answerOnceDrawn(hold)
        topRowIs("第20个问题")
        server.backend.sessionsHold = null

        // 重新进入：标签还在（空搜索不记），点标签再搜一次
        rule.onNodeWithContentDescription("返回").performClick()
        openHistory()
        rule.onNode(hasSetTextAction()).performClick()
        waitUntil { count("天气") == 1 }
        // 点标签文字的左侧，远离它的删除键
        rule.onNodeWithText("天气", useUnmergedTree = true).performTouchInput { click(centerLeft + Offset(2f, 0f)) }
        waitUntil(::showsOnlyWeather)

        click("天气2怎样")
        // The opened session shows the stored answer to its question.
        waitUntil { count("倒过来是「样怎2气天」", substring = true) == 1 }
        rule.onNodeWithText("天气2怎样").assertExists()

        // 回到历史页，删掉标签
        Espresso.pressBack()
        rule.onNode(hasSetTextAction()).performClick()
        waitUntil { count("天气") == 1 }
        click("×")
        // After × removes the tag, the page must show 暂无历史记录.
        waitUntil { count("暂无历史记录") == 1 }
    }
}
