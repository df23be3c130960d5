package br.com.talrezo.sunmi.ppcomp;

/**
 * Ouvinte opcional da PPComp: textos do display, LEDs do contactless e menus.
 */
public interface IPPCompListener {
    enum MessageType { Display }

    void message(String text, MessageType type);

    /** Bits 3..0: LEDs vermelho, verde, amarelo e azul. */
    void ledCallback(byte leds);

    /** Índice do item escolhido, ou negativo se cancelado. */
    int menu(String title, String[] items, int timeout);
}
