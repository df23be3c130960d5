package br.com.gertec.gedi;

import android.content.Context;

import br.com.gertec.gedi.interfaces.ICL;

/**
 * Stand-in for the Gertec GEDI SDK entry point (terminal device access). Only the contactless
 * reader is offered, as {@link ContactlessReader}.
 */
public class GEDI {
    private static GEDI instance;
    private final ICL cl = new ContactlessReader();

    public static synchronized GEDI getInstance(Context context) {
        if (instance == null)
            instance = new GEDI();
        return instance;
    }

    public ICL getCL() {
        return cl;
    }
}
