/*
 * Renders BindPhonePage for a navigation destination, forwarding the outer and nested controllers
 * and the view model; it reads nothing from the back-stack entry.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class LoginScreenBindPhoneContent(
    private val nav: NavController,
    private val subNav: NavHostController,
    private val vm: AuthViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BindPhonePage(nav, subNav, vm)
    }
}
