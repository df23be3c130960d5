/*
 * Checks CPF and CNPJ check-digit validation: a CPF passes with or without its dots and dash, and
 * a wrong verifier or a ten-digit CPF fails.
 */
package br.com.telsalix.sgbr3.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CpfCnpjUtilsTest {
    @Test
    fun cpfWithRightVerifiersPassesMaskedOrNot() {
        assertTrue(CpfCnpjUtils.isCPFValid("529.982.247-25"))
        assertTrue(CpfCnpjUtils.isCPFValid("52998224725"))
        assertFalse(CpfCnpjUtils.isCPFValid("529.982.247-24"))
        assertFalse(CpfCnpjUtils.isCPFValid("5299822472"))
    }

    @Test
    fun cnpjChecksBothVerifiers() {
        assertTrue(CpfCnpjUtils.isCNPJValid("11222333000181"))
        assertFalse(CpfCnpjUtils.isCNPJValid("11222333000180"))
        // Only the 13th digit, the first verifier, changes here, so the first verifier is checked
        // even when the last digit is left as it was.
        assertFalse(CpfCnpjUtils.isCNPJValid("11222333000191"))
    }
}
