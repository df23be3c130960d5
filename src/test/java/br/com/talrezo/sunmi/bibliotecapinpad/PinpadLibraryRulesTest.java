/*
 * Pins down the text and byte formats of the pinpad library. It covers the command and answer
 * frames with their CRC, the splitting of command parameters, the fixed-width AID and CAPK table
 * records, and the GO ON CHIP input fields and response parsing. It also checks the result-code
 * mapping and the padding helpers. Each test builds its input in memory and compares exact strings
 * or bytes, so any change in the width or order of a field fails an assertion.
 */
package br.com.talrezo.sunmi.bibliotecapinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.calnolio.selvetix.hal.sunmi.utils.CRC16;
import br.com.calnolio.selvetix.hal.sunmi.utils.Utils;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.helper.GOCHelper;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.helper.Inputs;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.helper.RetornoPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.comum.helper.TableHelper;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TabelaAID;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TabelaCAPK;
import br.com.talrezo.sunmi.bibliotecapinpad.entradas.EntradaComandoGoOnChip;
import br.com.talrezo.sunmi.bibliotecapinpad.saidas.SaidaComandoGoOnChip;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** Frames, CRC, tables, GO ON CHIP input/output and result codes of the pinpad library. */
public class PinpadLibraryRulesTest {

    /**
     * A frame is the 0x16 start byte, the command text and the ETB byte 0x17, followed by the two
     * CRC bytes.
     */
    @Test
    public void framesCarryTheCcittCrcOfDataAndEtbHighByteFirst() {
        // CRC-16/CCITT (0x1021, initial 0) of "OPN" + ETB is 0xA8A9
        assertArrayEquals(new byte[]{0x16, 'O', 'P', 'N', 0x17, (byte) 0xA8, (byte) 0xA9}, Utils.montaInput("OPN"));
        // calculateCRC returns the checksum as a two-byte array, high byte first.
        assertArrayEquals(new byte[]{(byte) 0xCA, (byte) 0xEE}, CRC16.calculateCRC("GIN00200"));
        // the pinpad's answer frames carry the same CRC
        byte[] answer = AcessoDiretoPinpad.quadro("GIN", 0, "");
        byte[] expected = Utils.montaInput("GIN000");
        assertArrayEquals(expected, answer);
    }

    @Test
    public void commandParametersAreSplitByTheirLengths() {
        // After the three-letter command, each parameter is a three-digit length followed by that
        // many characters: 002 gives "ab", 000 gives an empty string and 003 gives "xyz". A bare
        // command yields an empty array.
        assertArrayEquals(new String[]{"ab", "", "xyz"}, AcessoDiretoPinpad.parametros("GOC002ab000003xyz"));
        assertArrayEquals(new String[0], AcessoDiretoPinpad.parametros("OPN"));
        // With data, the answer is the command, the result code as three digits (013), the data
        // length as three digits (010) and then the data. That makes 19 characters, read from
        // offset 1 to skip the start byte.
        assertEquals("GCR013010ABCDEFGHIJ", new String(AcessoDiretoPinpad.quadro("GCR", 13, "ABCDEFGHIJ"), 1, 19, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aidRecordKeepsItsWidthWithOrWithoutIccPriority() {
        TabelaAID aid = new TabelaAID();
        aid.informaIdentificadorRedeCredenciadora(3);
        aid.informaIndiceRegistroTabela(1);
        aid.informaApplicationIdentifier("A0000000041010");
        aid.informaEtiquetaDefaultAplicacao("MASTERCARD");
        aid.informaTerminalApplicationVersions("0002", "0002", "0002");
        aid.informaDefaultDynamicDataAuthenticationDataObjectList("9F3704");
        aid.informaTerminalCountryCode(76);
        aid.informaTransactionCurrencyCode(986);
        aid.informaTransactionCurrencyExponent(2);
        aid.informaMerchantIdentifier("LOJA1");
        // The same TabelaAID is serialized twice, once before and once after ICC priority is set,
        // to show that the priority does not change the record's width.
        String semPrioridade = new TableHelper().montaTabelaAid(aid);
        aid.informaICCPriority('1');
        String comPrioridade = new TableHelper().montaTabelaAid(aid);
        assertEquals(semPrioridade.length(), comPrioridade.length());
        // After the leading digits come the network id 3 as "03", the index 1 as "01" and the AID
        // length in bytes as "07" (14 hex characters). The AID is space-padded to 32 characters,
        // followed by "00" and the label space-padded to 16.
        assertTrue(semPrioridade.startsWith("013141" + "03" + "01" + "07" + "A0000000041010                  " + "00" + "MASTERCARD      "));
        // the currency exponent takes one position, so the merchant id follows it at once
        assertTrue(semPrioridade.contains("03" + "000200020002" + "076" + "986" + "2" + "LOJA1          "));
        // The DDOL field is the 40 characters just before the "Y1Z1Y3Z3" text, at the same offset
        // in both records.
        int ddol = semPrioridade.indexOf("Y1Z1Y3Z3") - 40;
        assertEquals("00000000000000000000000000000000009F3704", semPrioridade.substring(ddol, ddol + 40));
        // Without priority, "9F3704" is right-aligned in zeros over all 40 characters. With
        // priority, it is right-aligned in 16, the priority '1' follows, and 23 zeros fill the
        // rest: 16 + 1 + 23 = 40.
        assertEquals("00000000009F37041" + "00000000000000000000000", comPrioridade.substring(ddol, ddol + 40));
        // The two-digit length written is the number passed in (5), not the length of "abc".
        assertEquals("05abc", new TableHelper().montaTLI(5, "abc"));
    }

    @Test
    public void capkRecordPadsKeyAndFillsAbsentChecksumWithZeros() {
        String comChecksum = new TableHelper().montaTabelaCapk(new TabelaCAPK(3, 2, "A000000004", "F1", "03", "C1C2", "AABB"));
        String semChecksum = new TableHelper().montaTabelaCapk(new TabelaCAPK(3, 2, "A000000004", "F1", "03", "C1C2", null));
        assertEquals(comChecksum.length(), semChecksum.length());
        // The exponent "03" is zero-padded on the right to six characters, and the modulus is
        // preceded by its length in bytes as three digits ("C1C2" is 2 bytes, so 002).
        assertTrue(comChecksum.startsWith("0161120302A000000004F1" + "00" + "1" + "030000" + "002" + "C1C2"));
        // The checksum-present flag sits just before the last 82 characters: a 40-character
        // checksum area followed by 42 more.
        int flag = comChecksum.length() - 42 - 40 - 1;
        assertEquals('1', comChecksum.charAt(flag));
        assertEquals('0', semChecksum.charAt(flag));
        // Without a checksum, the flag is '0' and all 82 trailing characters are zeros.
        assertTrue(semChecksum.endsWith(new String(new char[82]).replace('\0', '0')));
    }

    @Test
    public void goOnChipInputAndResponse() {
        EntradaComandoGoOnChip entrada = new EntradaComandoGoOnChip(1500, 0, false, true,
                EntradaComandoGoOnChip.ModoCriptografia.DUKPT_3DES, 4, null, "9F279F26".getBytes(StandardCharsets.ISO_8859_1));
        Map<Inputs, String> inputs = GOCHelper.goOnChipInputHelper(entrada);
        // Both amounts are zero-padded to 12 digits (1500 and 0), then come one-character fields,
        // then the key index 4 as "04"; 30 characters in all.
        assertEquals("000000001500" + "000000000000" + "0" + "1" + "1" + "3" + "04", inputs.get(Inputs.INPUT).substring(0, 30));
        // The tag list is hex text, and its three-digit length counts bytes: 8 hex characters give
        // 004.
        assertEquals("004" + "9F279F26", inputs.get(Inputs.TAGS_EMV));
        // given or not, the risk-management section is 20 wide: floor limit and threshold take 8 each
        String comRisco = GOCHelper.goOnChipInputHelper(new EntradaComandoGoOnChip(1500, 0, false, true,
                EntradaComandoGoOnChip.ModoCriptografia.DUKPT_3DES, 4,
                new EntradaComandoGoOnChip.ParametrosTerminalRiskManagement("1000", 20, "500", 50), null)).get(Inputs.INPUT);
        // Supplying ParametrosTerminalRiskManagement must not change the total length of INPUT,
        // because the section is written at a fixed width either way.
        assertEquals(inputs.get(Inputs.INPUT).length(), comRisco.length());

        String pin = "0123456789ABCDEF", ksn = "FFFF9876543210E00001";
        // The response is read by position: single-character fields for the EMV result, the
        // signature and the PIN mode, a two-character field, a flag, a 16-hex-character PIN block,
        // a 20-hex-character KSN, and then EMV data preceded by its three-digit byte count.
        SaidaComandoGoOnChip saida = GOCHelper.goOnChipResp("2" + "1" + "1" + "00" + "1" + pin + ksn + "002" + "9F27",
                new SaidaComandoGoOnChip());
        assertEquals(SaidaComandoGoOnChip.ResultadoProcessamentoEMV.TRANSACAO_REQUER_APROVACAO_ONLINE, saida.obtemResultadoProcessamentoEMV());
        assertTrue(saida.deveColetarAssinatura());
        assertEquals(SaidaComandoGoOnChip.ModoCapturaPIN.PIN_VERIFICADO_OFFLINE, saida.obtemModoCapturaPIN());
        assertArrayEquals(new byte[]{(byte) 0x9F, 0x27}, saida.obtemDadosEMV());
        // 16 hex characters become 8 bytes.
        assertEquals(8, saida.obtemPinCriptografado().length);
        // A response too short to hold its fields yields null instead of a partly filled
        // SaidaComandoGoOnChip.
        assertNull(GOCHelper.goOnChipResp("20", new SaidaComandoGoOnChip()));
    }

    @Test
    public void resultCodesAndFieldAdjustment() {
        assertEquals(CodigosRetorno.OK, RetornoPinpad.parseCodigoRetorno(0));
        assertEquals(CodigosRetorno.OPERACAO_CANCELADA, RetornoPinpad.parseCodigoRetorno(13));
        // Any code without an entry maps to ERRO_DESCONHECIDO, as 99 does here.
        assertEquals(CodigosRetorno.ERRO_DESCONHECIDO, RetornoPinpad.parseCodigoRetorno(99));
        // By default adjustString zero-pads on the left. With false it space-pads on the right.
        // Input longer than the width keeps its first characters.
        assertEquals("0042", br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.adjustString("42", 4));
        assertEquals("AB  ", br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.adjustString("AB", 4, false));
        assertEquals("ABCD", br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.adjustString("ABCDEF", 4));
        // Trailing spaces and NUL bytes are dropped.
        assertEquals("SUNMI", br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.parseString("SUNMI   \0\0".getBytes()));
        // Hex digits are accepted in either case.
        assertTrue(Arrays.equals(new byte[]{0x0A, (byte) 0xFF},
                br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils.hexStringToByteArray("0aFF")));
    }
}
