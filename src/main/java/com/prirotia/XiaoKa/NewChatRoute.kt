/*
 * Shows the chat screen for a conversation that has no session yet. It reuses ChatScreen with the
 * same collaborators as the existing-session route, but with no argument lookup.
 */
package com.prirotia.XiaoKa

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.chat.ChatScreen
import com.prirotia.XiaoKa.chat.ChatViewModel

internal class NewChatRoute(
  private val navController: NavHostController,
  private val chatVm: ChatViewModel,
  private val authVm: AuthViewModel,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
  ) {
    // Registered disabled, so system back is not intercepted here
    BackHandler(enabled = false) {
    }

    // sessionId is always null here, whatever arguments the back-stack entry carries.
    ChatScreen(
      navController = navController,
      sessionId = null,
      chatVm = chatVm,
      authVm = authVm,
    )
  }
}
