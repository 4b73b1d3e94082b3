/*
 * Route strings for navigation; braced names are arguments, filled in the path or after the
 * question mark.
 */
package com.prirotia.XiaoKa.auth

object NavRoutes {
    const val BindPhone = "bind_phone"
    /**
     * The {mobile} placeholder is what the bind-code content reads back as the mobile argument.
     */
    const val BindCode  = "bind_code/{mobile}"
    const val Splash = "splash"
    const val Login = "login"
    const val LoginPwd  = "login_pwd"   // 手机号 + 登录密码
    const val LoginSms  = "login_sms"   // 手机号 + 验证码登录
    const val LoginCode = "login_code/{mobile}"
    const val Home  = "home"
    const val HomeWithArg = "home?sessionId={sessionId}"            // 显式带参数
    const val UpdateGate = "updateGate?url={url}"
    const val History = "history"
    const val ShareLong = "share_long"
}
