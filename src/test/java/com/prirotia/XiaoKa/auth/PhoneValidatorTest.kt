/*
 * Checks PhoneValidator: normalize drops a +86 or 0086 prefix and separators but turns "86 13800"
 * into "8613800", and isValidChinaMobile accepts the three valid inputs and rejects the six
 * invalid ones, the empty string included.
 */
package com.prirotia.XiaoKa.auth

import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneValidatorTest {
    @Test fun normalizesPrefixesAndChecksMainlandMobiles() {
        assertEquals("13800138000", PhoneValidator.normalize("+86 138-0013-8000"))
        assertEquals("13800138000", PhoneValidator.normalize("0086 13800138000"))
        assertEquals("8613800", PhoneValidator.normalize("86 13800"))
        val valid = listOf("13800138000", "+86 19912345678", "166 1234 5678")
        val invalid = listOf("12345678901", "1380013800", "138001380001", "14412345678", "19412345678", "")
        assertEquals(valid.map { true } + invalid.map { false }, (valid + invalid).map(PhoneValidator::isValidChinaMobile))
    }
}
