/*
 * Checks the result enum's fromCode lookup: known codes, the INTERNAL_ERROR fallback for unknown
 * codes, that no two entries share a code, and sample description texts.
 */
package br.com.telsalix.sgbr3.activity

import org.junit.Assert.assertEquals
import org.junit.Test

class CliSiTefResultTest {
    @Test
    fun codesMapToTheirResultAndUnknownCodesToInternalError() {
        assertEquals(CliSiTefResult.SUCCESS, CliSiTefResult.fromCode(0))
        assertEquals(CliSiTefResult.INVALID_DATA, CliSiTefResult.fromCode(11))
        assertEquals(CliSiTefResult.OPERATION_CANCELLED_USER, CliSiTefResult.fromCode(-6))
        assertEquals(CliSiTefResult.TRANSACTION_DENIED_SITEEF, CliSiTefResult.fromCode(-40))
        // no data back from m-SiTef is read as 101, which no entry has
        assertEquals(CliSiTefResult.INTERNAL_ERROR, CliSiTefResult.fromCode(101))
        // The code 4 is also unmapped, so it falls back to INTERNAL_ERROR as 101 does.
        assertEquals(CliSiTefResult.INTERNAL_ERROR, CliSiTefResult.fromCode(4))
    }

    @Test
    fun codesAreUniqueSoEachResultIsReachable() {
        // If two entries shared a code, fromCode could return only one of them, and the other
        // would fail this equality.
        for (r in CliSiTefResult.values()) assertEquals(r, CliSiTefResult.fromCode(r.code))
    }

    @Test
    fun descriptionsTellTheOutcome() {
        assertEquals("Operação realizada com sucesso", CliSiTefResult.SUCCESS.getDescription())
        assertEquals("Negada pelo autorizador.", CliSiTefResult.DENIED_BY_AUTHORIZER.getDescription())
        assertEquals("Dados inválidos passados pela automação.", CliSiTefResult.INVALID_DATA.getDescription())
    }
}
