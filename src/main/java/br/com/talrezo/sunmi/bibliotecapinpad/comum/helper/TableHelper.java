package br.com.talrezo.sunmi.bibliotecapinpad.comum.helper;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TabelaAID;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TabelaCAPK;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TabelaCertificadosRevogados;

import java.util.Arrays;

/**
 * Builds AID, CAPK and revoked-certificate table records as fixed-width positional strings.
 */
public class TableHelper {

    /**
     * Prefixes the payload with a two-digit key, so 5 becomes "05" + payload.
     */
    public String montaTLI(int keyAID, String payload) {
        return Utils.adjustString(String.format("%02d", keyAID), 2) + payload;
    }

    /**
     * Se ICCPriority for nulo, o Default DDOL é colocado em 40 posições.
     * Caso contrário, são colocadas 16 posições do Default DDOL, 1 posição com a prioridade ICC
     * e 23 posições com zeros.
     *
     * @param tabelaAID tabela com os dados da aplicação
     * @return String referente à tabela de AID
     */
    public String montaTabelaAid(TabelaAID tabelaAID) {
        final StringBuilder payload = new StringBuilder();
        // Counts the zero padding added after the ICC priority.
        int index = 0;

        payload.append("013141");

        // IDENTIFICADOR DA REDE CREDENCIADORA
        payload.append(Utils.adjustString(String.format("%02d", tabelaAID.obtemIdentificadorRedeCredenciadora()), 2));

        // ÍNDICE DO REGISTRO NA TABELA
        payload.append(Utils.adjustString(String.format("%02d", tabelaAID.obtemIndiceRegistroTabela()), 2));

        // TAMANHO DO APPLICATION IDENTIFIER
        payload.append(Utils.adjustString(String.format("%02d", tabelaAID.obtemApplicationIdentifier().length / 2), 2));

        // APPLICATION IDENTIFIER
        payload.append(Utils.adjustString(String.format("%-32s", new String(tabelaAID.obtemApplicationIdentifier())), 32));

        // TIPO DE APLICAÇÃO CARTÃO
        payload.append(Utils.adjustString(String.format("%02d", tabelaAID.obtemTipoAplicacaoCartao()), 2));

        /*
         * ETIQUETA DEFAULT DA APLICAÇÃO
         * Com menos de 16 caracteres, é completada à direita com espaços em branco
         */
        payload.append(Utils.adjustString(String.format("%-16s", tabelaAID.obtemEtiquetaDefaultAplicacao()), 16, false));

        // QUANTIDADE DE TERMINAL APPLICATION VERSION NUMBERS
        payload.append("03");

        // VERSÃO 1 - 2 BYTES
        payload.append(Utils.adjustString(String.format("%4s", new String(tabelaAID.obtemTerminalApplicationVer1())), 4));

        // VERSÃO 2 - 2 BYTES
        payload.append(Utils.adjustString(String.format("%4s", new String(tabelaAID.obtemTerminalApplicationVer2())), 4));

        // VERSÃO 3 - 2 BYTES
        payload.append(Utils.adjustString(String.format("%4s", new String(tabelaAID.obtemTerminalApplicationVer3())), 4));

        // TERMINAL COUNTRY CODE
        payload.append(Utils.adjustString(String.format("%03d", tabelaAID.obtemTerminalCountryCode()), 3));

        // TRANSACTION CURRENCY CODE
        payload.append(Utils.adjustString(String.format("%03d", tabelaAID.obtemTransactionCurrencyCode()), 3));

        // TRANSACTION CURRENCY EXPONENT
        payload.append(Utils.adjustString(String.format("%1d", tabelaAID.obtemTransactionCurrencyExponent()), 1));

        // MERCHANT IDENTIFIER
        payload.append(Utils.adjustString(String.format("%-15s", tabelaAID.obtemMerchantIdentifier()), 15));

        // MERCHANT CATEGORY CODE
        payload.append(Utils.adjustString(String.format("%04d", tabelaAID.obtemMerchantCategoryCode()), 4));

        // TERMINAL IDENTIFICATION
        payload.append(Utils.adjustString(String.format("%-8s", tabelaAID.obtemTerminalIdentification()), 8));

        // TERMINAL CAPABILITIES
        payload.append(Utils.adjustString(String.format("%6s", new String(tabelaAID.obtemTerminalCapababilities())), 6));

        // ADITIONAL TERMINAL CAPABILITIES
        payload.append(Utils.adjustString(String.format("%10s", new String(tabelaAID.obtemAdditionalTerminalCapabilities())), 10));

        // TERMINAL TYPE
        payload.append(Utils.adjustString(String.format("%02d", tabelaAID.obtemTerminalType()), 2));

        // DEFAULT ACTION CODE
        payload.append(Utils.adjustString(String.format("%10s", new String(tabelaAID.obtemTerminalDefaultActionCode())), 10));

        // DENIAL ACTION CODE
        payload.append(Utils.adjustString(String.format("%10s", new String(tabelaAID.obtemTerminalDenialActionCode())), 10));

        // ONLINE ACTION CODE
        payload.append(Utils.adjustString(String.format("%10s", new String(tabelaAID.obtemTerminalOnlineActionCode())), 10));

        // TERMINAL FLOOR LIMIT
        payload.append(Utils.adjustString(String.format("%8s", new String(tabelaAID.obtemTerminalFloorLimit())), 8));

        // TRANSACTION CATEGORY CODE (CARACTERE DE 1)
        payload.append(Utils.adjustString(String.format("%c", Utils.treatCharInput(tabelaAID.obtemTransactionCategoryCode())), 1));

        // CONTACTLESS ZERO ACTION (CARACTERE DE 1) - 1 BYTE
        payload.append(Utils.adjustString(String.format("%c", Utils.treatCharInput(tabelaAID.obtemContactlessZeroAction())), 1));

        // CONTACTLESS MODE (CARACTERE DE 1)
        payload.append(Utils.adjustString(String.format("%c", Utils.treatCharInput(tabelaAID.obtemContactlessMode())), 1));

        // CONTACTLESS TRANSACTION LIMIT
        payload.append(Utils.adjustString(tabelaAID.obtemContactlessTransactionLimit(), 8));

        // CONTACTLESS FLOOR LIMIT
        payload.append(Utils.adjustString(tabelaAID.obtemContactlessFloorLimit(), 8));

        // CONTACTLESS_CVMRequiredLimit
        payload.append(Utils.adjustString(tabelaAID.obtemContactlessCvmRequiredLimit(), 8));

        // MAG STRIPE APPLICATION VERSION NUMBER
        payload.append(Utils.adjustString(tabelaAID.obtemMagStripeApplicationVersionNumber(), 4));

        // WHAT TO SAVE - 1 BYTE
        payload.append("0");

        // DEFAULT TDOL - 40 POSIÇÕES
        payload.append(Utils.adjustString(tabelaAID.obtemDefaultTransactionCertificateDataObjectList(), 40));

        // Caso ICCPriority seja nulo
        if (tabelaAID.obtemICCPriority() == null) {
            // With no ICC priority, the DDOL takes the whole 40-position block.
            payload.append(Utils.adjustString(tabelaAID.obtemDefaultDynamicDataAuthenticationDataObjectList(), 40));
        } else {
            // With an ICC priority, the DDOL gets 16 positions, the priority 1 and the zeros 23.
            // That still totals 40, so the fields after it keep the same offsets.
            payload.append(Utils.adjustString(tabelaAID.obtemDefaultDynamicDataAuthenticationDataObjectList(), 16));

            payload.append(Utils.adjustString(String.format("%c", Utils.treatCharInput(tabelaAID.obtemICCPriority())), 1));

            // Appends the 23 zeros that complete the 40-position block.
            while (index < 23) {
                payload.append("0"); //PREENCHE COM 23 ZEROS
                index += 1;
            }
        }

        // Fixed literal that always precedes the three contactless action codes, each adjusted to
        // 10 positions.
        payload.append("Y1Z1Y3Z3");
        payload.append(Utils.adjustString(tabelaAID.obtemTerminalDefaultActionCodeContactless(), 10));
        payload.append(Utils.adjustString(tabelaAID.obtemTerminalDenialActionCodeContactless(), 10));
        payload.append(Utils.adjustString(tabelaAID.obtemTerminalOnlineActionCodeContactless(), 10));

        return payload.toString();
    }

    /**
     * @param tabelaCAPK objeto do tipo TabelaCAPK
     * @return String referente à tabela de CAPK
     */
    public String montaTabelaCapk(TabelaCAPK tabelaCAPK) {
        // Unlike the AID record, these fields use only String.format widths. Those pad but never
        // cut, so oversized inputs lengthen the record.
        final StringBuilder payload = new StringBuilder();

        // Every CAPK record begins with this constant header.
        payload.append("016112");

        //IDENTIFICADOR DA REDE CREDENCIADORA
        payload.append(String.format("%02d", tabelaCAPK.obtemIdentificadorRedeCredenciadora()));

        //ÍNDICE DO REGISTRO NA TABELA
        payload.append(String.format("%02d", tabelaCAPK.obtemIndiceRegistroTabela()));

        //REGISTERED APPLICATION PROVIDER IDENTIFIER
        payload.append(String.format("%10s", new String(tabelaCAPK.obtemRegisteredApplicationProviderIdentifier())));

        //CERTIFICATION AUTHORITY PUBLIC KEY INDEX
        payload.append(String.format("%2s", new String(tabelaCAPK.obtemCertificationAuthorityPublicKeyIndex())));

        //HASH ALGORITHM INDICATOR
        payload.append("00");

        //TAMANHO DO PUBLIC KEY EXPONENT
        payload.append(String.format("%1d", tabelaCAPK.obtemPublicKeyExponent().length / 2));

        //PUBLIC KEY EXPONENT
        payload.append(String.format("%-6s", new String(tabelaCAPK.obtemPublicKeyExponent())).replace(' ', '0'));

        //PUBLIC KEY MODULUS LENGTH
        payload.append(String.format("%03d", tabelaCAPK.obtemPublicKeyModulus().length / 2));

        //PUBLIC KEY MODULUS
        payload.append(String.format("%-496s", new String(tabelaCAPK.obtemPublicKeyModulus())).replace(' ', '0'));

        //POSSUI CHECKSUM?
        payload.append(tabelaCAPK.obtemPublicKeyChecksum() != null ? "1" : "0");

        //PUBLIC KEY CHECKSUM
        if (tabelaCAPK.obtemPublicKeyChecksum() != null) {
            // %40s left-pads a short checksum with spaces, not zeros.
            payload.append(String.format("%40s", new String(tabelaCAPK.obtemPublicKeyChecksum())));
        } else {
            // With no checksum, 40 zeros keep the block at its fixed width.
            char[] vetor = new char[40];
            Arrays.fill(vetor, '0');
            payload.append(new String(vetor));
        }

        //42 POSIÇÕES COM ZEROS
        char[] vetor = new char[42];
        // The record ends with a 42-zero trailer.
        Arrays.fill(vetor, '0');
        payload.append(new String(vetor));

        return payload.toString();
    }

    /**
     * Revoked-certificate record: a constant header, then fields of 2, 2, 10, 2 and 6 positions.
     * The string fields are left-padded with spaces, and nothing is truncated.
     */
    public String montaTabelaRevogados(TabelaCertificadosRevogados tabelaRevogados) {
        return "010263"
                + (String.format("%02d", tabelaRevogados.obtemIdentificadorRedeCredenciadora()))
                + (String.format("%02d", tabelaRevogados.obtemIndiceRegistroTabela()))
                + (String.format("%10s", new String(tabelaRevogados.obtemRegisteredApplicationProviderIdentifier())))
                + (String.format("%2s", new String(tabelaRevogados.obtemCertificationAuthorityPublicKeyIndex())))
                + (String.format("%6s", new String(tabelaRevogados.obtemCertificateSerialNumber())));
    }
}
