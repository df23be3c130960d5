/*
 * Checks with Robolectric that a LoadDialog shown under the tag "load" comes back and is showing
 * again after its FragmentActivity is recreated.
 */
package br.com.telsalix.sgbr3.utils

import android.app.Dialog
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadDialogTest {

    @Test
    fun theWaitDialogShowsAgainWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        LoadDialog.newInstance("Carregando...").apply { dialogMain = Dialog(controller.get()) }
            .show(controller.get().supportFragmentManager, "load")
        // Idling the main looper runs the pending fragment transaction, so the dialog is on screen
        // before the recreation and restored again before the check.
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((controller.get().supportFragmentManager.findFragmentByTag("load") as LoadDialog).dialog!!.isShowing)
    }
}
