/*
 * Holds one revoked-certificate record whose fields are fixed at construction. Each string becomes
 * a new char array, and the getters hand out those arrays directly, so writes to them reach the
 * record.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

/**
 * Registro da tabela de certificados revogados. Os campos binários vêm em hexadecimal.
 */
public class TabelaCertificadosRevogados {
    private final int rede;
    private final int indice;
    private final char[] rid;
    private final char[] indiceChave;
    private final char[] numeroSerie;

    /**
     * Every string argument must be non-null, since each one is converted with toCharArray and a
     * null throws NullPointerException.
     */
    public TabelaCertificadosRevogados(int rede, int indice, String rid, String indiceChave, String numeroSerie) {
        this.rede = rede;
        this.indice = indice;
        this.rid = rid.toCharArray();
        this.indiceChave = indiceChave.toCharArray();
        this.numeroSerie = numeroSerie.toCharArray();
    }

    public int obtemIdentificadorRedeCredenciadora() { return rede; }
    public int obtemIndiceRegistroTabela() { return indice; }
    public char[] obtemRegisteredApplicationProviderIdentifier() { return rid; }
    public char[] obtemCertificationAuthorityPublicKeyIndex() { return indiceChave; }
    public char[] obtemCertificateSerialNumber() { return numeroSerie; }
}
