/*
 * Checks Chinese mobile numbers: non-digits and a country prefix are stripped, then length, prefix
 * pattern and all-same-digit numbers are tested.
 */
package com.prirotia.XiaoKa.auth

object PhoneValidator {
    private val CN_MOBILE_REGEX =
        Regex("^1(3\\d|4[5-9]|5[0-35-9]|6[2567]|7[0-8]|8\\d|9[0-35-9])\\d{8}$")

    fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            digits.startsWith("0086") -> digits.removePrefix("0086")
            // The length check keeps an 11-digit number beginning with 86 whole; +86 138xxxxxxxx
            // gives 13 digits and loses the prefix.
            digits.startsWith("86") && digits.length > 11 -> digits.removePrefix("86")
            else -> digits
        }
    }

    private fun looksFake(num: String) = num.all { it == num.first() } // 111... / 000... 等

    fun isValidChinaMobile(raw: String): Boolean {
        val m = normalize(raw)
        if (m.length != 11) return false
        if (!CN_MOBILE_REGEX.matches(m)) return false
        if (looksFake(m)) return false
        return true
    }
}
