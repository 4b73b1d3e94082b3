package com.prirotia.XiaoKa.chat

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

// SKELETON: replaced by the history and share work
class HistoryViewModel : ViewModel() {
    data class HistoryItem(val id: String, val title: String, val subTitle: String, val timeText: String)
    val items = MutableStateFlow<List<HistoryItem>>(emptyList())
    val loading = MutableStateFlow(false)
    val hasMore = MutableStateFlow(true)
    val showHistory = MutableStateFlow(false)
    val history = MutableStateFlow<List<String>>(emptyList())
    fun initStore(store: SearchHistoryStore) {}
    fun search(keyword: String) {}
    fun showHistoryPanel(show: Boolean) {}
    fun clearHistory() {}
    fun useHistoryTerm(term: String) {}
    fun deleteHistory(term: String) {}
    fun loadMore() {}
}

class SearchHistoryStore(context: Context)

@Composable
fun HistoryListFooter(loading: Boolean, hasMore: Boolean, list: List<HistoryViewModel.HistoryItem>) {}

@Composable
fun UserBubbleGradient(text: String) {}

suspend fun shareToWeChatFriend(activity: Activity, selected: List<Message>, context: Context, cardRect: MutableState<Rect?>) {}
suspend fun saveCardImage(activity: Activity, selected: List<Message>, context: Context, cardRect: MutableState<Rect?>, showSavedTip: MutableState<Boolean>) {}
suspend fun shareMore(activity: Activity, selected: List<Message>, context: Context, cardRect: MutableState<Rect?>) {}
