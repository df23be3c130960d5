/*
 * Routes pinpad display text, contactless LED states and menu requests to an application listener,
 * to an InterfaceUsuarioPinpad, or to both. The singleton holds the listener, and mUI is a static
 * set through setInterface. Display text goes to the listener and, unless the current command is
 * aborted, to mUI as a notification. LED states always go to mUI and also to the listener when one
 * is set. A menu goes only to the listener when one is set. Otherwise a Menu is shown through mUI,
 * and the calling thread polls until informaOpcaoSelecionada stores the choice.
 */
package br.com.talrezo.sunmi.ppcomp;

import br.com.talrezo.sunmi.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.sunmi.bibliotecapinpad.definicoes.TipoNotificacao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class UI implements Menu.MenuCallback {

    /**
     * displayText and setVirtualLeds call this without a null check, so setInterface must run
     * first.
     */
    static InterfaceUsuarioPinpad mUI;

    private static volatile UI INSTANCE;

    /**
     * -2 means no choice has been reported yet. The field is volatile so the polling thread in
     * menu sees the callback thread's write.
     */
    private static volatile int menuSelected;

    private IPPCompListener ippCompListener = null;

    public static UI getInstance(){

        UILog.show("</getInstance>");

        if (INSTANCE == null) {
            synchronized (UI.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UI();
                }
            }
        }
        return INSTANCE;
    }

    public static void setListener(IPPCompListener listener){
        UI.getInstance().ippCompListener = listener;
    }

    public static IPPCompListener getListener(){
        return UI.getInstance().ippCompListener;
    }

    private static class UILog {

        private static StringBuilder logLevel = new StringBuilder();

        private static String logTag = "UI-JAVA";

        protected static void show(String func, Object... args) {
        }

        protected static void showHex(String aCmd, byte[] src, int len) {
        }

        static void setLevel(char cl) {
            if (cl == '+')
                logLevel.append('\t');

            if (cl == '-')
                logLevel.deleteCharAt(0);
        }

        private static String bytes2HexStr(byte[] b) {
            StringBuilder ret = new StringBuilder();

            for (byte value : b) {
                String s = Integer.toHexString(value & 0xFF);
                if (s.length() == 1)
                    ret.append("0");
                ret.append(s);
            }

            return ret.toString().toUpperCase();
        }
    }

    /**
     * The first matching check wins, so order matters. For example, text containing both
     * "INCORRETA" and "BLOQUEAR" gives DSP_SENHA_ULTIMA_TENTATIVA. Text that matches nothing gives
     * DSP_2X16.
     */
    private static TipoNotificacao convertStringTipoNotificacao(String text){
        if(text.contains("PROCESSANDO")){
            return TipoNotificacao.DSP_PROCESSANDO;
        }
        if(text.contains("APROXIME")){
            return TipoNotificacao.DSP_APROXIME_INSIRA_PASSE_CARTAO;
        }
        if(text.contains("INSIRA")){
            return TipoNotificacao.DSP_INSIRA_PASSE_CARTAO;
        }
        if(text.contains("SELECIONE:")){
            return TipoNotificacao.DSP_SELECIONE;
        }
        if(text.contains("SELECIONADO:")){
            return TipoNotificacao.DSP_SELECIONADO;
        }
        if(text.contains("APLICA") && text.contains("INV")){
            return TipoNotificacao.DSP_APP_INVALIDA;
        }
        if(text.contains("BLOQUEAR") || text.contains("BLOQUEIA")){
            return TipoNotificacao.DSP_SENHA_ULTIMA_TENTATIVA;
        }
        if(text.contains("INCORRETA") || (text.contains("SENHA") && text.contains("INVALIDA")) || text.contains("INTENTOS")){
            return TipoNotificacao.DSP_SENHA_INVALIDA;
        }
        if(text.contains("BLOQUEADA")){
            return TipoNotificacao.DSP_SENHA_BLOQUEADA;
        }
        if(text.contains("RETIRE")){
            return TipoNotificacao.DSP_RETIRE_CARTAO;
        }
        if(text.contains("TABELAS")){
            return TipoNotificacao.DSP_ATUALIZANDO_TABELAS;
        }
        if(text.contains("NOVAMENTE") || text.contains("REAPROXIME")){
            return TipoNotificacao.DSP_REAPRESENTE_CARTAO;
        }
        return TipoNotificacao.DSP_2X16;
    }

    public static void displayText(byte[] disp){

        // ISO-8859-1 maps each byte to exactly one character, so any byte sequence decodes without
        // loss.
        String textDisplay = new String(disp, StandardCharsets.ISO_8859_1);

        UILog.show("</displayText - Text = [%s]>",textDisplay);

        if (UI.getInstance().ippCompListener!=null)
            UI.getInstance().ippCompListener
                    .message(textDisplay,IPPCompListener.MessageType.Display);


        // While the abort flag is set the listener still receives the text, but mUI shows nothing.
        if (!PPCompImplementation.isGfAbortCmd()) {

            TipoNotificacao tipo = convertStringTipoNotificacao(textDisplay);

            mUI.mensagemNotificacao(textDisplay, tipo);
        }
    }

    /**
     * Reads the first four entries, so led needs at least four elements.
     */
    public static void setVirtualLeds(int[] led) {
        final Integer[] virtLed = new Integer[4];
        for (int x = 0; x < 4; x++)
            virtLed[x] = led[x];

        // Each mark is set when any entry equals that bit value, not by position.
        UILog.show("</setVirtualLeds - RED [%s] - GREEN [%s] - YELLOW [%s] - BLUE [%s]>",
                Arrays.asList(virtLed).contains(0x08) ? "X"   : " ",
                Arrays.asList(virtLed).contains(0x04) ? "X"   : " ",
                Arrays.asList(virtLed).contains(0x02) ? "X"   : " ",
                Arrays.asList(virtLed).contains(0x01) ? "X"   : " ");

        mUI.ledsProcessamentoContactless(new LedsContactless(virtLed));

        if (UI.getInstance().ippCompListener != null) {

            int msk = 0x08;

            byte indLed = 0b00000000;

            // Index 0 sets bit 0x08 and index 3 sets bit 0x01 for any nonzero entry; for example
            // {1,0,0,5} gives 0x09.
            for (int index = 0; index < 4; index++) {
                if (led[index] != 0)
                    indLed = (byte) (indLed | msk);

                msk = msk >> 1;
            }

            UI.getInstance().ippCompListener.ledCallback(indLed);
        }
    }

    /**
     * When a listener is set, its return value is passed back unchanged. Otherwise the result is
     * the reported option index minus one; for example a reported 1 returns 0.
     */
    public static int menu(byte[] titulo,
                           byte[][] itens,
                           int timeout) {

        UILog.show("<menu>");
        UILog.setLevel('+');
        // Resetting the sentinel before the menu is shown keeps a previous selection from ending
        // this wait early.
        UI.menuSelected = -2;

        UILog.show("Titulo = [%s]",new String(titulo,StandardCharsets.ISO_8859_1));
        String[] listMenu = new String[itens.length];

        for (int indItem = 0;indItem<itens.length;indItem++) {
            listMenu[indItem] = new String(itens[indItem],StandardCharsets.ISO_8859_1);
            UILog.show("Item %d = [%s]",indItem,listMenu[indItem]);
        }

        if (UI.getInstance().ippCompListener!=null)
            return UI.getInstance().ippCompListener
                    .menu(new String(titulo,StandardCharsets.ISO_8859_1),
                          listMenu,
                          timeout);

        Menu menu = new Menu();

        ArrayList<String> al = new ArrayList<String>(Arrays.asList(listMenu));
        menu.informaOpcoesMenu(al);
        menu.informaTituloMenu(new String(titulo,StandardCharsets.ISO_8859_1));
        menu.informaTimeout(timeout);
        menu.informaMenuCallback(UI.getInstance());

        UILog.show("Timeout = [%d]", timeout);

        // With no interface set, nothing is shown, and the loop below ends only if
        // informaOpcaoSelecionada is called some other way.
        if (mUI!=null)
            mUI.menu(menu);

        // Wait until the menu callback reports a selection
        do {
            // Polls every 50 ms with no time limit of its own. An interrupt is printed and polling
            // goes on.
            try {
                Thread.sleep(50);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }

        } while (UI.menuSelected==-2);

        UILog.show("Selecionado = [%d]",UI.menuSelected - 1);

        UILog.setLevel('-');
        UILog.show("</menu>");

        return UI.menuSelected - 1;
    }


    /**
     * Storing any index other than -2 releases the polling loop in menu.
     */
    @Override
    public void informaOpcaoSelecionada(int indexOpcao) {
        UI.menuSelected = indexOpcao;
    }

    public static void setInterface(InterfaceUsuarioPinpad pUI){
        UILog.show("</setInterface>");
        mUI = pUI;
    }

    public static InterfaceUsuarioPinpad getInterface(){
        UILog.show("</getInterface>");
        return mUI;
    }
}
