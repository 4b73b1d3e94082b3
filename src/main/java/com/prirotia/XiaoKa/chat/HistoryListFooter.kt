/*
 * Footer row for the history list, whose text comes from HistoryViewModel's loading, hasMore and
 * items state.
 */
package com.prirotia.XiaoKa.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 列表最后一行：加载中 / 暂无会话 / 没有更多了 */
@Composable
fun HistoryListFooter(loading: Boolean, hasMore: Boolean, list: List<HistoryViewModel.HistoryItem>) {
    // The order matters: loading wins even over an empty list, and while more pages remain and
    // nothing is loading the text is empty but the row keeps its padded height.
    val text = when {
        loading -> "加载中…"
        list.isEmpty() -> "暂无历史会话"
        !hasMore -> "没有更多了"
        else -> ""
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(text, color = ColorSub, fontSize = 12.sp)
    }
}
