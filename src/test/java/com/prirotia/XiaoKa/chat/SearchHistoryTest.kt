/*
 * Checks HistoryViewModel's search tags against SearchHistoryStore: searches are kept newest first
 * without repeats, blank ones are skipped, and deleting one or clearing all is written through, as
 * a fresh store over the same context reads back.
 */
package com.prirotia.XiaoKa.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SearchHistoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun tagsAreNewestFirstWithoutRepeatsAndDeletingAndClearingSurviveANewStore() {
        val vm = HistoryViewModel()
        vm.initStore(SearchHistoryStore(context))
        // Repeating 天气 moves it to the front instead of adding it twice; " " and "" add nothing.
        listOf("天气", "股票", "天气", " ", "").forEach { vm.search(it) }
        assertEquals(listOf("天气", "股票"), vm.history.value)
        vm.deleteHistory("天气")
        assertEquals(listOf("股票"), SearchHistoryStore(context).load())
        vm.search("新闻")
        assertEquals(listOf("新闻", "股票"), SearchHistoryStore(context).load())
        vm.clearHistory()
        assertEquals(emptyList<String>(), vm.history.value)
        assertEquals(emptyList<String>(), SearchHistoryStore(context).load())
    }
}
