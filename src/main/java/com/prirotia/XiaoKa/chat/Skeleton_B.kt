package com.prirotia.XiaoKa.chat

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.auth.AuthViewModel

// SKELETON: replaced by the chat screen work
@Composable
fun ChatScreen(navController: NavHostController, sessionId: String?, chatVm: ChatViewModel, authVm: AuthViewModel) {}

@Composable
internal fun VoiceRecordArea(vm: ChatViewModel, voiceState: VoiceState) {}

@Composable
internal fun OpIcon24(iconRes: Int, onClick: () -> Unit) {}
