/*
 * Full-screen page with a back-arrow bar and a WebView that loads url with extra request headers
 * taken from the two view models. The WebView is built once in AndroidView's factory, so the url
 * and headers are fixed at first composition, and a later change to url does not reload the page.
 * JavaScript is enabled, and a plain WebViewClient keeps link navigation inside this WebView.
 */
package com.prirotia.XiaoKa.h5

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.R
import com.prirotia.XiaoKa.auth.AuthViewModel
import com.prirotia.XiaoKa.chat.ChatViewModel

/** 网页页：顶部返回，下面是加载 url 的 WebView */
@Composable
fun WebViewScreen(navController: NavHostController, url: String, authVm: AuthViewModel, chatVm: ChatViewModel) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Box(
            Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Image(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier.size(18.dp).clickable { navController.popBackStack() }
            )
        }
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = WebViewClient()
                    // 页面请求带上登录 token（同 Api 的 Bearer 头）和当前会话 id
                    val headers = mutableMapOf("sessionId" to chatVm.ensureSessionId())
                    // Without a token the page is still loaded, with the session id header only.
                    authVm.token.value?.let { headers["Authorization"] = "Bearer $it" }
                    loadUrl(url, headers)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
    }
}
