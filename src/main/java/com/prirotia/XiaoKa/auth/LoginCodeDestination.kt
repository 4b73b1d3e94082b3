/*
 * Reads the "mobile" argument from the back-stack entry, using an empty string when it is absent,
 * and passes it with the controllers and view model to LoginCodePage.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

@Composable
internal fun LoginCodeDestination(nav: NavController, subNav: NavHostController, vm: AuthViewModel, entry: NavBackStackEntry) {
    val mobile = entry.arguments?.getString("mobile").orEmpty()
    LoginCodePage(nav, subNav, vm, mobile)
}
