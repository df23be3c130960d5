// Stand-in for the Stone SDK's transaction type (the SDK is served by no registry here).
package stone.application.enums;

public enum TypeOfTransactionEnum {
    CREDIT, DEBIT, PIX
}
