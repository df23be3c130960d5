/*
 * Collects the general pinpad information field by field through its informa setters. Until a
 * setter runs, its string field is null, capacidades is null and resultado is null. Getters are
 * provided only for manufacturer, model, serial number and the operation result. Each setter
 * overwrites the earlier value, so the last call wins.
 */
package br.com.talrezo.sunmi.bibliotecapinpad.saidas;

import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.CodigosRetorno;

/**
 * Informações gerais do pinpad (GIX geral).
 */
public class SaidaComandoGetInfo {
    /**
     * Capability flags fixed at construction; contactless support is the only capability carried.
     */
    public static class CapacidadesPinpad {
        private final boolean suportaContactless;

        public CapacidadesPinpad(boolean suportaContactless) {
            this.suportaContactless = suportaContactless;
        }

        public boolean suportaContactless() {
            return suportaContactless;
        }
    }

    /**
     * Each string is stored exactly as passed, with no trimming or length check.
     */
    private String fabricante, modelo, versaoSO, versaoEspecificacao, versaoAbecs, numeroSerie, partNumber,
            versaoExtensao, versaoKernelEMV, versaoKernelCtls, versaoGerenciadora;
    private CapacidadesPinpad capacidades;
    /**
     * Stays null until informaResultadoOperacao runs, so a reader of obtemResultadoOperacao has to
     * allow for null.
     */
    private CodigosRetorno resultado;

    public void informaFabricantePinpad(String v) { fabricante = v; }
    public void informaModeloPinpad(String v) { modelo = v; }
    public void informaVersaoSistemaOperacionalPinpad(String v) { versaoSO = v; }
    public void informaVersaoEspecificacao(String v) { versaoEspecificacao = v; }
    public void informaVersaoAplicacaoAbecs(String v) { versaoAbecs = v; }
    public void informaNumeroSeriePinpad(String v) { numeroSerie = v; }
    public void informaPartNumberPinpad(String v) { partNumber = v; }
    public void informaVersaoAplicacaoExtensao(String v) { versaoExtensao = v; }
    public void informaVersaoKernelEMV(String v) { versaoKernelEMV = v; }
    public void informaVersaoKernelCtls(String v) { versaoKernelCtls = v; }
    public void informaVersaoAplicacaoGerenciadora(String v) { versaoGerenciadora = v; }
    public void informaCapacidadesPinpad(CapacidadesPinpad v) { capacidades = v; }
    public void informaResultadoOperacao(CodigosRetorno v) { resultado = v; }

    public String obtemFabricantePinpad() { return fabricante; }
    public String obtemModeloPinpad() { return modelo; }
    public String obtemNumeroSeriePinpad() { return numeroSerie; }
    public CodigosRetorno obtemResultadoOperacao() { return resultado; }
}
