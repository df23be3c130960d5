package br.com.talrezo.sunmi.bibliotecapinpad.comum.helper;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.util.Utils;
import br.com.talrezo.sunmi.bibliotecapinpad.entradas.EntradaComandoGoOnChip;
import br.com.talrezo.sunmi.bibliotecapinpad.saidas.SaidaComandoGoOnChip;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the GO ON CHIP input strings and parses the response into a SaidaComandoGoOnChip.
 */
public class GOCHelper {

    /**
     * Holds the tag list built by the latest goOnChipInputHelper call. Every call overwrites it,
     * so getTagsEMV reflects only the last input built.
     */
    private static String tagsEMV;

    public static String getTagsEMV() {
        return tagsEMV;
    }

    /**
     * The input is a positional string. String.format pads but never truncates, so a value wider
     * than its field shifts every later position.
     */
    public static Map<Inputs, String> goOnChipInputHelper(EntradaComandoGoOnChip goOnChip) {
        Map<Inputs, String> inputs = new HashMap<>();
        StringBuilder stringBuilderInput = new StringBuilder();

        //Carregando o campo onValorTotal de 12 posições
        stringBuilderInput.append(String.format("%012d", goOnChip.obtemValorTotal()));
        //Carregando o campo onValorTroco de 12 posições
        stringBuilderInput.append(String.format("%012d", goOnChip.obtemValorTroco()));
        //Carregando o campo flags de 1 posição
        stringBuilderInput.append(goOnChip.panNaListaExcecao() ? "1" : "0");
        //Carregando o campo forcarOnline de 1 posição
        stringBuilderInput.append(goOnChip.forcaTransacaoOnline() ? "1" : "0");
        //Valor fixo = 1
        stringBuilderInput.append("1");
        //Carregando o campo modoCriptografia de 1 posição
        stringBuilderInput.append(Utils.obtemModoCriptografia(goOnChip.obtemModoCriptografia()));
        //Carregando o campo IndiceCriptografia de 2 posições
        stringBuilderInput.append(String.format("%02d", goOnChip.obtemIndiceChave()));
        // Adicionando 32 zeros
        stringBuilderInput.append("00000000000000000000000000000000");
        //Carregando o campo ParametrosTerminalRiskManagementPresentes de 1 posição
        stringBuilderInput.append(goOnChip.obtemParametrosTerminalRiskManagement() != null ? "1" : "0");

        // Parâmetros de TerminalRiskManagement
        if (goOnChip.obtemParametrosTerminalRiskManagement() != null) {
            // Terminal Floor Limit de 8 posições
            stringBuilderInput.append(String.format("%8s", new String(goOnChip.obtemParametrosTerminalRiskManagement()
                    .obtemTerminalFloorLimit()).replace(' ', '0')));
            // Target Percentage de 2 posições
            stringBuilderInput.append(String.format("%02d",
                    goOnChip.obtemParametrosTerminalRiskManagement().obtemTargetPercentage()));
            // Threshold Value de 8 posições
            stringBuilderInput.append(String.format("%8s", new String(goOnChip.obtemParametrosTerminalRiskManagement()
                    .obtemThresholdValue()).replace(' ', '0')));
            // Max Target Percentage de 2 posições
            stringBuilderInput.append(String.format("%02d",
                    goOnChip.obtemParametrosTerminalRiskManagement().obtemMaxTargetPercentage()));
        } else {
            // 20 posições com zeros
            stringBuilderInput.append("00000000000000000000");
        }

        // Lista de TAGS
        stringBuilderInput.append("000");

        //Tamanho (3 posições) seguido da lista de tags EMV
        if (goOnChip.obtemListaTagsEMV() != null) {
            // The length is the byte count, where each byte is two hex characters. For example, 10
            // characters become "005" followed by the text. The bytes are decoded as ISO-8859-1,
            // one char per byte.
            tagsEMV = String.format("%03d", goOnChip.obtemListaTagsEMV().length / 2) + new String(goOnChip.obtemListaTagsEMV(), StandardCharsets.ISO_8859_1);
        } else {
            // A "000" length with no tags follows when no tag list is given.
            tagsEMV = "000";
        }
        // INPUT carries the positional fields, and TAGS_EMV carries the length-prefixed tag list
        // separately.
        inputs.put(Inputs.INPUT, stringBuilderInput.toString());
        inputs.put(Inputs.TAGS_EMV, tagsEMV.toString());
        return inputs;
    }

    /**
     * A resposta da função GO ON CHIP possui a seguinte estrutura:
     * DECISÃO(posição 0) + EVIDÊNCIA DE ASSINATURA(posição 1) + EVIDÊNCIA DE PIN OFF-LINE(posição 2) +
     * EVIDÊNCIA DE PIN ON-LINE(posição 5) + PIN CRIPTOGRAFADO(16 posições) + KSN PARA PIN CRIPTOGRAFADO(20 posições) +
     * DADOS DE SAÍDA DO EMV(3 posições de comprimento + dados em hexadecimal referentes ao comprimento do campo)
     */
    public static SaidaComandoGoOnChip goOnChipResp(final String resposta, final SaidaComandoGoOnChip saidaComandoGoOnChip) {
        // The fixed fields occupy positions 0 to 44. A null or short response returns null before
        // the output object is touched.
        if (resposta == null || resposta.length() == 0 || resposta.length() < 45) {
            return null;
        }
        //DECISÃO (1 BYTE)
        saidaComandoGoOnChip.informaResultadoProcessamentoEMV(getDecision(resposta.charAt(0)));

        //EVIDÊNCIA DE ASSINATURA
        saidaComandoGoOnChip.informaDeveColetarAssinatura(resposta.charAt(1) == '1');

        //EVIDÊNCIA DE PIN (ON-LINE)
        if (resposta.charAt(5) == '1') {
            // The online flag is applied before the offline one, on purpose.
            saidaComandoGoOnChip.informaModoCapturaPIN(SaidaComandoGoOnChip.ModoCapturaPIN.PIN_DEVE_SER_VERIFICADO_ONLINE);
        } else {
            saidaComandoGoOnChip.informaModoCapturaPIN(SaidaComandoGoOnChip.ModoCapturaPIN.PIN_NAO_CAPTURADO);
        }

        //EVIDÊNCIA DE PIN (OFF-LINE)
        if (resposta.charAt(2) == '1') {
            // Because this runs after the online check, offline verification overrides an online
            // flag when both are '1'.
            saidaComandoGoOnChip.informaModoCapturaPIN(SaidaComandoGoOnChip.ModoCapturaPIN.PIN_VERIFICADO_OFFLINE);
        }

        //PIN CRIPTOGRAFADO
        saidaComandoGoOnChip.informaPinCriptografado(Utils.hexStringToByteArray(resposta.substring(6, 22)));

        //KSN PARA PIN CRIPTOGRAFADO
        saidaComandoGoOnChip.informaKsn(Utils.hexStringToByteArray(resposta.substring(22, 42)));

        //DADOS DE SAÍDA DO EMV
        //EMVLenght
        final int lengthData = Integer.parseInt(resposta.substring(42, 45));

        // A zero length leaves the EMV data on the output object unchanged. Otherwise the length
        // counts bytes, so "010" reads 20 hex chars from position 45. A response shorter than that
        // makes substring throw.
        if (lengthData != 0) {
            //EMVOutputData
            final String emvOutputData = resposta.substring(45, 45 + (lengthData * 2));
            saidaComandoGoOnChip.informaDadosEMV(Utils.hexStringToByteArray(emvOutputData));
        }
        return saidaComandoGoOnChip;
    }

    /**
     * Maps '0', '1' and '2' to approved offline, denied offline and requires online approval.
     */
    private static SaidaComandoGoOnChip.ResultadoProcessamentoEMV getDecision(final char decision) {
        switch (decision) {
            case '0':
                return SaidaComandoGoOnChip.ResultadoProcessamentoEMV.TRANSACAO_APROVADA_OFFLINE;
            case '1':
                return SaidaComandoGoOnChip.ResultadoProcessamentoEMV.TRANSACAO_NEGADA_OFFLINE;
            case '2':
                return SaidaComandoGoOnChip.ResultadoProcessamentoEMV.TRANSACAO_REQUER_APROVACAO_ONLINE;

            // Any other decision char yields null, which is passed on as the processing result.
            default:return null;
        }
    }
}
