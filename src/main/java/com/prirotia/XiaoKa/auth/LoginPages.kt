/*
 * Builds the login flow's pages on one shared layout. PhonePage and CodePage form the
 * phone-then-code pair, which is reused for SMS login and for phone binding. PageFrame supplies
 * the title block and InputField the rounded text box. Pages move between steps on subNav and use
 * the outer nav only to leave for home; onSignedIn picks home or binding from the login result.
 * Phone numbers are validated and normalised by PhoneValidator before they reach the view model or
 * a route.
 */
package com.prirotia.XiaoKa.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.prirotia.XiaoKa.R

private val ColorTitle = Color(0xFF000401)
private val ColorHint  = Color(0xFF9B9B9B)
private val GrayBg     = Color(0xFFF5F7F9)
private val Purple     = Color(0xFF7D6AED)

/** 手机号 + 验证码登录：先获取验证码 */
@Composable
internal fun LoginSmsPage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    // Sending the code is gated on agreement. The mobile is put into the LoginCode route's
    // {mobile} placeholder only after the send succeeds, since request calls onSent only on
    // success.
    PhonePage("验证码登录", "未注册的手机号验证后将自动注册", { LinkText("密码登录") { subNav.navigate(NavRoutes.LoginPwd) } }) { mobile ->
        vm.afterAgreement { vm.sendSmsCode(mobile) { subNav.navigate(NavRoutes.LoginCode.replace("{mobile}", mobile)) } }
    }
}

/** 手机号 + 登录密码 */
@Composable
internal fun LoginPwdPage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    // rememberSaveable keeps both fields across configuration changes.
    var phone by rememberSaveable { mutableStateOf("") }
    var pwd by rememberSaveable { mutableStateOf("") }
    PageFrame("密码登录", "使用手机号和登录密码登录") {
        PhoneInput(phone) { phone = it }
        Spacer(Modifier.height(16.dp))
        InputField(pwd, { pwd = it }, "请输入登录密码", KeyboardType.Password, password = true)
        Spacer(Modifier.height(32.dp))
        // The button is enabled only for a valid phone and a non-empty password; the password is
        // sent exactly as typed.
        PrimaryButtonImage("登录", PhoneValidator.isValidChinaMobile(phone) && pwd.isNotEmpty(), 48.dp) {
            val mobile = PhoneValidator.normalize(phone)
            // mobile is fixed when the button is pressed, but pwd is read through its state when
            // the action runs, which may be later if the action is parked behind the agreement
            // dialog.
            vm.afterAgreement { vm.loginByPassword(mobile, pwd) { onSignedIn(nav, subNav, it) } }
        }
        // Pops back to the SMS page, which is the only page that opens this one.
        LinkText("验证码登录") { subNav.popBackStack() }
    }
}

@Composable
internal fun LoginCodePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel, mobile: String) {
    // Login by code is not gated again, because the code was sent only after the agreement step on
    // the previous page.
    CodePage(subNav, mobile, "登录") { code -> vm.loginBySms(mobile, code) { onSignedIn(nav, subNav, it) } }
}

/** 账号还没有绑定手机号时进入 */
@Composable
internal fun BindPhonePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel) {
    // Binding sends its code without the agreement gate and shows no link below the button.
    PhonePage("绑定手机号", "为了你的账号安全，请绑定手机号", {}) { mobile ->
        vm.sendSmsCode(mobile) { subNav.navigate(NavRoutes.BindCode.replace("{mobile}", mobile)) }
    }
}

@Composable
internal fun BindCodePage(nav: NavController, subNav: NavHostController, vm: AuthViewModel, mobile: String) {
    // On success the outer nav leaves the whole login graph; this step is reached only after a
    // sign-in has already saved the token.
    CodePage(subNav, mobile, "绑定") { code -> vm.bindPhone(mobile, code) { goHome(nav) } }
}

/** 已绑定手机号就进首页，否则先去绑定 */
private fun onSignedIn(nav: NavController, subNav: NavHostController, phoneBound: Boolean) {
    // With phoneBound false the user stays inside the login screen, because BindPhone is pushed
    // onto subNav.
    if (phoneBound) goHome(nav) else subNav.navigate(NavRoutes.BindPhone)
}

// 进首页并清掉整个登录页
private fun goHome(nav: NavController) = nav.navigate(NavRoutes.Home) { popUpTo(NavRoutes.Login) { inclusive = true } }

/** 输入手机号，校验通过才能获取验证码；onGetCode 收到规整后的号码 */
@Composable
private fun PhonePage(title: String, sub: String, link: @Composable () -> Unit, onGetCode: (String) -> Unit) {
    var phone by rememberSaveable { mutableStateOf("") }
    PageFrame(title, sub) {
        PhoneInput(phone) { phone = it }
        Spacer(Modifier.height(32.dp))
        // The number is normalised again here, so onGetCode receives the cleaned value rather than
        // the raw field text.
        PrimaryButtonImage("获取验证码", PhoneValidator.isValidChinaMobile(phone), 48.dp) {
            onGetCode(PhoneValidator.normalize(phone))
        }
        link()
    }
}

@Composable
private fun CodePage(subNav: NavHostController, mobile: String, action: String, onSubmit: (String) -> Unit) {
    var code by rememberSaveable { mutableStateOf("") }
    PageFrame("输入验证码", "验证码已发送至 +86 $mobile", onBack = { subNav.popBackStack() }) {
        // Non-digits are dropped as they are typed or pasted, so the code holds only digits.
        InputField(code, { code = it.filter(Char::isDigit) }, "请输入验证码", KeyboardType.Number)
        Spacer(Modifier.height(32.dp))
        PrimaryButtonImage(action, code.isNotEmpty(), 48.dp) { onSubmit(code) }
    }
}

@Composable
private fun PageFrame(title: String, sub: String, onBack: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The title area is a fixed 56dp row whether or not a back icon is drawn, so pages with and
    // without onBack line up.
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
        Box(Modifier.height(56.dp), contentAlignment = Alignment.CenterStart) {
            if (onBack != null) {
                Image(painterResource(R.drawable.ic_back), contentDescription = "返回", modifier = Modifier.size(18.dp).clickable { onBack() })
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(title, color = ColorTitle, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(sub, color = ColorHint, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))
        content()
    }
}

@Composable
private fun PhoneInput(phone: String, onChange: (String) -> Unit) {
    InputField(phone, onChange, "请输入手机号", KeyboardType.Phone)
    // 位数够了仍不合法时说明原因
    if (PhoneValidator.normalize(phone).length >= 11 && !PhoneValidator.isValidChinaMobile(phone)) {
        Text("请输入正确的手机号", color = Color(0xFFE5484D), fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, top = 6.dp))
    }
}

@Composable
private fun InputField(value: String, onValueChange: (String) -> Unit, hint: String, keyboardType: KeyboardType, password: Boolean = false) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp)).background(GrayBg).padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = ColorTitle, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Purple),
            modifier = Modifier.fillMaxWidth()
        )
        // The hint is drawn over the empty field as a second child of the Box, because
        // BasicTextField has no placeholder of its own.
        if (value.isEmpty()) Text(hint, color = ColorHint, fontSize = 16.sp)
    }
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    Text(text, color = Purple, fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp).clickable { onClick() })
}

/** 渐变圆角主按钮，不可用时变淡且不响应点击 */
@Composable
internal fun PrimaryButtonImage(text: String, enabled: Boolean, height: Dp, onClick: () -> Unit) {
    // A corner radius of half the height makes the ends fully round for any height passed in.
    Box(
        Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2))
            .background(Brush.linearGradient(listOf(Color(0xFF5E73EA), Color(0xFFB15DF3))), alpha = if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** 灰色圆角次按钮 */
@Composable
internal fun SecondaryGrayButton(text: String, height: Dp, onClick: () -> Unit) {
    // Uses the same pill shape as the primary button, but it is always clickable.
    Box(
        Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2)).background(Color(0xFFF2F3F5)).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color(0xFF666666), fontSize = 16.sp)
    }
}
