/*
 * Renders BindCodePage for a navigation destination, handing it both controllers, the view model
 * and the mobile route argument.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class LoginScreenBindCodeContent(
    private val nav: NavController,
    private val subNav: NavHostController,
    private val vm: AuthViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // A missing argument bundle or key falls back to an empty string.
        val mobile = backStack.arguments?.getString("mobile") ?: ""
        BindCodePage(nav, subNav, vm, mobile)
    }
}
