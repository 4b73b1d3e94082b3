/*
 * Pages through the user's chat sessions from ChatHistoryRepository and keeps a list of past
 * search terms in SearchHistoryStore. loadMore asks for page pageNo + 1 and appends the mapped
 * items, and search resets paging and starts again with a new keyword. The init block loads the
 * first page as soon as the view model is created. initStore must be called before the search-term
 * methods have any effect, because each of them does nothing while store is null.
 */
package com.prirotia.XiaoKa.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirotia.XiaoKa.api.ChatHistoryRepository
import com.prirotia.XiaoKa.api.ChatSessionVO
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel : ViewModel() {

    data class HistoryItem(val id: String, val title: String, val subTitle: String, val timeText: String)

    private val repo = ChatHistoryRepository()
    private val pageSize = 20
    /**
     * This counts the pages already loaded, so 0 means the next request asks for page 1.
     */
    private var pageNo = 0
    private var keyword = ""
    /**
     * The running page request is kept so that search can cancel it.
     */
    private var job: Job? = null
    private var store: SearchHistoryStore? = null

    // ===== 会话列表 =====
    private val _items = MutableStateFlow<List<HistoryItem>>(emptyList())
    val items: StateFlow<List<HistoryItem>> = _items.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    // ===== 搜索历史标签 =====
    private val _showHistory = MutableStateFlow(false)
    val showHistory: StateFlow<Boolean> = _showHistory.asStateFlow()

    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history: StateFlow<List<String>> = _history.asStateFlow()

    init {
        loadMore()
    }

    fun initStore(store: SearchHistoryStore) {
        this.store = store
        _history.value = store.load()
    }

    /** 加载下一页，追加到列表 */
    fun loadMore() {
        // Only one request runs at a time, and none is made after the last page.
        if (_loading.value || !_hasMore.value) return
        _loading.value = true
        job = viewModelScope.launch {
            // A failed fetch leaves pageNo and hasMore unchanged, so the next loadMore asks for
            // the same page again.
            repo.fetchSessions(pageNo + 1, pageSize, keyword).onSuccess { (list, total) ->
                pageNo++
                // 翻页期间有新会话时，后一页可能重复前一页的会话
                _items.value = (_items.value + list.map { it.toItem() }).distinctBy { it.id }
                // With pageSize 20 and total 45, after page 2 we have 40 < 45, so more pages
                // remain; after page 3 we have 60 ≥ 45, so there are none.
                _hasMore.value = pageNo.toLong() * pageSize < total
            }
            _loading.value = false
        }
    }

    /** 按关键词从第一页重新加载；非空关键词记入搜索历史 */
    fun search(keyword: String) {
        // The term is recorded before paging is reset; a blank keyword still runs a search but is
        // not recorded.
        if (keyword.isNotBlank()) store?.let { _history.value = it.add(keyword) }
        this.keyword = keyword
        job?.cancel()
        pageNo = 0
        _items.value = emptyList()
        _hasMore.value = true
        // loading is cleared here because the cancelled job may never reach its own reset, and
        // loadMore would otherwise return at its guard.
        _loading.value = false
        _showHistory.value = false
        loadMore()
    }

    fun showHistoryPanel(show: Boolean) {
        _showHistory.value = show
    }

    fun useHistoryTerm(term: String) = search(term)

    fun deleteHistory(term: String) {
        store?.let { _history.value = it.remove(term) }
    }

    fun clearHistory() {
        store?.let { _history.value = it.clear() }
    }

    private fun ChatSessionVO.toItem() = HistoryItem(
        id = sessionId,
        title = title,
        subTitle = lastAnswer,
        timeText = SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(updatedAt))
    )
}
