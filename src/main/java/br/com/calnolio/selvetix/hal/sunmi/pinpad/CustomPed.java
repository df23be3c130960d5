/*
 * Shows the PIN entry screen using the layout id supplied by SunMiPinpad and mirrors masked digits
 * into the TextView tagged lblDigitsTag. While resumed, it publishes itself through static fields
 * so pinpad callback code can check isVisible, wait for getInstance to become non-null and call
 * setPIN. onPause clears both fields, so callers must handle a null instance.
 */
package br.com.calnolio.selvetix.hal.sunmi.pinpad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.calnolio.selvetix.hal.sunmi.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomPed extends Activity {

    private static volatile Boolean visible = false;
    private static volatile CustomPed instance = null;
    private TextView mInputBox;
    private static final Logger logger = LoggerFactory.getLogger(CustomPed.class);

    public static Boolean isVisible() {

        return CustomPed.visible;
    }

    public static CustomPed getInstance() {
        return instance;
    }

    /**
     * Does nothing when no TextView with the tag was found in the layout.
     */
    public void setPIN(String number) {
        if (mInputBox != null) {
            mInputBox.setText(number);
        }
    }


    /**
     * Searches v's descendants depth first, testing each child's tag before descending into it,
     * and returns the first match or null. v itself must be a ViewGroup or the cast fails.
     */
    private View searchDeeplyByTag(View v, String tag) {
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);

            if (child.getTag() != null) {
                if (child.getTag().equals(tag) || tag == child.getTag()) {
                    return child;
                }
            }

            if (child instanceof ViewGroup) {
                View labelView = searchDeeplyByTag(child, tag);
                if (labelView != null) {
                    return labelView;
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(SunMiPinpad.getPinpadLayoutID());

        mInputBox = (TextView) searchDeeplyByTag(getWindow().getDecorView(), "lblDigitsTag");

        if (mInputBox != null) {
            logger.debug("View encontrada 1");

            mInputBox.setText("");
        }

        setTheme(R.style.Theme_Transparent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        instance = this;
        // Clears any digits left from an earlier PIN entry each time the screen returns to the
        // front.
        setPIN("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        instance = null;
    }
}
