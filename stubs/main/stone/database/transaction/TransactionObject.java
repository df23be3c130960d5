// Stand-in for the Stone SDK's transaction record: what the app asks for, and what the terminal fills in.
package stone.database.transaction;

import android.graphics.Bitmap;

import stone.application.enums.InstalmentTransactionEnum;
import stone.application.enums.TransactionStatusEnum;
import stone.application.enums.TypeOfTransactionEnum;

public class TransactionObject {
    private String initiatorTransactionKey;
    private String shortName;
    private String amount;
    private boolean capture;
    private TypeOfTransactionEnum typeOfTransaction;
    private InstalmentTransactionEnum instalmentTransaction;
    private TransactionStatusEnum transactionStatus;
    private String acquirerTransactionKey;
    private String recipientTransactionIdentification;
    private String authorizationCode;
    // not kept when the app stores the transaction as JSON
    private transient Bitmap qrCode;

    public String getInitiatorTransactionKey() { return initiatorTransactionKey; }
    public void setInitiatorTransactionKey(String v) { initiatorTransactionKey = v; }
    public String getShortName() { return shortName; }
    public void setShortName(String v) { shortName = v; }
    /** The amount in cents, as text. */
    public String getAmount() { return amount; }
    public void setAmount(String v) { amount = v; }
    public boolean isCapture() { return capture; }
    public void setCapture(boolean v) { capture = v; }
    public TypeOfTransactionEnum getTypeOfTransaction() { return typeOfTransaction; }
    public void setTypeOfTransaction(TypeOfTransactionEnum v) { typeOfTransaction = v; }
    public InstalmentTransactionEnum getInstalmentTransaction() { return instalmentTransaction; }
    public void setInstalmentTransaction(InstalmentTransactionEnum v) { instalmentTransaction = v; }
    public TransactionStatusEnum getTransactionStatus() { return transactionStatus; }
    public void setTransactionStatus(TransactionStatusEnum v) { transactionStatus = v; }
    public String getAcquirerTransactionKey() { return acquirerTransactionKey; }
    public void setAcquirerTransactionKey(String v) { acquirerTransactionKey = v; }
    public String getRecipientTransactionIdentification() { return recipientTransactionIdentification; }
    public void setRecipientTransactionIdentification(String v) { recipientTransactionIdentification = v; }
    public String getAuthorizationCode() { return authorizationCode; }
    public void setAuthorizationCode(String v) { authorizationCode = v; }
    public Bitmap getQrCode() { return qrCode; }
    public void setQrCode(Bitmap v) { qrCode = v; }
}
