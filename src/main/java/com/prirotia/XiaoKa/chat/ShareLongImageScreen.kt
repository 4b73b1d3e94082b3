/*
 * Builds the share-as-long-image screen: it turns the chat messages chosen in ChatViewModel into a
 * single styled card and shows it in a scrolling list, with a bottom bar of share actions. The
 * screen reads the selected ids as state, so the card's message list is rebuilt whenever the
 * selection changes. Two pieces of state, the card's rectangle and the saved flag, are created
 * here and handed to both the card item and the bottom bar. The saved flag also drives a centered
 * toast that clears the flag after a short delay. Leaving the screen by back or close always
 * clears the selection before popping.
 */
package com.prirotia.XiaoKa.chat

import android.app.Activity
import android.graphics.Rect
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.prirotia.XiaoKa.R
import com.prirotia.XiaoKa.ui.utils.MarkdownText
import com.prirotia.XiaoKa.ui.utils.ShadowExt.dropShadow
import kotlinx.coroutines.delay

@Composable
fun ShareLongImageScreen(
    nav: NavController,
    vm: ChatViewModel
) {
    val context = LocalContext.current
    // A hard cast, so this screen must be composed where LocalContext is an Activity, or it throws
    // ClassCastException.
    val activity = context as Activity
    // The coroutine scope is only passed on to ShareCardSurface, tied to this screen's
    // composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Shared between ShareCardItem and ShareCardSurface, so whatever one stores here the other can
    // read; it starts null before anything sets it.
    val cardRect = remember { mutableStateOf<Rect?>(null) }

    // 保存成功提示
    val showSaved = remember { mutableStateOf(false) }

    // ✅ 订阅 selectedIds，确保勾选变化后重组
    val selectedIds by vm.selectedIds.collectAsState()

    // ✅ 用 remember(selectedIds) 计算 selected
    val selected = remember(selectedIds) {
        // Recomputed only when the collected id set changes, so ordinary recompositions don't
        // rebuild the list from the view model.
        vm.selectedMessages()
    }

    // Keyed on Unit, so the empty check runs once when the screen first appears; emptying the
    // selection later does not close the screen.
    LaunchedEffect(Unit) {
        // 没有选中消息时直接返回，避免空白
        if (vm.selectedIds.value.isEmpty()) {
            nav.popBackStack()
        }
    }

    // Clearing the selection before popping means the chat screen does not come back still in
    // select mode; the close icon repeats the same two steps in the same order.
    BackHandler {
        vm.exitSelect()
        nav.popBackStack()
    }

    // The outer Box lets the toast be drawn above the whole Scaffold, including its bars.
    Box(Modifier.fillMaxSize()) {

        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(48.dp)
                        .padding(horizontal = 12.dp)
                ) {

                    // ✅ 左上角：关闭
                    Image(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .align(Alignment.CenterStart)
                            .clickable {
                                vm.exitSelect()
                                nav.popBackStack()
                            }
                    )

                    // ✅ 正中间标题：分享长图
                    Text(
                        text = "分享长图",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color(0xFF000401),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            },
            bottomBar = {
                ShareCardSurface(scope, activity, selected, context, cardRect, showSaved)
            },
            containerColor = Color(0xFFF5F6FF),
        ) { inner ->
            LazyColumn(
                modifier = Modifier
                    .padding(inner)
                    .fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The whole card is one list item, so the LazyColumn only supplies scrolling for a
                // card taller than the screen.
                item {
                    // 记录卡片在窗口中的位置
                    ShareCardItem(selected, cardRect)
                }
            }
        }

        // 居中“已保存到相册”轻提示
        CenterHintToast(
            show = showSaved.value,
            text = "已保存到相册"
        ) { showSaved.value = false }
    }
}

/**
 * Clickable share action: a 46dp icon above a small label; the whole column, label included, is
 * the tap target.
 */
@Composable
internal fun ShareBigIcon(iconRes: Int, text: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(46.dp))
        Spacer(Modifier.height(6.dp))
        Text(text, color = Color(0xFF000401), fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/**
 * Renders the shareable card: a centered logo header, every message in list order, then a footer
 * strip with the QR image; with an empty list only the header and footer appear.
 */
@Composable
fun ShareCardContentPreview(items: List<Message> ) {
    Surface(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White
    ){
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Header：logo + 小卡AI
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth()
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_avatar_ai),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp)
                )

                Spacer(Modifier.width(6.dp))
                Text(
                    text = "小卡AI",
                    color = Color(0xFF000401),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp
                )
            }

            Spacer(Modifier.height(10.dp))

            // Each message gets an 8dp gap above it; any role other than USER is drawn as an
            // assistant block.
            items.forEach { m ->
                Spacer(Modifier.height(8.dp))
                // With two messages (user, assistant) the card shows header, 10dp, 8dp, user
                // bubble, 8dp, assistant block, then 38dp before the footer.
                if (m.role == Role.USER) {
                    UserBubbleGradient(m.text)
                } else {
                    AssistantShareBlock(m.text)
                }
            }

            // The 38dp gap leaves room above the footer, whose top edge carries the cut-out
            // notches.
            Spacer(Modifier.height(38.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .notchedTopBar(
                        bg = Color.White,
                        corner = 16.dp,
                        notchRadius = 6.dp,
                        notchInset = 18.dp
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth()
                ) {

                    // Weight 1 gives this group all width left after the 70dp QR image, keeping
                    // the QR image pinned to the far right.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier.weight(1f)
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_avatar_ai),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp)
                        )

                        Spacer(Modifier.width(6.dp))

                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = "小卡AI",
                                color = Color(0xFF515055),
                                fontSize = 15.sp
                            )

                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "内容由AI生成，仅供参考",
                                color = Color(0xFFA8ACB1),
                                fontSize = 11.sp,
                            )
                        }
                    }

                    // ✅ 右侧二维码贴图（最右侧）
                    Image(
                        painter = painterResource(R.drawable.ic_qr_mine),
                        contentDescription = null,
                        modifier = Modifier.size(70.dp)
                    )
                }
            }

        }
    }
}



// 用户气泡：渐变底 + 白字，靠右
@Composable
fun UserBubbleGradient(text: String) {
    // The full-width box with CenterEnd alignment pushes the bubble to the right edge, while the
    // text still wraps to the bubble's own width.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Modifier order matters here: clip comes before background so the gradient follows the
        // rounded corners, and padding comes after so the colored area includes the padding.
        Text(
            text = text,
            color = Color.White,
            fontSize = 15.sp,
            lineHeight = 22.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF5E73EA), Color(0xFFB15DF3))))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}

@Composable
private fun AssistantShareBlock(text: String) {
    // Assistant messages are drawn as a grey rounded panel with a fixed status row, the message
    // rendered as Markdown, and a disclaimer line.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFF5F7F9)
    ) {
        Column(Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The weighted spacer takes the leftover row width, pushing the arrow icon to the
            // right edge of the panel.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(text = "已完成思考", color = Color(0xFF222222), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.weight(1f))
                Image(painter = painterResource(R.drawable.ic_country_arrow), contentDescription = null, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.height(8.dp))
            // MarkdownText renders the text, so markup in the assistant's reply is formatted
            // rather than shown raw.
            MarkdownText(text = text, color = Color(0xFF000401))
            Spacer(Modifier.height(8.dp))
            Text("内容由AI生成，仅供参考", color = Color(0xFF7E7E7E), fontSize = 12.sp)
        }
    }
}

@Composable
private fun CenterHintToast(
    show: Boolean,
    text: String,
    onDismiss: () -> Unit
) {
    // A zIndex of 100 keeps the toast above its sibling Scaffold in the parent Box.
    AnimatedVisibility(
        visible = show,
        modifier = Modifier.zIndex(100f),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // toast 展示后自动消失
        LaunchedEffect(show) {
            // The effect restarts whenever show changes; when show turns false during the
            // fade-out, the pending delay is cancelled, and the if keeps it from dismissing again.
            if (show) {
                // After 1200 ms onDismiss runs; here that sets the saved flag to false, which
                // starts the fade-out.
                delay(1200)
                onDismiss()
            }
        }

        // The full-size box only centers the toast on screen; it has no click handling.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The same shape is given to the shadow and the Surface so the shadow outline matches
            // the toast's corners.
            val shape = RoundedCornerShape(8.dp)
            Surface(
                modifier = Modifier.dropShadow(
                    shape = shape,
                    color = Color.Black,
                    alpha = 0.12f,
                    radius = 6f,
                    spread = 1f,
                    offsetX = 0f,
                    offsetY = 3f
                ),
                shape = shape,
                color = Color.White
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.ic_check_green),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(text, color = Color(0xFF111111), fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Draws a rounded background with two half-circle notches cut into its top edge, then the normal
 * content on top.
 */
fun Modifier.notchedTopBar(
    bg: Color,
    corner: Dp = 16.dp,
    notchRadius: Dp = 6.dp,
    notchInset: Dp = 16.dp
): Modifier =
    this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // The pixel values are computed in drawWithCache, so they are reused across draws
            // until the size or density changes.
            val r = corner.toPx()
            val nr = notchRadius.toPx()
            val inset = notchInset.toPx()

            // Order matters: the background is drawn first, then the notches are cleared, then the
            // content is drawn last so the clearing never erases it.
            onDrawWithContent {
                // 1) 画一个圆角矩形作为底
                drawRoundRect(
                    color = bg,
                    cornerRadius = CornerRadius(r)
                )

                // 2) 左吸盘（用 CLEAR 挖空）
                drawCircle(
                    color = Color.Transparent,
                    radius = nr,
                    center = Offset(x = inset + nr, y = 0f),
                    blendMode = BlendMode.Clear
                )

                // 3) 右吸盘（用 CLEAR 挖空）
                drawCircle(
                    color = Color.Transparent,
                    radius = nr,
                    center = Offset(x = size.width - inset - nr, y = 0f),
                    blendMode = BlendMode.Clear
                )

                // 4) 绘制内容
                drawContent()
            }
        }
/**
 * Converts dp to pixels and rounds to the nearest whole pixel by adding 0.5 before truncating; for
 * example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
 */
fun dp2px(activity: Activity, dp: Float): Int =
    (dp * activity.resources.displayMetrics.density + 0.5f).toInt()
