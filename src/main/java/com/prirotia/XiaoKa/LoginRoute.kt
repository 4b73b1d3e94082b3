/*
 * Shows the login screen by forwarding the nav controller and the shared auth view model to
 * LoginScreen.
 */
package com.prirotia.XiaoKa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.auth.LoginScreen

internal class LoginRoute(
  private val navController: NavHostController,
  private val authVm: AuthViewModel,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // LoginScreen receives the controller itself and does its own navigation from here.
    LoginScreen(navController = navController, authVm = authVm)
  }
}
