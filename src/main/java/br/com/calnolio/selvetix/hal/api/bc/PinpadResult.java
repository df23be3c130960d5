package br.com.calnolio.selvetix.hal.api.bc;

/**
 * Outcome of one pinpad command: its name, the output data (if any) and the ABECS result code
 * (0 = OK).
 */
public class PinpadResult {
    private final String mCommand;
    private final String mOutput;
    private final int mResultCode;

    public PinpadResult(String command, int resultCode) {
        this(command, null, resultCode);
    }

    public PinpadResult(String command, String output, int resultCode) {
        mCommand = command;
        mOutput = output;
        mResultCode = resultCode;
    }

    public String getCommand() {
        return mCommand;
    }

    public String getOutput() {
        return mOutput;
    }

    public int getResultCode() {
        return mResultCode;
    }
}
