/*
 * Runs the scanner demo under Robolectric: a click on the button of MainActivity starts
 * ScanActivity, a decoded EAN-13 result is handed to it, and the text must appear in
 * MainActivity's static tvresult view.
 */
package com.example.parsaniahardik.kotlin_scanxing

import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    @Test
    fun aScanStartedFromTheDemoShowsItsText() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn).performClick()
        // Robolectric records the intent started by the click instead of launching it, and the
        // scan activity is built from that intent.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        scan.handleResult(Result("7891234567895", null, null, BarcodeFormat.EAN_13))
        assertEquals("7891234567895", MainActivity.tvresult!!.text.toString())
    }
}
