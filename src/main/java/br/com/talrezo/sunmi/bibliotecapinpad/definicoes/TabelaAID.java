/*
 * Holds one AID table record as plain fields with obtem getters and informa setters, with no
 * checks. Binary fields are char arrays of hex text made by toCharArray, so their setters throw
 * NullPointerException on null, while String fields are stored as given. Grouped values each share
 * one setter: the three application versions, the contact action codes, their contactless
 * counterparts and the three contactless limits. Arrays and Strings start empty and Characters
 * null; Utils.treatCharInput turns an unset Character into '0'.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

/**
 * Registro da tabela de aplicações (AID). Os campos binários vêm em hexadecimal; os limites
 * contactless, códigos de ação contactless e DOLs já vêm no texto que a tabela grava.
 */
public class TabelaAID {
    private int identificadorRedeCredenciadora;
    private int indiceRegistroTabela;
    /**
     * Hex text, two characters per byte: a 7-byte AID is 14 characters.
     */
    private char[] applicationIdentifier = new char[0];
    private int tipoAplicacaoCartao;
    private String etiquetaDefaultAplicacao = "";
    /**
     * Set only together through informaTerminalApplicationVersions, each as hex text.
     */
    private char[] terminalApplicationVer1 = new char[0];
    private char[] terminalApplicationVer2 = new char[0];
    private char[] terminalApplicationVer3 = new char[0];
    /**
     * Numeric codes are ints, so any leading zeros a fixed-width field needs must be added on
     * output; Utils.adjustString("76", 3) gives "076".
     */
    private int terminalCountryCode;
    private int transactionCurrencyCode;
    /**
     * Decimal places of amounts, as in EMV tag 5F36: with 2, an amount of 1000 means 10.00.
     */
    private int transactionCurrencyExponent;
    /**
     * Starts empty; the setter stores any String as given, null included.
     */
    private String merchantIdentifier = "";
    private int merchantCategoryCode;
    private String terminalIdentification = "";
    /**
     * Hex bitmaps: EMV terminal capabilities are 3 bytes (6 characters) and additional
     * capabilities 5 bytes (10 characters).
     */
    private char[] terminalCapabilities = new char[0];
    private char[] additionalTerminalCapabilities = new char[0];
    private int terminalType;
    /**
     * Contact action codes in hex, replaced together by informaTerminalActionCodes in the order
     * default, denial, online.
     */
    private char[] terminalDefaultActionCode = new char[0];
    private char[] terminalDenialActionCode = new char[0];
    private char[] terminalOnlineActionCode = new char[0];
    /**
     * Stored through toCharArray like the other arrays, so a null argument throws.
     */
    private char[] terminalFloorLimit = new char[0];
    /**
     * Single-character options; null means unset.
     */
    private Character transactionCategoryCode;
    private Character contactlessZeroAction;
    private Character contactlessMode;
    /**
     * Contactless limits, set together by informaLimitesContactless in the order transaction,
     * floor, CVM required.
     */
    private String contactlessTransactionLimit = "";
    private String contactlessFloorLimit = "";
    private String contactlessCvmRequiredLimit = "";
    private String magStripeApplicationVersionNumber = "";
    /**
     * TDOL and DDOL text; their getters and setters use the long names.
     */
    private String defaultTdol = "";
    private String defaultDdol = "";
    private Character iccPriority;
    /**
     * Unlike the contact action codes, these are Strings stored as given, so a null argument is
     * kept rather than thrown.
     */
    private String terminalDefaultActionCodeContactless = "";
    private String terminalDenialActionCodeContactless = "";
    private String terminalOnlineActionCodeContactless = "";

    public int obtemIdentificadorRedeCredenciadora() { return identificadorRedeCredenciadora; }
    public void informaIdentificadorRedeCredenciadora(int v) { identificadorRedeCredenciadora = v; }
    public int obtemIndiceRegistroTabela() { return indiceRegistroTabela; }
    public void informaIndiceRegistroTabela(int v) { indiceRegistroTabela = v; }
    public char[] obtemApplicationIdentifier() { return applicationIdentifier; }
    /**
     * toCharArray copies the text into a new array; a null argument throws NullPointerException.
     */
    public void informaApplicationIdentifier(String v) { applicationIdentifier = v.toCharArray(); }
    public int obtemTipoAplicacaoCartao() { return tipoAplicacaoCartao; }
    public void informaTipoAplicacaoCartao(int v) { tipoAplicacaoCartao = v; }
    public String obtemEtiquetaDefaultAplicacao() { return etiquetaDefaultAplicacao; }
    public void informaEtiquetaDefaultAplicacao(String v) { etiquetaDefaultAplicacao = v; }
    public char[] obtemTerminalApplicationVer1() { return terminalApplicationVer1; }
    public char[] obtemTerminalApplicationVer2() { return terminalApplicationVer2; }
    public char[] obtemTerminalApplicationVer3() { return terminalApplicationVer3; }
    /**
     * All three must be non-null; a null second argument throws after the first version is already
     * replaced.
     */
    public void informaTerminalApplicationVersions(String v1, String v2, String v3) {
        terminalApplicationVer1 = v1.toCharArray();
        terminalApplicationVer2 = v2.toCharArray();
        terminalApplicationVer3 = v3.toCharArray();
    }
    public int obtemTerminalCountryCode() { return terminalCountryCode; }
    public void informaTerminalCountryCode(int v) { terminalCountryCode = v; }
    public int obtemTransactionCurrencyCode() { return transactionCurrencyCode; }
    public void informaTransactionCurrencyCode(int v) { transactionCurrencyCode = v; }
    public int obtemTransactionCurrencyExponent() { return transactionCurrencyExponent; }
    public void informaTransactionCurrencyExponent(int v) { transactionCurrencyExponent = v; }
    public String obtemMerchantIdentifier() { return merchantIdentifier; }
    public void informaMerchantIdentifier(String v) { merchantIdentifier = v; }
    public int obtemMerchantCategoryCode() { return merchantCategoryCode; }
    public void informaMerchantCategoryCode(int v) { merchantCategoryCode = v; }
    public String obtemTerminalIdentification() { return terminalIdentification; }
    public void informaTerminalIdentification(String v) { terminalIdentification = v; }
    public char[] obtemTerminalCapababilities() { return terminalCapabilities; }
    public void informaTerminalCapabilities(String v) { terminalCapabilities = v.toCharArray(); }
    public char[] obtemAdditionalTerminalCapabilities() { return additionalTerminalCapabilities; }
    public void informaAdditionalTerminalCapabilities(String v) { additionalTerminalCapabilities = v.toCharArray(); }
    public int obtemTerminalType() { return terminalType; }
    public void informaTerminalType(int v) { terminalType = v; }
    public char[] obtemTerminalDefaultActionCode() { return terminalDefaultActionCode; }
    public char[] obtemTerminalDenialActionCode() { return terminalDenialActionCode; }
    public char[] obtemTerminalOnlineActionCode() { return terminalOnlineActionCode; }
    /**
     * Same partial-update rule as informaTerminalApplicationVersions: a null in a later argument
     * throws after the earlier fields were replaced.
     */
    public void informaTerminalActionCodes(String padrao, String negacao, String online) {
        terminalDefaultActionCode = padrao.toCharArray();
        terminalDenialActionCode = negacao.toCharArray();
        terminalOnlineActionCode = online.toCharArray();
    }
    public char[] obtemTerminalFloorLimit() { return terminalFloorLimit; }
    public void informaTerminalFloorLimit(String v) { terminalFloorLimit = v.toCharArray(); }
    public Character obtemTransactionCategoryCode() { return transactionCategoryCode; }
    public void informaTransactionCategoryCode(Character v) { transactionCategoryCode = v; }
    public Character obtemContactlessZeroAction() { return contactlessZeroAction; }
    public void informaContactlessZeroAction(Character v) { contactlessZeroAction = v; }
    public Character obtemContactlessMode() { return contactlessMode; }
    public void informaContactlessMode(Character v) { contactlessMode = v; }
    public String obtemContactlessTransactionLimit() { return contactlessTransactionLimit; }
    public String obtemContactlessFloorLimit() { return contactlessFloorLimit; }
    public String obtemContactlessCvmRequiredLimit() { return contactlessCvmRequiredLimit; }
    /**
     * Plain assignments: all three are replaced, nulls included, and nothing is checked.
     */
    public void informaLimitesContactless(String transacao, String piso, String cvm) {
        contactlessTransactionLimit = transacao;
        contactlessFloorLimit = piso;
        contactlessCvmRequiredLimit = cvm;
    }
    public String obtemMagStripeApplicationVersionNumber() { return magStripeApplicationVersionNumber; }
    public void informaMagStripeApplicationVersionNumber(String v) { magStripeApplicationVersionNumber = v; }
    public String obtemDefaultTransactionCertificateDataObjectList() { return defaultTdol; }
    public void informaDefaultTransactionCertificateDataObjectList(String v) { defaultTdol = v; }
    public String obtemDefaultDynamicDataAuthenticationDataObjectList() { return defaultDdol; }
    public void informaDefaultDynamicDataAuthenticationDataObjectList(String v) { defaultDdol = v; }
    public Character obtemICCPriority() { return iccPriority; }
    public void informaICCPriority(Character v) { iccPriority = v; }
    public String obtemTerminalDefaultActionCodeContactless() { return terminalDefaultActionCodeContactless; }
    public String obtemTerminalDenialActionCodeContactless() { return terminalDenialActionCodeContactless; }
    public String obtemTerminalOnlineActionCodeContactless() { return terminalOnlineActionCodeContactless; }
    /**
     * Order default, denial, online, matching informaTerminalActionCodes.
     */
    public void informaTerminalActionCodesContactless(String padrao, String negacao, String online) {
        terminalDefaultActionCodeContactless = padrao;
        terminalDenialActionCodeContactless = negacao;
        terminalOnlineActionCodeContactless = online;
    }
}
