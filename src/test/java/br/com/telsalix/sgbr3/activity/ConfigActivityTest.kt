/*
 * Builds ConfigActivity through the full lifecycle with nothing saved. It waits for its background
 * work to settle, then checks that the form is shown, the waiting panel is hidden and the IP field
 * is empty.
 */
package br.com.telsalix.sgbr3.activity

import android.os.Looper
import android.view.View
import android.widget.EditText
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {

    @Test
    fun launchesUnderMainControllerAndShowsTheFormWhenNothingIsSaved() {
        // No @Config here, so the manifest's application class is in use.
        assertTrue(RuntimeEnvironment.getApplication() is MainController)
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()

        // onResume clears the session off the main thread, then decides on the main thread.
        val form = activity.findViewById<View>(R.id.constConfig)
        // Polls for up to 10 seconds, sleeping 10 ms and then draining the main looper each round.
        // This lets the work posted back from the other thread run, and the assertions below
        // report a failure if the form never appears.
        val deadline = System.currentTimeMillis() + 10000
        while (form.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(View.VISIBLE, form.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.constConfigAguarde).visibility)
        // The empty IP field shows that no server address was restored from storage.
        assertEquals("", activity.findViewById<EditText>(R.id.text_ip_config).text.toString())
    }
}
