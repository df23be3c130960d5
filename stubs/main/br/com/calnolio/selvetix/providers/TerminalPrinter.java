// Stand-in seam: the terminal's printer that the Pos print providers (Stone SDK stand-ins) print on.
// Until setOutput joins it to the device layer's printer, it keeps what it is given in `printed`.
package br.com.calnolio.selvetix.providers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TerminalPrinter {
    public interface Result {
        void onSuccess();

        void onError(int code);
    }

    /** Prints the items (a Bitmap, or a String per text line) in order, then answers through result. */
    public interface Output {
        void print(Context context, List<Object> items, Result result);
    }

    /** What was printed so far, in order. */
    public static final List<Object> printed = Collections.synchronizedList(new ArrayList<>());

    private static Output output = (context, items, result) -> {
        printed.addAll(items);
        result.onSuccess();
    };

    private TerminalPrinter() {
    }

    public static void setOutput(Output newOutput) {
        output = newOutput;
    }

    static void print(Context context, List<Object> items, Result result) {
        output.print(context, items, result);
    }
}
