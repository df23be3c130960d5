/*
 * Holds one CAPK table record that cannot be reassigned after construction. The constructor turns
 * each string into a new char array. The getters return those arrays themselves, so a caller that
 * writes into a returned array changes the record.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

/**
 * Registro da tabela de chaves públicas (CAPK). Os campos binários vêm em hexadecimal.
 */
public class TabelaCAPK {
    private final int rede;
    private final int indice;
    private final char[] rid;
    private final char[] indiceChave;
    private final char[] expoente;
    private final char[] modulo;
    private final char[] checksum;

    /**
     * Only checksum may be null, and it then stays null. Any other null string makes the
     * constructor throw NullPointerException at its toCharArray call.
     */
    public TabelaCAPK(int rede, int indice, String rid, String indiceChave, String expoente, String modulo, String checksum) {
        this.rede = rede;
        this.indice = indice;
        this.rid = rid.toCharArray();
        this.indiceChave = indiceChave.toCharArray();
        this.expoente = expoente.toCharArray();
        this.modulo = modulo.toCharArray();
        this.checksum = checksum == null ? null : checksum.toCharArray();
    }

    public int obtemIdentificadorRedeCredenciadora() { return rede; }
    public int obtemIndiceRegistroTabela() { return indice; }
    public char[] obtemRegisteredApplicationProviderIdentifier() { return rid; }
    public char[] obtemCertificationAuthorityPublicKeyIndex() { return indiceChave; }
    public char[] obtemPublicKeyExponent() { return expoente; }
    public char[] obtemPublicKeyModulus() { return modulo; }
    public char[] obtemPublicKeyChecksum() { return checksum; }
}
