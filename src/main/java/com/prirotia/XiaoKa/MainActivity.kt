/*
 * Hosts the whole app in one Compose NavHost that starts on the splash route. Both view models are
 * obtained here, outside the NavHost, so they are scoped to the activity and every route that
 * takes one shares the same instance.
 */
package com.prirotia.XiaoKa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.auth.NavRoutes
import com.prirotia.XiaoKa.chat.ChatViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            val chatVm: ChatViewModel = viewModel()
            val authVm: AuthViewModel = viewModel()
            // Builds an optional route argument of string type that may be null; it is used for
            // the update URL and the session id.
            val optional = { name: String -> navArgument(name) { type = NavType.StringType; nullable = true } }
            NavHost(navController, startDestination = NavRoutes.Splash) {
                // Each route factory takes the controller and view models, and its result is
                // invoked with the destination's scope and back stack entry.
                composable(NavRoutes.Splash) { SplashRoute(navController, authVm)(this, it) }
                composable(NavRoutes.UpdateGate, listOf(optional("url"))) { UpdateGateRoute(navController)(this, it) }
                composable(NavRoutes.Login) { LoginRoute(navController, authVm)(this, it) }
                composable(NavRoutes.Home) { NewChatRoute(navController, chatVm, authVm)(this, it) }
                composable(NavRoutes.HomeWithArg, listOf(optional("sessionId"))) { ChatSessionRoute(navController, chatVm, authVm)(this, it) }
                composable(NavRoutes.History) { HistoryRoute(navController)(this, it) }
                composable(NavRoutes.ShareLong) { ShareLongImageRoute(navController, chatVm)(this, it) }
                // Here url sits in the path and gets no navArgument, so it keeps the default
                // string type rather than the optional one above.
                composable("webview/{url}") { WebViewRoute(navController, authVm, chatVm)(this, it) }
            }
        }
    }
}
