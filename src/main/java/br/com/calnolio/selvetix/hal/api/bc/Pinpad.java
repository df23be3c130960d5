/*
 * Base class for device pinpads. A subclass gets the properties, settings and callbacks when it is
 * constructed and implements every command. Commands that take a PinpadResultCallback return an
 * int at once and report their PinpadResult through that callback later. Of the rest, some hand
 * back a PinpadResult directly and others return only an int. Most commands take their input as
 * one string named entrada, but one finishChip overload takes two script strings and one goOnChip
 * overload also takes socket strings.
 */
package br.com.calnolio.selvetix.hal.api.bc;

import java.util.Map;

/**
 * Pinpad of a device: the ABECS commands a device layer carries out. Results of the commands that
 * run in the background reach the PinpadResultCallback; prompts, menus and notifications reach the
 * PinpadCallbacks given at creation.
 */
public abstract class Pinpad {
    private final Map<String, ?> mProperties;
    private final Map<String, Object> mSettings;
    /**
     * This is the only field with a getter, so subclasses and callers reach the screen-side
     * prompts, menus and events through getCallbacks.
     */
    private final PinpadCallbacks mCallbacks;

    public Pinpad(Map<String, ?> properties, Map<String, Object> settings, PinpadCallbacks callbacks) {
        mProperties = properties;
        mSettings = settings;
        mCallbacks = callbacks;
    }

    public PinpadCallbacks getCallbacks() {
        return mCallbacks;
    }

    /**
     * This is the only command that returns nothing, so this call itself reports no outcome for an
     * abort.
     */
    public abstract void abort();
    public abstract int changeParameter(String entrada);
    public abstract int checkEvent(String entrada, PinpadResultCallback callback);
    public abstract int chipDirect(String entrada, PinpadResultCallback callback);
    public abstract int close();
    public abstract int close(String entrada);
    public abstract PinpadResult defineWKPAN(String entrada);
    public abstract PinpadResult encryptBuffer(String entrada);
    public abstract PinpadResult finishChip(String entrada);
    public abstract PinpadResult finishChip(String script71, String script72);
    public abstract int genericCmd(String entrada, PinpadResultCallback callback);
    public abstract int getCard(String entrada, PinpadResultCallback callback);
    public abstract PinpadResult getDUKPT(String entrada);
    public abstract PinpadResult getInfo(String entrada);
    public abstract int getKey(PinpadResultCallback callback);
    public abstract int getPIN(String entrada, PinpadResultCallback callback);
    public abstract PinpadResult getTimeStamp(String entrada);
    public abstract int goOnChip(String entrada, PinpadResultCallback callback);
    public abstract int goOnChip(String entrada, String socketChip, String socketSAM, PinpadResultCallback callback);
    public abstract int open(String entrada);
    public abstract int open();
    public abstract int removeCard(String entrada, PinpadResultCallback callback);
    public abstract int resumeGetCard();
    public abstract int tableLoadEnd();
    public abstract int tableLoadInit(String entrada);
    public abstract int tableLoadRec(String entrada);
    public abstract int display(String text);
    public abstract int displayEx(String data);
}
