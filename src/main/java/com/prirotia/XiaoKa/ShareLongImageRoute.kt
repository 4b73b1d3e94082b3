/*
 * Shows the long-image share screen. It passes the nav controller and the chat view model to
 * ShareLongImageScreen under that screen's own parameter names.
 */
package com.prirotia.XiaoKa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.chat.ChatViewModel
import com.prirotia.XiaoKa.chat.ShareLongImageScreen

internal class ShareLongImageRoute(
  private val navController: NavHostController,
  private val chatVm: ChatViewModel,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // The same chat view model instance is used, so this screen sees the conversation state held
    // by the chat routes built with it.
    ShareLongImageScreen(nav = navController, vm = chatVm)
  }
}
