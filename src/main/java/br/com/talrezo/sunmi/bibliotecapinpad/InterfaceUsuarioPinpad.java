/*
 * Callbacks the pinpad layer uses to drive the application's screen: text notifications, PIN entry
 * progress, contactless LED state, and menus whose choice comes back through the Menu's callback.
 */
package br.com.talrezo.sunmi.bibliotecapinpad;

import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * O que o pinpad pede da tela da aplicação.
 */
public interface InterfaceUsuarioPinpad {
    void mensagemNotificacao(String mensagem, TipoNotificacao tipo);

    void notificacaoCapturaPin(NotificacaoCapturaPin notificacao);

    void ledsProcessamentoContactless(LedsContactless leds);

    void menu(Menu menu);
}
