/*
 * Shows a white panel, rounded only at the top and raised by a shadow, holding three share
 * actions: WeChat friend, save image and more sharing. Each tap starts a coroutine in the caller's
 * scope, which runs the matching function with the activity, selected messages, context and
 * cardRect. Only the save action also gets showSavedTip. The composable keeps no state of its own:
 * cardRect and showSavedTip belong to the caller, and cardRect is the kind of state ShareCardItem
 * fills with the card's window bounds.
 */
package com.prirotia.XiaoKa.chat

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.prirotia.XiaoKa.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ShareCardSurface(
    scope: CoroutineScope,
    activity: Activity,
    selected: List<Message>,
    context: Context,
    cardRect: MutableState<Rect?>,
    showSavedTip: MutableState<Boolean>
) {
    Surface(
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = Color.White,
        shadowElevation = 10.dp
    ) {
        // The 60dp side padding with SpaceBetween puts the first and last icons at the inset edges
        // and centers the middle one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 60.dp, vertical = 26.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ShareBigIcon(
                iconRes = R.drawable.ic_wechat_share_big,
                text = "微信好友",
                onClick = remember(scope, activity, selected, context) {
                    {
                        // The coroutine is launched in the passed scope, so it runs after the
                        // click handler has returned.
                        scope.launch { shareToWeChatFriend(activity, selected, context, cardRect) }
                        // Makes the lambda return Unit instead of the Job from launch.
                        Unit
                    }
                }
            )
            ShareBigIcon(
                iconRes = R.drawable.ic_save_image_big,
                text = "保存图片",
                onClick = remember(scope, activity, selected, context) {
                    {
                        // Every one of the three handlers is rebuilt when scope, activity,
                        // selected or context changes.
                        scope.launch { saveCardImage(activity, selected, context, cardRect, showSavedTip) }
                        Unit
                    }
                }
            )
            ShareBigIcon(
                iconRes = R.drawable.ic_wechat_share_big_2,
                text = "更多分享",
                onClick = remember(scope, activity, selected, context) {
                    {
                        scope.launch { shareMore(activity, selected, context, cardRect) }
                        Unit
                    }
                }
            )
        }
    }
}
