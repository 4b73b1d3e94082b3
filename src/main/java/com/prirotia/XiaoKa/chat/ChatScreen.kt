/*
 * Draws the chat page from ChatViewModel's flows: finished messages as a keyed list, the answer
 * still streaming as one trailing item, and at the bottom either a selection bar or the input bar.
 * Three effects open a session id passed in, ask for older history when the list reaches its top
 * in history mode, and keep the list scrolled to the bottom as content arrives. Tapping the avatar
 * starts UnityActivity with the tokens and a session id, and any session id it returns is opened
 * as history. The draft text, attachment panel flag, attachment controller and list state are
 * local and passed down to the input bar.
 */
package com.prirotia.XiaoKa.chat

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.prirotia.XiaoKa.R
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.auth.NavRoutes
import com.prirotia.XiaoKa.ui.utils.MarkdownText
import com.prirotia.XiaoKa.unity.UnityActivity
import com.prirotia.XiaoKa.utils.AttachmentController
import com.prirotia.XiaoKa.utils.rememberAttachmentController

private val Purple = Color(0xFF7D6AED)
private val ColorText = Color(0xFF000401)
private val PageBg = Color(0xFFF5F6FF)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(navController: NavHostController, sessionId: String?, chatVm: ChatViewModel, authVm: AuthViewModel) {
    val context = LocalContext.current
    val messages by chatVm.messages.collectAsState()
    val stream by chatVm.streamState.collectAsState()
    val isStreaming by chatVm.isStreaming.collectAsState()
    val historyMode by chatVm.isHistoryMode.collectAsState()
    val selecting by chatVm.selecting.collectAsState()
    val selectedIds by chatVm.selectedIds.collectAsState()
    val playingKey by chatVm.playingSourceKey.collectAsState()
    // These two stay as State objects, not unwrapped values, so the input bar is the one that
    // reads them.
    val inputModeState = chatVm.inputMode.collectAsState()
    val voiceStateState = chatVm.voiceState.collectAsState()
    // The draft text and panel flag live only in this composition; remember, unlike
    // rememberSaveable, drops them when the activity is recreated.
    val textState = remember { mutableStateOf("") }
    val showAttachmentState = remember { mutableStateOf(false) }
    val attach = rememberAttachmentController()
    // One list state is shared by the LazyColumn and both scroll effects below.
    val listState = rememberLazyListState()

    // 带 sessionId 进入时打开该历史会话
    LaunchedEffect(sessionId) {
        // This reruns only when sessionId changes; a null id starts without opening any history.
        if (sessionId != null) chatVm.openHistorySession(sessionId)
    }

    // 历史模式下滑到顶部时加载更早的记录
    LaunchedEffect(historyMode, listState.firstVisibleItemIndex, listState.layoutInfo.totalItemsCount) {
        // Item count is a key, so a page of older history that changes the count reruns this check
        // as well as any scroll to a new first index.
        if (historyMode && listState.layoutInfo.totalItemsCount > 0 && listState.firstVisibleItemIndex == 0) {
            chatVm.loadMoreHistory()
        }
    }

    // 新消息、流式内容变化时滚到底部；向前插入历史不会触发
    LaunchedEffect(messages.lastOrNull()?.id, stream?.content?.length, stream?.associates?.size) {
        // The stream block is the last item when present. For example, with 5 messages and an
        // answer streaming, count is 6 and the list scrolls to index 5, the stream item.
        val count = messages.size + if (stream != null) 1 else 0
        // An empty list has no index to scroll to.
        if (count > 0) listState.scrollToItem(count - 1)
    }

    // Unity 场景返回的 session_id 作为历史会话打开
    val unityLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        r.data?.getStringExtra("session_id")?.let { chatVm.openHistorySession(it) }
    }

    Column(Modifier.fillMaxSize().background(PageBg).statusBarsPadding()) {
        // The tokens and the session id are read when the avatar is tapped, not when the screen is
        // composed.
        ChatTopBar(
            onAvatar = {
                unityLauncher.launch(
                    Intent(context, UnityActivity::class.java)
                        .putExtra("token", authVm.token.value)
                        .putExtra("reflashToken", authVm.refreshToken.value)
                        .putExtra("session_id", chatVm.ensureSessionId())
                )
            },
            onHistory = { navController.navigate(NavRoutes.History) },
            onNew = { chatVm.newConversation() }
        )

        // weight(1f) gives the list all the height left between the top bar and the bottom bar.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Message ids are the item keys, so they must be unique in the list; the stream item's
            // String key cannot clash with these Long ids.
            items(messages, key = { it.id }) { m ->
                Row(
                    Modifier.fillMaxWidth().combinedClickable(
                        onLongClick = { chatVm.enterSelect(m.id) },
                        onClick = { if (selecting) chatVm.toggleSelect(m.id) }
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (selecting) {
                        val on = m.id in selectedIds
                        Text(if (on) "✓" else "○", color = if (on) Purple else ColorSub, fontSize = 18.sp, modifier = Modifier.padding(end = 8.dp))
                    }
                    Box(Modifier.weight(1f)) {
                        // A bubble shows as playing only when its id equals the source key that
                        // was passed to ttsPlayStream.
                        if (m.role == Role.USER) UserBubble(m)
                        else AssistantBubble(m, playingKey == m.id, chatVm)
                    }
                }
            }
            // The in-progress answer is appended after every finished message under a fixed key.
            stream?.let { s -> item(key = "stream") { StreamBlock(s, chatVm) } }
        }

        // In selection mode the selection bar replaces the attachment panel and the input bar.
        if (selecting) {
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BarText("取消") { chatVm.exitSelect() }
                Text("已选 ${selectedIds.size} 条", color = ColorText, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                // Navigation passes no ids; the selection stays in chatVm.
                BarText("分享") { navController.navigate(NavRoutes.ShareLong) }
            }
        } else {
            // The attachment panel sits above the input box only while the input bar has set this
            // flag.
            if (showAttachmentState.value) AttachmentPanel(attach)
            Box(Modifier.padding(12.dp).clip(RoundedCornerShape(24.dp)).background(Color.White)) {
                ChatBottomInputBarContent(
                    attach = attach,
                    vm = chatVm,
                    onSend = { chatVm.send(it) },
                    focusMgr = LocalFocusManager.current,
                    keyboard = LocalSoftwareKeyboardController.current,
                    inputModeState = inputModeState,
                    textState = textState,
                    voiceStateState = voiceStateState,
                    isStreaming = isStreaming,
                    onStopStream = { chatVm.stopCurrentStreamByUser() },
                    showAttachmentState = showAttachmentState
                )
            }
        }
    }
}

@Composable
private fun ChatTopBar(onAvatar: () -> Unit, onHistory: () -> Unit, onNew: () -> Unit) {
    // The avatar and name row takes the width left after the two text buttons, so the whole left
    // side is one tap target.
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 点头像或名字进入 Unity 场景
        Row(Modifier.weight(1f).clickable { onAvatar() }, verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.ic_avatar_ai), null, Modifier.size(32.dp).clip(CircleShape))
            Spacer(Modifier.width(6.dp))
            Text("小卡AI", color = ColorText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
        BarText("历史", onHistory)
        Spacer(Modifier.width(16.dp))
        BarText("新对话", onNew)
    }
}

@Composable
private fun BarText(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 4dp padding is part of the tap area.
    Text(text, color = Purple, fontSize = 14.sp, modifier = Modifier.clickable { onClick() }.padding(4.dp))
}

@Composable
private fun UserBubble(m: Message) {
    // User bubbles are right-aligned, with any image thumbnails shown above the text.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Thumbs(m.attachments)
        Text(
            m.text, color = Color.White, fontSize = 15.sp, lineHeight = 21.sp,
            modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(12.dp)).background(Purple)
                .padding(horizontal = 12.dp, vertical = 9.dp)
        )
    }
}

@Composable
private fun AssistantBubble(m: Message, playing: Boolean, vm: ChatViewModel) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp)) {
        // Finished answers start with both folds closed, until the user taps them.
        Fold("参考资料", m.knowledge, false)
        Fold("思考过程", m.reasoning, false)
        MarkdownText(m.text, ColorText)
        Thumbs(m.attachments)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // satisfaction true lights the like, false lights the dislike, and null lights
            // neither.
            Action("赞", m.satisfaction == true) { vm.toggleSatisfaction(m.id, true) }
            Action("踩", m.satisfaction == false) { vm.toggleSatisfaction(m.id, false) }
            Action("刷新", false) { vm.resendByAssistantMessageId(m.id) }
            // Passing m.id as the source key is what lets ChatScreen's playingKey check mark this
            // bubble as playing.
            Action(if (playing) "朗读中" else "朗读", playing) { vm.ttsPlayStream(context, m.text, m.id) }
        }
    }
}

/** 正在生成的回答，结束后只留联想问题 */
@Composable
private fun StreamBlock(s: AssistantStreamState, vm: ChatViewModel) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The comparison uses enum declaration order, so every stage before DONE shows the answer
        // card, and at DONE only the associate questions remain.
        if (s.stage < StreamStage.DONE) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp)) {
                // The knowledge fold is open while knowledge streams and closes itself once
                // knowledgeDone is set, unless the user has tapped it.
                Fold("参考资料", s.knowledge, !s.knowledgeDone)
                Fold("思考过程", s.reasoning, !s.autoFoldThinking)
                // The loading text shows only until the first non-blank content arrives.
                if (s.content.isNotBlank()) MarkdownText(s.content, ColorText)
                else if (s.loading) Text("思考中…", color = ColorSub, fontSize = 14.sp)
                Thumbs(s.attachments)
            }
        }
        // Tapping a suggested question sends it through sendAssociate.
        s.associates.forEach { q ->
            Text(
                q, color = Purple, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White)
                    .clickable { vm.sendAssociate(q) }.padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }
    }
}

/** 可折叠的知识/思考内容；点过之后以用户的选择为准 */
@Composable
private fun Fold(title: String, text: String?, defaultOpen: Boolean) {
    // Because this returns before remember, no user choice is kept while the text is blank, and
    // userOpen starts as null once text appears.
    if (text.isNullOrBlank()) return
    var userOpen by remember { mutableStateOf<Boolean?>(null) }
    // For example, if defaultOpen is true and userOpen is null, the fold is open; a tap sets
    // userOpen to false, and later changes to defaultOpen no longer have any effect.
    val open = userOpen ?: defaultOpen
    Text(
        title + if (open) " ▲" else " ▼", color = Color(0xFF222222), fontSize = 13.sp,
        modifier = Modifier.clickable { userOpen = !open }.padding(vertical = 4.dp)
    )
    if (open) Text(text, color = Color(0xFF7E7E7E), fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
private fun Action(text: String, on: Boolean, onClick: () -> Unit) {
    Text(
        text, color = if (on) Purple else ColorSub, fontSize = 13.sp,
        modifier = Modifier.selectable(selected = on, onClick = onClick).padding(4.dp)
    )
}

@Composable
private fun Thumbs(urls: List<String>) {
    // An empty list draws nothing, not even an empty row.
    if (urls.isEmpty()) return
    // Thumbnails are 64dp crops in a row that scrolls sideways when it overflows.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        urls.forEach { url ->
            AsyncImage(url, "图片", Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        }
    }
}

/** 附件面板：选图入口 + 已上传的图片 */
@Composable
private fun AttachmentPanel(attach: AttachmentController) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color.White).clickable { attach.pick() },
            contentAlignment = Alignment.Center
        ) { Text("相册", color = Purple, fontSize = 13.sp) }
        Spacer(Modifier.width(8.dp))
        // attach.urls is a snapshot list, so each image appears here as soon as its upload
        // succeeds.
        Thumbs(attach.urls)
    }
}
