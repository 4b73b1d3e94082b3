/*
 * Shows the update gate screen. It reads the URL-encoded "url" argument, decodes it as UTF-8 and
 * passes the result to UpdateGateScreen as the download URL.
 */
package com.prirotia.XiaoKa

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.auth.UpdateGateScreen
import java.net.URLDecoder

internal class UpdateGateRoute(
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // If the bundle or key is missing, the value becomes "" instead of null.
    val encodedUrl = backStackEntry.arguments?.getString("url") ?: ""
    // The decoder turns "%2F" into "/" and "+" into a space. A malformed escape such as "%G1"
    // throws IllegalArgumentException.
    val downloadUrl = URLDecoder.decode(encodedUrl, "UTF-8")

    UpdateGateScreen(
      navController = navController,
      downloadUrl = downloadUrl,
    )
  }
}
