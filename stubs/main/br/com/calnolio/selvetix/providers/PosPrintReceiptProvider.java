// Stand-in for the terminal's receipt provider (used with the Stone SDK): prints the merchant's or the
// customer's copy of an approved transaction, as text lines, on the terminal's printer (TerminalPrinter).
package br.com.calnolio.selvetix.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stone.application.enums.ReceiptType;
import stone.application.enums.TransactionStatusEnum;
import stone.application.enums.TypeOfTransactionEnum;
import stone.application.interfaces.StoneCallbackInterface;
import stone.database.transaction.TransactionObject;

public class PosPrintReceiptProvider {
    private final Context context;
    private final TransactionObject transaction;
    private final ReceiptType receiptType;
    private final List<String> listOfErrors = new ArrayList<>();
    private StoneCallbackInterface callback;

    public PosPrintReceiptProvider(Context context, TransactionObject transaction, ReceiptType receiptType) {
        this.context = context;
        this.transaction = transaction;
        this.receiptType = receiptType;
    }

    public void setConnectionCallback(StoneCallbackInterface callback) {
        this.callback = callback;
    }

    public List<String> getListOfErrors() {
        return listOfErrors;
    }

    public void execute() {
        if (transaction.getTransactionStatus() != TransactionStatusEnum.APPROVED) {
            listOfErrors.add("TRANSACTION_NOT_APPROVED");
            answer(callback, false);
            return;
        }
        Locale br = new Locale("pt", "BR");
        List<Object> lines = new ArrayList<>();
        // This stub prints only these few text lines, unlike the Stone SDK, which lays out its own
        // receipt for the transaction.
        lines.add(receiptType == ReceiptType.MERCHANT ? "VIA ESTABELECIMENTO" : "VIA CLIENTE");
        if (transaction.getShortName() != null) lines.add(transaction.getShortName());
        TypeOfTransactionEnum type = transaction.getTypeOfTransaction();
        lines.add(type == TypeOfTransactionEnum.CREDIT ? "CREDITO A VISTA"
                : type == TypeOfTransactionEnum.DEBIT ? "DEBITO A VISTA" : String.valueOf(type));
        lines.add(String.format(br, "VALOR: R$ %,.2f", Long.parseLong(transaction.getAmount()) / 100.0));
        lines.add("AUT: " + transaction.getAuthorizationCode());
        lines.add("ATK: " + transaction.getAcquirerTransactionKey());
        lines.add(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", br).format(new Date()));
        TerminalPrinter.print(context, lines, new TerminalPrinter.Result() {
            @Override
            public void onSuccess() {
                answer(callback, true);
            }

            @Override
            public void onError(int code) {
                listOfErrors.add("PRINTER_ERROR " + code);
                answer(callback, false);
            }
        });
    }

    /** The providers answer on the main thread, as the app updates its views from these callbacks. */
    static void answer(StoneCallbackInterface callback, boolean success) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) callback.onSuccess();
            else callback.onError();
        });
    }
}
