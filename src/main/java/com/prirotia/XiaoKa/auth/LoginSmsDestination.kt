/*
 * Navigation destination that passes both controllers and the AuthViewModel unchanged to
 * LoginSmsPage.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavHostController

@Composable
internal fun LoginSmsDestination(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    LoginSmsPage(nav, subNav, vm)
}
