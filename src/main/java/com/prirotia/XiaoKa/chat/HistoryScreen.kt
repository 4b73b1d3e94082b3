/*
 * Draws the chat history screen in Jetpack Compose: a top bar with a back action, a search bar,
 * and below it either a cloud of past search terms or a paged list of history items. HistoryScreen
 * reads all its state from HistoryViewModel flows and sends every user action back to the view
 * model. The only local state is the search bar's typed text and the list's scroll state. Focus
 * changes in the search field go to showHistoryPanel, and the collected showHistory flag decides
 * which of the two panels is shown. HistoryList asks for the next page through loadMore as the
 * user scrolls near the end.
 */
package com.prirotia.XiaoKa.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotia.XiaoKa.R

private val ColorTitle = androidx.compose.ui.graphics.Color(0xFF000401)
/**
 * Internal rather than private, so other files in this module can use the same subtitle grey.
 */
internal val ColorSub   = androidx.compose.ui.graphics.Color(0xFFA8ACB1)
private val GrayBg      = androidx.compose.ui.graphics.Color(0xFFF5F7F9)
private val BorderGray  = androidx.compose.ui.graphics.Color(0xFFEFEFEF)   // 历史标签边框
private val Purple      = androidx.compose.ui.graphics.Color(0xFF7D6AED)

/**
 * Collects the view model's five state flows so that any new value recomposes the screen, then
 * wires each child's callbacks to view model calls. When showHistory is true, the search-term
 * panel replaces the history list entirely, so the list and its scroll position leave composition
 * until the flag turns false again.
 */
@Composable
fun HistoryScreen(
    vm: HistoryViewModel,
    onBack: () -> Unit,
    onClickItem: (HistoryViewModel.HistoryItem) -> Unit
) {
    val list by vm.items.collectAsState()
    val loading by vm.loading.collectAsState()
    val hasMore by vm.hasMore.collectAsState()
    val showHistory by vm.showHistory.collectAsState()
    val history by vm.history.collectAsState()

    val context = LocalContext.current
    // Keyed on Unit, so it runs once each time this screen enters composition, handing the view
    // model a store built from the current Android context.
    LaunchedEffect(Unit) {
        vm.initStore(com.prirotia.XiaoKa.chat.SearchHistoryStore(context))
    }

    Surface(color = GrayBg) {
        Column(Modifier.fillMaxSize().background(GrayBg)) {
            HistoryTopBar(onBack = onBack)
            Spacer(Modifier.height(8.dp))

            HistorySearchBar(
                onSearch = { kw -> vm.search(kw) },
                onFocusChange = { focus -> vm.showHistoryPanel(focus) },
                onClear = { vm.clearHistory(); vm.showHistoryPanel(true) }
            )

            Spacer(Modifier.height(8.dp))

            // Deleting or clearing terms calls showHistoryPanel(true) right after the change, so
            // the term panel is requested again after each edit.
            if (showHistory) {
                SearchHistorySection(
                    list = history,
                    onTap = { kw -> vm.useHistoryTerm(kw) },
                    onDelete = { kw -> vm.deleteHistory(kw); vm.showHistoryPanel(true) },
                    onClear = { vm.clearHistory(); vm.showHistoryPanel(true) }
                )
            } else {
                HistoryList(
                    list = list,
                    loading = loading,
                    hasMore = hasMore,
                    onLoadMore = { vm.loadMore() },
                    onClickItem = onClickItem
                )
            }
        }
    }
}

/**
 * The default 56dp height minus 17dp of vertical padding on each side leaves 22dp for content,
 * which matches the title's 22sp line height.
 */
@Composable
private fun HistoryTopBar(height: androidx.compose.ui.unit.Dp = 56.dp, onBack: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().statusBarsPadding().height(height)
            .padding(horizontal = 12.dp, vertical = 17.dp),
        contentAlignment = Alignment.Center
    ) {
        // This box fills the full bar width, so the clickable area for onBack covers the whole
        // row, not just the 18dp icon; the centred title is drawn on top of it.
        Box(
            Modifier.fillMaxWidth().align(Alignment.CenterStart).clip(CircleShape).clickable { onBack() },
            contentAlignment = Alignment.CenterStart
        ) {
            Image(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier.size(18.dp)
            )
        }
        Text(
            "历史会话", color = ColorTitle, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, lineHeight = 22.sp
        )
    }
}

/**
 * Keeps the typed text in local remembered state. Both the keyboard's Search action and the
 * gradient button pass the trimmed text to onSearch, so a blank field sends an empty string.
 */
@Composable
private fun HistorySearchBar(
    onSearch: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onClear: () -> Unit // 未使用
) {
    val stroke = androidx.compose.ui.graphics.Color(0xFF9BA2FF)
    // An 88dp corner radius on a 38dp-high box is limited to half the height, which gives a pill
    // shape.
    val shape = RoundedCornerShape(88.dp)
    var text by remember { mutableStateOf("") }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.weight(1f).height(38.dp).clip(shape).background(androidx.compose.ui.graphics.Color.White)
                .border(1.dp, stroke, shape),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, end = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_history_search),
                    contentDescription = "搜索",
                    modifier = Modifier.size(24.dp)
                )
                Spacer(Modifier.width(4.dp))
                // The field and the placeholder share this TopStart box with the same 8dp vertical
                // padding, so the hint sits exactly where typed text will appear.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    BasicTextField(
                        value = text,
                        onValueChange = { s ->
                            text = s
                        },
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = ColorTitle,
                            fontSize = 16.sp
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { onSearch(text.trim()) }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .onFocusChanged { state -> onFocusChange(state.isFocused) },
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(Purple)
                    )
                    // The placeholder hides as soon as the text has any non-blank character;
                    // whitespace-only input still shows it.
                    if (text.isBlank()) {
                        Text(
                            text = "请输入你要搜的内容",
                            color = androidx.compose.ui.graphics.Color(0xFF9B9B9B),
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }
                }

                // 渐变底 + 白字 “搜索” 按钮
                Box(
                    Modifier.height(32.dp).width(58.dp).clip(RoundedCornerShape(77.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    androidx.compose.ui.graphics.Color(0xFF5E73EA),
                                    androidx.compose.ui.graphics.Color(0xFFB15DF3)
                                ),
                                start = androidx.compose.ui.geometry.Offset(0f, 0f),
                                end   = androidx.compose.ui.geometry.Offset(1f, 1f)
                            )
                        )
                        .clickable { onSearch(text.trim()) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("搜索", color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                }
            }
        }
    }
}

/** 历史搜索区：标题 + 垃圾桶清空 + 标签云 */
@Composable
private fun SearchHistorySection(
    list: List<String>,
    onTap: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClear: () -> Unit
) {
    // Term chips wrap onto new lines through FlowRow with 12dp gaps both ways. An empty list still
    // renders the header and the trash icon, plus a "no history" note.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("历史搜索", modifier = Modifier.weight(1f), color = ColorTitle, fontSize = 14.sp)
            Image(
                painter = painterResource(R.drawable.ic_history_trash),
                contentDescription = "清空历史",
                modifier = Modifier.size(18.dp).clickable { onClear() }
            )
        }
        Spacer(Modifier.height(8.dp))
        // 标签云
        androidx.compose.foundation.layout.FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Chips are emitted in list order with no keys, so duplicate terms each get their own
            // chip.
            list.forEach { term ->
                Row(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(androidx.compose.ui.graphics.Color.White)
                        .border(1.dp, BorderGray, RoundedCornerShape(16.dp))
                        .clickable { onTap(term) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(term, color = androidx.compose.ui.graphics.Color(0xFF515055), fontSize = 14.sp)
                    Spacer(Modifier.width(6.dp))
                    // The "×" has its own clickable nested inside the chip's clickable. The inner
                    // one handles the tap, so pressing it calls only onDelete and not onTap.
                    Text("×", color = ColorSub, fontSize = 14.sp, modifier = Modifier.clickable { onDelete(term) })
                }
            }
            if (list.isEmpty()) {
                Text("暂无历史记录", color = ColorSub, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Renders the paged history rows plus a trailing footer and triggers loading of the next page.
 */
@Composable
private fun HistoryList(
    list: List<HistoryViewModel.HistoryItem>,
    loading: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onClickItem: (HistoryViewModel.HistoryItem) -> Unit
) {
    val state = rememberLazyListState()
    // The effect reruns whenever the list size, the first visible index or the total item count
    // changes, which happens while scrolling and after a page arrives.
    LaunchedEffect(list.size, state.firstVisibleItemIndex, state.layoutInfo.totalItemsCount) {
        // Falls back to index 0 when nothing is laid out yet.
        val lastVisible = (state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0)
        val total = state.layoutInfo.totalItemsCount
        // Total includes the footer item. For example, with 20 rows plus the footer, total is 21
        // and the threshold is 18, so loading starts once row 18 or later is visible. It only
        // fires while not already loading and while more pages remain.
        if (total > 0 && lastVisible >= total - 3 && !loading && hasMore) onLoadMore()
    }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 12.dp),
        state = state,
        contentPadding = PaddingValues(top = 8.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Item ids are used as lazy-list keys, so they must be unique within the list; LazyColumn
        // rejects a repeated key.
        items(list, key = { it.id }) { h -> HistoryCell(item = h, onClick = { onClickItem(h) }) }
        // The footer is always the last item and is counted in totalItemsCount. It has no key, so
        // the list never keeps it in place when rows arrive above it.
        item { HistoryListFooter(loading, hasMore, list) }
    }
}

/**
 * Draws one fixed-height 82dp history card. The title is cut to one line, the subtitle to two
 * lines with an ellipsis, and the time and "more" icon sit at the right.
 */
@Composable
internal fun HistoryCell(item: HistoryViewModel.HistoryItem, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping before clickable keeps the press ripple inside the 12dp rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth().height(82.dp)
            .clip(shape)                // 先裁剪
            .clickable { onClick() },   // 再加点击
        shape = shape,
        color = Color.White,
        shadowElevation = 0.dp
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 13.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column all the width left after the time and icon, so long
            // titles are ellipsized instead of pushing the time off the card.
            Column(Modifier.weight(1f)) {
                Text(item.title, color = androidx.compose.ui.graphics.Color(0xFF222222), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                Text(item.subTitle, color = ColorSub, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                Text(item.timeText, color = androidx.compose.ui.graphics.Color(0xFF515055), fontSize = 14.sp, lineHeight = 20.sp)
                Spacer(Modifier.width(2.dp))

                // The "more" icon has no click handler of its own, so tapping it triggers the
                // whole cell's onClick.
                Image(
                    painter = painterResource(R.drawable.ic_history_more),
                    contentDescription = "更多",
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
