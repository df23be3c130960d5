package br.com.telsalix.sgbr3.activity

import android.content.Intent
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import br.com.telsalix.sgbr3.application.MainController.Companion.global_application

/**
 * Spacing passed to GridItemDecoration for grid screens.
 */
const val SIZE_SPACING = 10
/**
 * Column width handed to calculateNoOfColumns. A smaller value yields more columns.
 */
const val SIZE_COLUMN = 180f
open class BaseActivity : AppCompatActivity() {
    /**
     * Finishes the caller 100 ms after launching the next screen. runAndroidEMV decides between
     * RunAndroidEMVSelect and MainActivity.
     */
    fun goMainActivity() {

        Handler().postDelayed({
            finish()
        }, 100)
        if (global_application.global_terminalConf.runAndroidEMV) {
            startActivity(Intent(this, RunAndroidEMVSelect::class.java))
        } else {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }
}
