package br.com.talrezo.sunmi.ppcomp;

import android.content.Context;

/**
 * Ponto de entrada da biblioteca PPComp: guarda o contexto e o tipo de teclado do PIN que a
 * biblioteca nativa lê, e cria a implementação da PPComp.
 */
public class PINplug {
    private static Context context;
    private static int pinpadType;
    private static String pinpadLayout;
    private static PPCompImplementation ppComp;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /** Tipo de teclado do PIN (1 = layout da aplicação) e o JSON do layout. */
    public static void setPinpadType(int type, String layout) {
        pinpadType = type;
        pinpadLayout = layout;
    }

    public static int getPinpadType() {
        return pinpadType;
    }

    public static String getPinpadLayout() {
        return pinpadLayout;
    }

    public static synchronized PPCompImplementation obtemPPComp() {
        if (ppComp == null)
            ppComp = new PPCompImplementation(context);
        return ppComp;
    }
}
