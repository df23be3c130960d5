// Stand-in for the terminal's transaction provider (used with the Stone SDK). The card terminal is a
// device: it approves what it is given (keys and an authorization code made for that transaction); an
// amount of zero or less ends in an error. PIX hands out a QR code made from the transaction and is
// approved once the code has been on screen for PIX_SCAN_MS.
package br.com.calnolio.selvetix.providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stone.application.enums.Action;
import stone.application.enums.TransactionStatusEnum;
import stone.application.enums.TypeOfTransactionEnum;
import stone.application.interfaces.StoneActionCallback;
import stone.database.transaction.TransactionObject;
import stone.user.UserModel;

public class PosTransactionProvider {
    public static final long PIX_SCAN_MS = 3000;
    private static final SecureRandom random = new SecureRandom();

    private final Context context;
    private final TransactionObject transaction;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> listOfErrors = new ArrayList<>();
    private StoneActionCallback callback;
    private boolean defaultUI;
    private String dialogTitle;
    private String dialogMessage;
    private AlertDialog dialog;
    private String messageFromAuthorize;

    /**
     * The user is ignored in this stub, unlike the Stone SDK, which runs the transaction for that
     * user's account.
     */
    public PosTransactionProvider(Context context, TransactionObject transaction, UserModel user) {
        this.context = context;
        this.transaction = transaction;
    }

    public void useDefaultUI(boolean use) {
        defaultUI = use;
    }

    public void setDialogTitle(String title) {
        dialogTitle = title;
    }

    public void setDialogMessage(String message) {
        dialogMessage = message;
    }

    public void setConnectionCallback(StoneActionCallback callback) {
        this.callback = callback;
    }

    public List<String> getListOfErrors() {
        return listOfErrors;
    }

    public String getMessageFromAuthorize() {
        return messageFromAuthorize;
    }

    public TransactionStatusEnum getTransactionStatus() {
        return transaction.getTransactionStatus();
    }

    public void execute() {
        if (defaultUI && context instanceof Activity) {
            dialog = new AlertDialog.Builder(context).setTitle(dialogTitle).setMessage(dialogMessage)
                    .setCancelable(false).show();
        }
        long amount;
        try {
            amount = Long.parseLong(transaction.getAmount());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            listOfErrors.add("INVALID_AMOUNT");
            handler.post(() -> finish(false));
        } else if (transaction.getTypeOfTransaction() == TypeOfTransactionEnum.PIX) {
            transaction.setQrCode(qrCode("PIX:" + transaction.getInitiatorTransactionKey() + ":" + amount));
            handler.post(() -> {
                dismissDialog();
                callback.onStatusChanged(Action.TRANSACTION_WAITING_QRCODE_SCAN);
            });
            // PIX is approved PIX_SCAN_MS after the QR code is handed out, whether or not anyone
            // pays, unlike the Stone SDK, which waits for the payment.
            handler.postDelayed(this::approve, PIX_SCAN_MS);
        } else {
            // No card is read: the status steps are posted in a row and approval follows, unlike
            // the Stone SDK, which waits for the card and asks the acquirer.
            for (Action action : new Action[]{Action.TRANSACTION_WAITING_CARD, Action.TRANSACTION_WAITING_PASSWORD,
                    Action.TRANSACTION_SENDING, Action.TRANSACTION_REMOVE_CARD}) {
                handler.post(() -> callback.onStatusChanged(action));
            }
            handler.post(this::approve);
        }
    }

    /** Stops the running transaction: nothing more happens and no callback follows. */
    public void abortPayment() {
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
    }

    private void approve() {
        transaction.setTransactionStatus(TransactionStatusEnum.APPROVED);
        transaction.setAcquirerTransactionKey(digits(14));
        transaction.setRecipientTransactionIdentification(UUID.randomUUID().toString());
        transaction.setAuthorizationCode(digits(6));
        messageFromAuthorize = "TRANSACAO APROVADA";
        finish(true);
    }

    private void finish(boolean success) {
        dismissDialog();
        if (success) callback.onSuccess();
        else callback.onError();
    }

    private void dismissDialog() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    private static String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private static Bitmap qrCode(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
