// Stand-in for the Stone SDK's transaction status (the SDK is served by no registry here).
package stone.application.enums;

public enum TransactionStatusEnum {
    APPROVED, DECLINED, DECLINED_BY_CARD, CANCELLED, TECHNICAL_ERROR, REJECTED, WITH_ERROR, UNKNOWN, PENDING,
    PENDING_REVERSAL, REVERSED
}
