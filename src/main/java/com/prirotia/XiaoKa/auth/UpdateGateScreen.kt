/*
 * Shows a full-screen update notice with the download URL and a button that hands the URL to
 * whichever app handles ACTION_VIEW. The screen offers no way onward into the app.
 */
package com.prirotia.XiaoKa.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/** 强制更新页：提示必须更新，按钮用浏览器打开下载地址 */
@Composable
fun UpdateGateScreen(navController: NavHostController, downloadUrl: String) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("发现新版本", color = Color(0xFF000401), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("当前版本已停止使用，请更新后继续使用", color = Color(0xFF7E7E7E), fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // The URL is shown exactly as received from the route argument.
        Text(downloadUrl, color = Color(0xFF7D6AED), fontSize = 12.sp)
        Spacer(Modifier.height(32.dp))
        PrimaryButtonImage("立即更新", true, 48.dp) {
            // Uri.parse does not validate its input, so the string is opened as given; the button
            // is always enabled.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
        }
    }
}
