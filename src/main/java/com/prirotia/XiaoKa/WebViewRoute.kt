/*
 * Shows the in-app web view. It decodes the optional "url" argument, or uses a fixed page name
 * when the argument is missing, and passes the URL with the nav controller and both shared view
 * models to WebViewScreen.
 */
package com.prirotia.XiaoKa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.chat.ChatViewModel
import com.prirotia.XiaoKa.h5.WebViewScreen
import java.net.URLDecoder

internal class WebViewRoute(
  private val navController: NavHostController,
  private val authVm: AuthViewModel,
  private val chatVm: ChatViewModel,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Get URL from navigation arguments (URL-encoded)
    val encodedUrl = backStackEntry.arguments?.getString("url")
    // Decoding runs only when the argument is present. A null argument skips decoding and falls
    // back to "index.html". An encoded value such as "a%20b.html" decodes to "a b.html".
    val url = encodedUrl?.let { URLDecoder.decode(it, "UTF-8") }
      ?: "index.html"  // Default fallback

    // The auth and chat view models are the shared instances from the constructor, not ones scoped
    // to this destination.
    WebViewScreen(
      navController = navController,
      url = url,
      authVm = authVm,
      chatVm = chatVm,
    )
  }
}
