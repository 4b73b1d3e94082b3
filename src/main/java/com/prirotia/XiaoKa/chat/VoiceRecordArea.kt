/*
 * Provides the hold-to-talk area for voice input, plus a small icon button helper. The area's
 * gesture handler drives ChatViewModel's recording calls, and its label follows the VoiceState
 * passed in. Each press first checks RECORD_AUDIO; without it, the press only requests the
 * permission and nothing is recorded, so the user must press again after granting. With
 * permission, the calls go in a fixed order: startVoiceRecord on down, updateVoiceDrag for every
 * pointer event, and finishVoiceRecord on release.
 */
package com.prirotia.XiaoKa.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** 按住录音，上滑取消，松开识别并发送 */
@Composable
internal fun VoiceRecordArea(vm: ChatViewModel, voiceState: VoiceState) {
    val context = LocalContext.current
    // The permission result is ignored; the next press checks again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The branches are checked in order: Playing first, then any state other than Recording, then
    // Recording split by willCancel.
    val text = when {
        voiceState is VoiceState.Playing -> "识别中…"
        voiceState !is VoiceState.Recording -> "按住 说话"
        voiceState.willCancel -> "松开手指，取消发送"
        else -> "松开 发送"
    }
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown()
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                    return@awaitEachGesture
                }
                vm.startVoiceRecord(context)
                do {
                    // Only the first pointer is followed, so a second finger neither moves the
                    // drag nor ends the gesture. For example, a press at y = 300 that is now at y
                    // = 180 passes -120.
                    val change = awaitPointerEvent().changes.first()
                    // 相对按下点的竖直位移，上滑为负
                    vm.updateVoiceDrag(change.position.y - down.position.y)
                } while (change.pressed)
                // This is reached once the first pointer is lifted, whether or not the drag asked
                // to cancel.
                vm.finishVoiceRecord()
            }
        },
        contentAlignment = Alignment.Center
    ) {
        val cancel = (voiceState as? VoiceState.Recording)?.willCancel == true
        Text(text, color = if (cancel) Color(0xFFFF4D4F) else Color(0xFF000401), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** 输入栏右侧 24dp 的图标按钮；testTag 为图标的资源名 */
@Composable
internal fun OpIcon24(iconRes: Int, onClick: () -> Unit) {
    // For example, R.drawable.ic_back gives the tag "ic_back"; an id with no resource behind it
    // throws Resources.NotFoundException.
    val name = LocalContext.current.resources.getResourceEntryName(iconRes)
    Image(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp).testTag(name).clickable { onClick() }
    )
}
