/*
 * Renders the chat input bar inside a full-width box. In TEXT mode it shows a growing text field
 * with a placeholder; in any other mode it shows a 48dp voice recording area. A row of action
 * icons is laid over the box's bottom-right corner. The caller owns all state: this code reads the
 * input mode, text and voice state, and writes back only the text and the attachment-panel flag.
 * The keyboard's Send action and the send icon run the same steps: trim the text, dispatch it,
 * clear the text and attachments, then drop focus and hide the keyboard.
 */
package com.prirotia.XiaoKa.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotia.XiaoKa.R
import com.prirotia.XiaoKa.utils.AttachmentController

/**
 * keyboard may be null, and then the hide step is skipped. isStreaming is a plain Boolean, so a
 * new value reaches this code only when the caller recomposes it.
 */
@Composable
internal fun ChatBottomInputBarContent(
    attach: AttachmentController,
    vm: ChatViewModel,
    onSend: (String) -> Unit,
    focusMgr: FocusManager,
    keyboard: SoftwareKeyboardController?,
    inputModeState: State<InputMode>,
    textState: MutableState<String>,
    voiceStateState: State<VoiceState>,
    isStreaming: Boolean,
    onStopStream: () -> Unit,
    showAttachmentState: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 0.dp)
    ) {
              // Reading .value here subscribes this composable to changes in these three states,
              // so a mode switch, a keystroke or a voice-state change recomposes the bar.
              val inputMode = inputModeState.value
                        val text = textState.value
                        val voiceState = voiceStateState.value

                        /* ✅ 键盘输入区：最小 48dp，最高 180dp，超出后可滚动 */
                        if (inputMode == InputMode.TEXT) {
                            // This scroll state is remembered only while the TEXT branch is
                            // composed. Switching to voice mode discards it, so the scroll
                            // position starts at the top again on return.
                            val scroll = rememberScrollState()
                            // The 64dp end padding keeps typed text out from under the overlaid
                            // icon row. The 48–180dp height range lets the field grow until it
                            // reaches the cap, and then it scrolls.
                            BasicTextField(
                                value = text,
                                onValueChange = { textState.value = it },
                                textStyle = MaterialTheme.typography.bodyMedium.copy(
                                    color = Color(0xFF000401),
                                    fontSize = 15.sp,
                                    lineHeight = 21.sp
                                ),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                                keyboardActions = KeyboardActions(onSend = {
                                    val t = textState.value.trim()
                                    // ✅ 有附件时连同附件地址交给 vm.send，否则走 onSend
                                    if (t.isNotEmpty()) {
                                        // A non-empty CSV means attachments are pending. For
                                        // example, "  hi " with CSV "a,b" becomes vm.send("hi",
                                        // "a,b"). With an empty CSV the same text goes to
                                        // onSend("hi").
                                        val csv = attach.urlsCsv()
                                        if (csv.isNotEmpty()) vm.send(t, csv)
                                        else onSend(t)
                                        // Text and attachments are cleared only after a send.
                                        // Whitespace-only input sends nothing and keeps both, but
                                        // focus and the keyboard are still dismissed below.
                                        textState.value = ""
                                        attach.clear()
                                    }
                                    focusMgr.clearFocus()
                                    keyboard?.hide()
                                }),
                                cursorBrush = SolidColor(Color(0xFF7D6AED)),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .wrapContentHeight()
                                    .heightIn(min = 48.dp, max = 180.dp)
                                    .verticalScroll(scroll)
                                    .padding(start = 12.dp, top = 13.dp, end = 64.dp, bottom = 13.dp)
                                    .align(Alignment.CenterStart)
                            )

                            // placeholder
                            if (text.isEmpty()) {
                                // The placeholder appears only when the text is exactly empty, so
                                // whitespace hides it. Its 12dp start padding matches the field's
                                // start padding, so the two line up.
                                Text(
                                    "\u8bf7\u8f93\u5165\u2026",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFFB8B8B8),
                                    modifier = Modifier
                                        .align(Alignment.CenterStart)
                                        .padding(start = 12.dp)
                                )
                            }

                        } else {
                            // The fixed 48dp height equals the text field's minimum, so the bar
                            // keeps its height when the mode toggles.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp)
                                    .align(Alignment.CenterStart),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                VoiceRecordArea(
                                    vm,
                                    voiceState
                                )
                            }
                        }

                        // 录音中隐藏右侧操作按钮
                        if (voiceState !is VoiceState.Recording) {
                        // Bottom-end alignment keeps the icons beside the last line while the text
                        // field grows to 180dp.
                        Row(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(top = 12.dp, end = 10.dp, bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The mode toggle is always shown in voice mode. In TEXT mode it is
                            // shown only when the text has length 0. Whitespace-only text hides
                            // the toggle, but the attachment icon below uses isBlank and still
                            // shows.
                            val modeIconRes = if (inputMode == InputMode.TEXT) R.drawable.ic_input_action1 else R.drawable.ic_input_action3
                            if (inputMode != InputMode.TEXT || text.length <= 0) {
                                OpIcon24(modeIconRes) { vm.toggleInputMode() }
                            }

                            when {
                                // Streaming takes priority. The stop icon replaces both the
                                // attachment icon and the send icon, even when text is present.
                                isStreaming -> {
                                    OpIcon24(R.drawable.ic_stop_24) { onStopStream() }
                                }

                                // ✅ 没有文本：只有空闲才显示图片入口
                                inputMode != InputMode.TEXT || text.isBlank() -> {
                                    // The icon shows the panel flag's current value, and each tap
                                    // flips the flag.
                                    OpIcon24(
                                        if (showAttachmentState.value) R.drawable.ic_action_cancel else R.drawable.ic_input_action2
                                    ) { showAttachmentState.value = !showAttachmentState.value }
                                }

                                else -> {
                                    // This branch is reached only in TEXT mode, with non-blank
                                    // text, while not streaming. The trimmed text is therefore
                                    // non-empty here, and the send always goes through.
                                    OpIcon24(
                                        R.drawable.ic_send_arrow_24,
                                        {
                                            val t = textState.value.trim()
                                            if (t.isNotEmpty()) {
                                                val csv = attach.urlsCsv()
                                                if (csv.isNotEmpty()) vm.send(t, csv)
                                                else onSend(t)
                                                textState.value = ""
                                                attach.clear()
                                            }
                                            // Focus is cleared before the keyboard is hidden, in
                                            // the same order as the keyboard Send action.
                                            focusMgr.clearFocus()
                                            keyboard?.hide()
                                        }
                                    )
                                }

                            }
                        }
                        }
    }
}
