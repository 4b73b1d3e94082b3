/*
 * Shows the history list. It gets a HistoryViewModel for this destination and turns the list's
 * back and item-click callbacks into navigation calls.
 */
package com.prirotia.XiaoKa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.chat.HistoryScreen
import com.prirotia.XiaoKa.chat.HistoryViewModel

internal class HistoryRoute(
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // viewModel() is scoped to the current ViewModelStoreOwner, which under navigation-compose is
    // this back-stack entry, so the instance is kept across recompositions of this destination.
    val historyVm: HistoryViewModel = viewModel()
    // Tapping an item with id 42 navigates to "home?sessionId=42".
    HistoryScreen(
      vm = historyVm,
      onBack = { navController.popBackStack() },
      onClickItem = { item -> navController.navigate("home?sessionId=${item.id}") },
    )
  }
}
