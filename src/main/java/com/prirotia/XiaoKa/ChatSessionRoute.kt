/*
 * Shows the chat screen for an existing conversation. It reads the sessionId argument from the
 * back-stack entry and passes it to ChatScreen with the nav controller and the shared chat and
 * auth view models.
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

internal class ChatSessionRoute(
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

    // A missing argument bundle or a missing key gives null, which is the same value the new-chat
    // route always passes.
    val sessionId = backStackEntry.arguments?.getString("sessionId")
    // The chat and auth view models come from the constructor, so this screen shares their state
    // with every other route built with the same instances.
    ChatScreen(
      navController = navController,
      sessionId = sessionId,
      chatVm = chatVm,
      authVm = authVm,
    )
  }
}
