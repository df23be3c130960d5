// Stand-in for the terminal's print provider (used with the Stone SDK): prints the bitmaps added to it on
// the terminal's printer (TerminalPrinter).
package br.com.calnolio.selvetix.providers;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import stone.application.interfaces.StoneCallbackInterface;

public class PosPrintProvider {
    private final Context context;
    private final List<Object> items = new ArrayList<>();
    private final List<String> listOfErrors = new ArrayList<>();
    private StoneCallbackInterface callback;

    public PosPrintProvider(Context context) {
        this.context = context;
    }

    public void addBitmap(Bitmap bitmap) {
        items.add(bitmap);
    }

    public void setConnectionCallback(StoneCallbackInterface callback) {
        this.callback = callback;
    }

    public List<String> getListOfErrors() {
        return listOfErrors;
    }

    public void execute() {
        if (items.isEmpty()) {
            listOfErrors.add("NOTHING_TO_PRINT");
            PosPrintReceiptProvider.answer(callback, false);
            return;
        }
        TerminalPrinter.print(context, new ArrayList<>(items), new TerminalPrinter.Result() {
            @Override
            public void onSuccess() {
                PosPrintReceiptProvider.answer(callback, true);
            }

            @Override
            public void onError(int code) {
                listOfErrors.add("PRINTER_ERROR " + code);
                PosPrintReceiptProvider.answer(callback, false);
            }
        });
    }
}
