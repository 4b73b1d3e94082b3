/*
 * Renders the body of a consent dialog: a title, a paragraph in which each of two link phrases
 * appears twice, and agree and decline buttons that just call the supplied callbacks. Link phrases
 * carry string annotations tagged "policy". A tap looks up the annotation at the tapped character
 * offset, and openPolicy turns its item into a web page route pushed on hostNav. The dialog keeps
 * no state of its own.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import java.net.URLEncoder

@Composable
internal fun AgreePolicyDialogContent(
    hostNav: NavController,
    onAgree: () -> Unit,
    onDismiss: () -> Unit
) {
    // Both colors are also reused by the ClickableText base style below, so any unstyled text
    // matches the plain spans.
    val textColor = Color(0xFF7E7E7E)
    val linkColor = Color(0xFF7D6AED)

    val policyText = buildAnnotatedString {
        withStyle(ParagraphStyle(lineHeight = 20.sp)) {
            withStyle(SpanStyle(color = textColor, fontSize = 13.sp)) { append("请你务必认真阅读、充分理解") }
            // Each push is closed by the pop after the link span, so only the bracketed phrase is
            // clickable; dropping a pop would extend the annotation over the plain text that
            // follows.
            pushStringAnnotation("policy", "user")
            withStyle(SpanStyle(color = linkColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)) { append("《用户协议》") }
            pop()
            withStyle(SpanStyle(color = textColor, fontSize = 13.sp)) { append("和") }
            pushStringAnnotation("policy", "privacy")
            withStyle(SpanStyle(color = linkColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)) { append("《隐私政策》") }
            pop()
            withStyle(SpanStyle(color = textColor, fontSize = 13.sp)) { append("各条款。包括但不限于：为了向你提供数据，分享等服务所获取的权限信息。你可以阅读") }
            pushStringAnnotation("policy", "user")
            withStyle(SpanStyle(color = linkColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)) { append("《用户协议》") }
            pop()
            withStyle(SpanStyle(color = textColor, fontSize = 13.sp)) { append("和") }
            pushStringAnnotation("policy", "privacy")
            withStyle(SpanStyle(color = linkColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)) { append("《隐私政策》") }
            pop()
            withStyle(SpanStyle(color = textColor, fontSize = 13.sp)) { append("了解详细信息") }
        }
    }

    // Padding is applied outside widthIn, so with 23 dp on each side the column spans 326 to 366
    // dp overall.
    Column(
        modifier = Modifier
            .padding(horizontal = 23.dp, vertical = 23.dp)
            .widthIn(min = 280.dp, max = 320.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "服务协议", color = Color(0xFF222222), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))

        ClickableText(
            text = policyText,
            style = TextStyle(color = textColor, fontSize = 13.sp, lineHeight = 20.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
            onClick = { offset ->
                val annotation = policyText.getStringAnnotations(tag = "policy", start = offset, end = offset).firstOrNull()
                when (annotation?.item) {
                    "user" -> openPolicy(hostNav, 2)
                    "privacy" -> openPolicy(hostNav, 1)
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(16.dp))
        PrimaryButtonImage("同意并继续", true, 44.dp, onAgree)
        Spacer(Modifier.height(8.dp))
        SecondaryGrayButton("暂不同意", 44.dp, onDismiss)

    }
}

// type 2 opens the user agreement, type 1 the privacy policy
private fun openPolicy(hostNav: NavController, type: Int) {
    // The full address is encoded so its slashes, question mark and equals sign stay inside one
    // route argument instead of being read as route structure.
    val encoded = URLEncoder.encode("https://app.example/pages/set/privacyPolicy?type=$type", "UTF-8")
    hostNav.navigate("webview/$encoded")
}
