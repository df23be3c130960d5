// Stand-in for the Stone SDK's terminal actions reported while a transaction runs.
package stone.application.enums;

public enum Action {
    TRANSACTION_WAITING_CARD, TRANSACTION_WAITING_PASSWORD, TRANSACTION_SENDING, TRANSACTION_REMOVE_CARD,
    TRANSACTION_CARD_REMOVED, TRANSACTION_WAITING_QRCODE_SCAN
}
