package br.com.telsalix.sgbr3.activity

import android.os.Bundle
import br.com.telsalix.sgbr3.application.MainController.Companion.global_application

/**
 * Passo que goMainActivity abre quando runAndroidEMV esta ligado: a selecao vale uma vez, depois
 * segue para a MainActivity.
 */
class RunAndroidEMVSelect : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        global_application.global_terminalConf.runAndroidEMV = false
        goMainActivity()
    }
}
