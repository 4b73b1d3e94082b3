/*
 * Hosts the login flow. An inner NavHost switches between the SMS, password, code and binding
 * pages, and the outer controller is passed down so pages can leave for home. The agreement row
 * appears only on the two entry pages and toggles authVm.agreed. When afterAgreement has parked an
 * action, a dialog runs it once the user agrees. While the screen is shown, the soft input mode is
 * set to resize.
 */
package com.prirotia.XiaoKa.auth

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.prirotia.XiaoKa.R

/** 登录：内嵌一个 NavHost（验证码 / 密码 / 输入验证码 / 绑定手机号），底部是协议勾选 */
@Composable
fun LoginScreen(navController: NavHostController, authVm: AuthViewModel) {
    // The cast assumes the composition is hosted directly in an Activity.
    val activity = LocalContext.current as Activity
    // 登录页显示期间键盘弹出时缩放内容，离开时还原原来的模式
    DisposableEffect(Unit) {
        val oldMode = activity.window.attributes.softInputMode
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The value returned here is the effect's disposal result, and it receives the mode that
        // was read before the change.
        SoftInputModeRestorer(activity, oldMode)
    }
    val subNav = rememberNavController()
    val current by subNav.currentBackStackEntryAsState()
    val agreed by authVm.agreed.collectAsState()
    val pending by authVm.pendingSignIn.collectAsState()
    // remember keeps the two bind destinations' content across recompositions, so NavHost gets the
    // same objects each time.
    val bindPhone = remember { LoginScreenBindPhoneContent(navController, subNav, authVm) }
    val bindCode = remember { LoginScreenBindCodeContent(navController, subNav, authVm) }

    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        NavHost(subNav, startDestination = NavRoutes.LoginSms, modifier = Modifier.weight(1f)) {
            composable(NavRoutes.LoginSms) { LoginSmsDestination(navController, subNav, authVm) }
            composable(NavRoutes.LoginPwd) { LoginPwdDestination(navController, subNav, authVm) }
            // Only this destination receives the back stack entry, whose route carries the mobile
            // that LoginSmsPage filled in.
            composable(NavRoutes.LoginCode) { LoginCodeDestination(navController, subNav, authVm, it) }
            composable(NavRoutes.BindPhone) { bindPhone(this, it) }
            composable(NavRoutes.BindCode) { bindCode(this, it) }
        }
        val route = current?.destination?.route
        // The row is hidden on the code and binding pages. Before the sub back stack has an entry,
        // route is null and the row is hidden as well.
        if (route == NavRoutes.LoginSms || route == NavRoutes.LoginPwd) {
            AgreementRow(agreed) { authVm.agreed.value = !agreed }
        }
    }

    // 未勾选协议就登录时弹出；同意后勾选并继续刚才的登录
    if (pending != null) {
        // Dismissing drops the parked action without agreeing, so the user has to press the button
        // again.
        Dialog(onDismissRequest = { authVm.pendingSignIn.value = null }) {
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
                // onAgree reads the parked action before clearing pendingSignIn so it can still
                // run after the dialog closes. It also sets agreed so later sign-ins skip the
                // dialog.
                AgreePolicyDialogContent(
                    hostNav = navController,
                    onAgree = {
                        val action = authVm.pendingSignIn.value
                        authVm.agreed.value = true
                        authVm.pendingSignIn.value = null
                        action?.invoke()
                    },
                    onDismiss = { authVm.pendingSignIn.value = null }
                )
            }
        }
    }
}

@Composable
private fun AgreementRow(agreed: Boolean, onToggle: () -> Unit) {
    // The whole row is the tap target, not only the circle.
    Row(
        Modifier.fillMaxWidth().clickable { onToggle() }.padding(horizontal = 32.dp, vertical = 24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (agreed) {
            Image(painterResource(R.drawable.ic_check_green), contentDescription = "已同意", modifier = Modifier.size(16.dp))
        } else {
            Box(Modifier.size(16.dp).border(1.dp, Color(0xFFA8ACB1), CircleShape))
        }
        Spacer(Modifier.width(6.dp))
        Text("我已阅读并同意《用户协议》和《隐私政策》", color = Color(0xFF7E7E7E), fontSize = 12.sp)
    }
}
