/*
 * Receives display, PIN-capture and menu callbacks from the pinpad library and forwards them to
 * the SunMiPinpad callbacks as numbered events, always by posting a Runnable to the main thread's
 * Looper. A single process-wide instance is used. setCallback must supply the SunMiPinpad first;
 * without it events are dropped, while the PIN screen is still opened and closed. That screen is
 * the CustomPed activity: it is started on the PIN-start notification, filled with asterisks on
 * each capture notification and finished on the PIN-end notification.
 */
package br.com.calnolio.selvetix.hal.sunmi.pinpad;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import br.com.talrezo.sunmi.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.calnolio.selvetix.hal.api.bc.PinpadCallbacks;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceUsuario implements InterfaceUsuarioPinpad {
    private static final Logger logger = LoggerFactory.getLogger(InterfaceUsuario.class);

    /**
     * volatile so the double-checked creation in getInstance publishes the object safely to other
     * threads.
     */
    private static volatile InterfaceUsuario instance = null;
    /**
     * Read by the posted runnables when they run on the main thread, not when they are queued.
     */
    private SunMiPinpad mSunMiPinpad = null;

    private InterfaceUsuario() {
    }

    public static InterfaceUsuario getInstance() {
        if (instance == null) {
            synchronized (InterfaceUsuario.class) {
                if (instance == null) {
                    instance = new InterfaceUsuario();
                }
            }
        }
        return instance;
    }

    public void setCallback(SunMiPinpad sunMiPinpad) {
        mSunMiPinpad = sunMiPinpad;
    }

    @Override
    public void mensagemNotificacao(String s_msg, TipoNotificacao
            tipoNotificacao) {
        // Types not handled by the switch keep event 0 and their original text.
        int msgType = 0;
        // When false, the text is replaced by an empty string before posting, so only the event
        // number reaches the callbacks.
        boolean isMsgCustom = true;

        logger.debug("mensagemNotificacao [{}] [{}]", tipoNotificacao.toString(), s_msg);

        switch (tipoNotificacao) {
            case DSP_PROCESSANDO:
                isMsgCustom = false;
                msgType = 1;
                break;

            case DSP_INSIRA_PASSE_CARTAO:
                isMsgCustom = false;
                msgType = 2;
                break;

            case DSP_APROXIME_INSIRA_PASSE_CARTAO:
                isMsgCustom = false;
                msgType = 3;
                break;

            case DSP_SELECIONE:
                isMsgCustom = false;
                msgType = 4;
                break;

            // The only fixed-number case that keeps the library's text.
            case DSP_SELECIONADO:
                msgType = 5;
                break;

            case DSP_APP_INVALIDA:
                isMsgCustom = false;
                msgType = 6;
                break;

            case DSP_SENHA_ULTIMA_TENTATIVA:
                isMsgCustom = false;
                msgType = 8;
                break;

            case DSP_SENHA_BLOQUEADA:
                isMsgCustom = false;
                msgType = 9;
                break;

            case DSP_SENHA_VERIFICADA:
                isMsgCustom = false;
                msgType = 10;
                break;

            case DSP_CARTAO_BLOQUEADO:
                isMsgCustom = false;
                msgType = 11;
                break;

            case DSP_RETIRE_CARTAO:
                isMsgCustom = false;
                msgType = 12;
                break;

            case DSP_ATUALIZANDO_TABELAS:
                isMsgCustom = false;
                msgType = 13;
                break;

            case DSP_REAPRESENTE_CARTAO:
                isMsgCustom = false;
                msgType = 16;
                break;

            case DSP_SENHA_INVALIDA:
                isMsgCustom = true;
                msgType = 7;

                // Captura as tentativas restantes da mensagem e passa para o evento
                // Ex de msg: "SENHA ERRADA (RESTAM 3 TENTATIVAS) APROXIME SUA SENHA"
                if (s_msg.contains("(RESTAM")) {
                    // Keeps the two characters after "RESTAM ". For "SENHA ERRADA (RESTAM 3
                    // TENTATIVAS) ...", idx points at the 3 and the text becomes "3 ", which is
                    // sent with event 7.
                    int idx = s_msg.indexOf("RESTAM ") + 7; // 7 = tamanho de "RESTAM " (com o espaço)
                    s_msg = s_msg.substring(idx, idx + 2);
                } else {
                    // Without the remaining-attempts marker, event 7 is sent with empty text.
                    isMsgCustom = false;
                }
                break;

            case DSP_INICIA_PIN:
                isMsgCustom = (!s_msg.isEmpty());

                msgType = 15;
                // The screen is launched only when a context is available and the screen is not
                // already showing. NEW_TASK is set because the start may come from a context that
                // is not an activity.
                if ((SunMiPinpad.getContext() != null) && (!CustomPed.isVisible())) {
                    Intent it = new Intent(SunMiPinpad.getContext(), CustomPed.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                    SunMiPinpad.getContext().startActivity(it);

                    // Aguarda até 1s a tela de PIN ficar disponível
                    int countWait = 0;
                    // Blocks the calling thread in 100 ms steps, at most 10 times, until onResume
                    // publishes the instance. An interrupt restores the flag and stops the wait,
                    // and event 15 is posted even if the screen never appeared.
                    while ((CustomPed.getInstance() == null) && (countWait < 10)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        countWait++;
                    }
                }

                break;

            case DSP_ENCERRA_PIN:
                // Closes the PIN screen if it is showing and returns without posting any event,
                // whether or not a pinpad is set.
                CustomPed ped = CustomPed.getInstance();
                if (ped != null) {
                    ped.finish();
                }
                return;
        }

        if (mSunMiPinpad != null) {
            if (isMsgCustom == false) {
                s_msg = "";
            }

            MensagemNotificacaoRunnable r =
                    new MensagemNotificacaoRunnable(msgType, s_msg);

            // Posting keeps the callbacks on the UI thread whatever thread the library calls from;
            // this method returns before they run.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Override
    public void notificacaoCapturaPin(NotificacaoCapturaPin notificacao) {
        logger.debug("Notificacao Captura PIN [{}] - {}", notificacao.obtemMensagemCapturaPin(), notificacao.obtemQuantidadeDigitosPin());

        if (mSunMiPinpad != null) {
            // The value passed is always 0; only the digit count drives the mask.
            CapturaPINRunnable r = new CapturaPINRunnable(notificacao.obtemMensagemCapturaPin(),
                    0,
                    notificacao.obtemQuantidadeDigitosPin());

            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Override
    public void ledsProcessamentoContactless(LedsContactless ledsContactless) {

    }

    @Override
    public void menu(Menu menu) {
        List<String> options = menu.obtemOpcoesMenu();
        PinpadCallbacks.MenuItem[] items =
                new PinpadCallbacks.MenuItem[options.size()];

        // Each option becomes a MenuItem with the option text and an empty second field.
        for (int i = 0; i < options.size(); i++) {
            String option = options.get(i);
            items[i] =
                    new PinpadCallbacks.MenuItem(option, "");
        }

        if (mSunMiPinpad != null) {
            // Menus are sent as event 4. A null title throws NullPointerException here, before
            // anything is posted.
            MenuRunnable r = new MenuRunnable(
                    4,
                    Objects.requireNonNull(menu.obtemTituloMenu()),
                    items,
                    menu.obtemMenuCallback());

            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    class CapturaPINRunnable implements Runnable {
        private String mMensagem;
        private long mValue;
        private int mDigitos;

        CapturaPINRunnable(String mensagem, long value, int digitos) {
            mMensagem = mensagem;
            mValue = value;
            mDigitos = digitos;
        }

        @Override
        public void run() {
            if (CustomPed.getInstance() != null) {
                // Builds one asterisk per captured digit from a NUL-filled array, e.g. 4 digits
                // give "****"; the screen is updated only while it is resumed.
                String displayPinString = new String(new char[mDigitos]).replace("\0", "*");
                CustomPed.getInstance().setPIN(displayPinString);
            }
            mSunMiPinpad.getCallbacks().onShowPinEntry(mMensagem, mValue, mDigitos);
        }
    }

    class MensagemNotificacaoRunnable implements Runnable {
        private int mMsgType;
        private String mTexto;

        MensagemNotificacaoRunnable(int type, String texto) {
            mMsgType = type;
            mTexto = texto;
        }

        @Override
        public void run() {
            mSunMiPinpad.getCallbacks().onEvent(mMsgType, mTexto);
        }
    }

    class MenuRunnable implements Runnable {
        private int mEventID;
        private String mTituloMenu;
        private PinpadCallbacks.MenuItem[] mOpcoes;
        private Menu.MenuCallback mMenuCallback;

        MenuRunnable(int eventID, String titulo, PinpadCallbacks.MenuItem[] itens, Menu.MenuCallback menuCallback) {
            this.mEventID = eventID;
            this.mTituloMenu = titulo;
            this.mOpcoes = itens;
            this.mMenuCallback = menuCallback;
        }

        @Override
        public void run() {
            mSunMiPinpad.getCallbacks().onShowMenu(mEventID, mTituloMenu, mOpcoes, new PinpadCallbacks.MenuResult() {
                @Override
                public void setResult(int code, int selected) {
                    // Result code 0 reports the selection one-based (index 0 becomes option 1);
                    // any other code reports -1.
                    if (code == 0) {
                        mMenuCallback.informaOpcaoSelecionada(selected + 1);
                    } else {
                        mMenuCallback.informaOpcaoSelecionada(-1);
                    }
                }
            });
        }
    }
}
