// Stand-in for the Stone SDK's start-up key names.
package stone.utils.keys;

public enum StoneKeyType {
    QRCODE_AUTHORIZATION, QRCODE_PROVIDERID
}
