/*
 * Shows the share card preview for the selected messages as a lazy list item, and each time its
 * layout is positioned, stores the card's bounds in window coordinates into cardRect, so other
 * code holding the same state can read where the card sits on screen.
 */
package com.prirotia.XiaoKa.chat

import android.graphics.Rect
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/** 分享卡片预览 item，并记录卡片在窗口中的位置 */
@Composable
fun LazyItemScope.ShareCardItem(
    selected: List<Message>,
    cardRect: MutableState<Rect?>
) {
    // The callback is remembered without keys, so each recomposition passes the same lambda
    // instance; it converts the float window bounds to an integer android Rect.
    Box(
        modifier = Modifier
            .onGloballyPositioned(
                remember {
                    { coordinates: LayoutCoordinates ->
                        cardRect.value = coordinates.boundsInWindow().toAndroidRect()
                    }
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        ShareCardContentPreview(selected)
    }
}
