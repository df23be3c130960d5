// Stand-in for the Stone SDK's cancellation: the terminal reverses an approved transaction.
package stone.providers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import stone.application.enums.TransactionStatusEnum;
import stone.application.interfaces.StoneCallbackInterface;
import stone.database.transaction.TransactionObject;

public class CancellationProvider {
    private final TransactionObject transaction;
    private final List<String> listOfErrors = new ArrayList<>();
    private StoneCallbackInterface callback;

    public CancellationProvider(Context context, TransactionObject transaction) {
        this.transaction = transaction;
    }

    public void setConnectionCallback(StoneCallbackInterface callback) {
        this.callback = callback;
    }

    public List<String> getListOfErrors() {
        return listOfErrors;
    }

    /**
     * Unlike the Stone SDK, nothing here reaches the acquirer: on the main looper, an approved
     * status alone decides between success and error.
     */
    public void execute() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (transaction.getTransactionStatus() == TransactionStatusEnum.APPROVED) {
                transaction.setTransactionStatus(TransactionStatusEnum.CANCELLED);
                if (callback != null) callback.onSuccess();
            } else {
                listOfErrors.add("TRANSACTION_NOT_APPROVED");
                if (callback != null) callback.onError();
            }
        });
    }
}
