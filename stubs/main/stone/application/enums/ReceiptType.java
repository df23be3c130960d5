// Stand-in for the Stone SDK's receipt copy (merchant or customer).
package stone.application.enums;

public enum ReceiptType {
    MERCHANT, CLIENT
}
