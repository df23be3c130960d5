// Stand-in for the Stone SDK's instalment choice (the SDK is served by no registry here).
package stone.application.enums;

public enum InstalmentTransactionEnum {
    ONE_INSTALMENT
}
