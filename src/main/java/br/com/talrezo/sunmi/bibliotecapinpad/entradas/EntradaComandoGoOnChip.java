/*
 * Gathers every value a GO ON CHIP call needs, all fixed at construction: the amounts, two flags,
 * the PIN encryption mode and key index, the terminal risk-management parameters and the EMV tag
 * list. Nothing here is copied defensively. The tag array is kept and returned as the same object.
 * The risk limits are char arrays built from the given strings and are returned directly.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.entradas;

/**
 * Entrada do comando GO ON CHIP.
 */
public class EntradaComandoGoOnChip {
    /**
     * The declaration order is the ABECS code, because Utils.obtemModoCriptografia returns the
     * ordinal. For example, MK_WK_DES gives 0 and DUKPT_3DES gives 3, while a null mode also gives
     * 0. Reordering or inserting constants therefore changes the code the pinpad receives.
     */
    public enum ModoCriptografia {
        MK_WK_DES, DUKPT_DES, MK_WK_3DES, DUKPT_3DES
    }

    /** Parâmetros de gerenciamento de risco do terminal; os limites vêm em hexadecimal. */
    public static class ParametrosTerminalRiskManagement {
        private final char[] terminalFloorLimit;
        private final int targetPercentage;
        private final char[] thresholdValue;
        private final int maxTargetPercentage;

        /**
         * Both limit strings must be non-null, since each is converted with toCharArray. The two
         * percentages are stored as given, with no range check.
         */
        public ParametrosTerminalRiskManagement(String terminalFloorLimit, int targetPercentage,
                                                String thresholdValue, int maxTargetPercentage) {
            this.terminalFloorLimit = terminalFloorLimit.toCharArray();
            this.targetPercentage = targetPercentage;
            this.thresholdValue = thresholdValue.toCharArray();
            this.maxTargetPercentage = maxTargetPercentage;
        }

        public char[] obtemTerminalFloorLimit() { return terminalFloorLimit; }
        public int obtemTargetPercentage() { return targetPercentage; }
        public char[] obtemThresholdValue() { return thresholdValue; }
        public int obtemMaxTargetPercentage() { return maxTargetPercentage; }
    }

    private final long valorTotal;
    private final long valorTroco;
    private final boolean panNaListaExcecao;
    private final boolean forcaTransacaoOnline;
    private final ModoCriptografia modoCriptografia;
    /**
     * Stored unchecked; it is passed alongside modoCriptografia to select the key used for the
     * PIN.
     */
    private final int indiceChave;
    private final ParametrosTerminalRiskManagement parametrosRisco;
    /**
     * Kept by reference, so later changes to the caller's array show up in obtemListaTagsEMV.
     */
    private final byte[] listaTagsEMV;

    /**
     * No argument is validated: null mode, null risk parameters and a null tag list are all
     * accepted and returned later as null.
     */
    public EntradaComandoGoOnChip(long valorTotal, long valorTroco, boolean panNaListaExcecao, boolean forcaTransacaoOnline,
                                  ModoCriptografia modoCriptografia, int indiceChave,
                                  ParametrosTerminalRiskManagement parametrosRisco, byte[] listaTagsEMV) {
        this.valorTotal = valorTotal;
        this.valorTroco = valorTroco;
        this.panNaListaExcecao = panNaListaExcecao;
        this.forcaTransacaoOnline = forcaTransacaoOnline;
        this.modoCriptografia = modoCriptografia;
        this.indiceChave = indiceChave;
        this.parametrosRisco = parametrosRisco;
        this.listaTagsEMV = listaTagsEMV;
    }

    public long obtemValorTotal() { return valorTotal; }
    public long obtemValorTroco() { return valorTroco; }
    public boolean panNaListaExcecao() { return panNaListaExcecao; }
    public boolean forcaTransacaoOnline() { return forcaTransacaoOnline; }
    public ModoCriptografia obtemModoCriptografia() { return modoCriptografia; }
    public int obtemIndiceChave() { return indiceChave; }
    public ParametrosTerminalRiskManagement obtemParametrosTerminalRiskManagement() { return parametrosRisco; }
    public byte[] obtemListaTagsEMV() { return listaTagsEMV; }
}
