/*
 * Shows the app name while the update check runs, then replaces itself with the update gate, home
 * or login. The home test only checks whether a token is stored, not whether the backend still
 * accepts it.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.R
import java.net.URLEncoder

/** 启动页：先检查更新，再按是否已登录去首页或登录页；自身不留在返回栈里 */
@Composable
fun SplashScreen(navController: NavHostController, authVm: AuthViewModel) {
    LaunchedEffect(Unit) {
        authVm.checkUpdate { updateUrl ->
            val route = when {
                // The URL is form-encoded so characters such as slashes and ampersands survive as
                // a single query value of the updateGate route.
                updateUrl != null -> "updateGate?url=" + URLEncoder.encode(updateUrl, "UTF-8")
                authVm.token.value != null -> NavRoutes.Home
                else -> NavRoutes.Login
            }
            navController.navigate(route) { popUpTo(NavRoutes.Splash) { inclusive = true } }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.app_name), color = Color(0xFF7D6AED), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}
