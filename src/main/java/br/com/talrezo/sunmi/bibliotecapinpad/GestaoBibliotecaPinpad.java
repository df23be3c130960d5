/*
 * Hands out a single shared AcessoDiretoPinpad, built on first request from the PPComp that
 * PINplug provides and only after PPCompImplementation reports its library loaded; synchronized so
 * concurrent first calls build one instance.
 */
package br.com.talrezo.sunmi.bibliotecapinpad;

import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.sunmi.ppcomp.PINplug;
import br.com.talrezo.sunmi.ppcomp.PPCompImplementation;

/**
 * Entrega o acesso ao pinpad do terminal.
 */
public class GestaoBibliotecaPinpad {
    private static AcessoDiretoPinpad acessoDireto;

    public static synchronized AcessoDiretoPinpad obtemInstanciaAcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuario)
            throws BibliotecaPinpadNaoEncontradaExcecao {
        if (!PPCompImplementation.getLoadLibrary())
            throw new BibliotecaPinpadNaoEncontradaExcecao("Biblioteca PPComp não carregada");
        // Later calls return the first instance; the interfaceUsuario passed then is not used.
        if (acessoDireto == null)
            acessoDireto = new AcessoDiretoPinpad(PINplug.obtemPPComp(), interfaceUsuario);
        return acessoDireto;
    }
}
