/*
 * Lets the user pick an ambiente from the list kept in global_application. onResume chooses a path
 * by the size of that list. With several ambientes it shows a grid sized to the screen width. With
 * exactly one it picks that ambiente without asking. With none it sends the user to
 * ConfigActivity. Every choice stores ID_DM070 in global_ambiente and hands control to
 * goMainActivity, which loads the catalog.
 */
package br.com.telsalix.sgbr3.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.AmbientesAdapter
import br.com.telsalix.sgbr3.application.MainController.Companion.global_application
import br.com.telsalix.sgbr3.conf.GridItemDecoration
import br.com.telsalix.sgbr3.model.Ambientes
import br.com.telsalix.sgbr3.utils.GridLayoutCalcColumn

class AmbientesActivity : BaseActivity() {
    /**
     * Kept so the decoration added on one resume can be removed on the next. It stays null until
     * the first resume that has more than one ambiente.
     */
    private var itemDecoration : GridItemDecoration? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ambientes)
    }

    /**
     * Runs on every return to the screen, so the list and the column count are worked out again
     * each time, for example after a rotation.
     */
    override fun onResume() {
        super.onResume()
        val ambientes = getAmbientes()
        if (ambientes.size > 1) {
            val mNoOfColumns: Int =
                GridLayoutCalcColumn.calculateNoOfColumns(
                    this,
                    SIZE_COLUMN
                ) // The smaller the column width, the more columns fit

            // Drop the decoration added on a previous resume so spacing does not accumulate
            itemDecoration?.let { findViewById<RecyclerView>(R.id.recyclerview_ambientes).removeItemDecoration(it) }
            itemDecoration = GridItemDecoration(SIZE_SPACING, mNoOfColumns)
            findViewById<RecyclerView>(R.id.recyclerview_ambientes).layoutManager = GridLayoutManager(this, mNoOfColumns)
            findViewById<RecyclerView>(R.id.recyclerview_ambientes).addItemDecoration(itemDecoration!!)

            findViewById<RecyclerView>(R.id.recyclerview_ambientes).adapter = AmbientesAdapter(ambientes) {
                onClickAmbiente(it)
            }
        } else if (ambientes.size == 1) {
            // A single ambiente is chosen without showing the grid.
            global_application.global_ambiente = ambientes[0].ID_DM070
            goMainActivity()
        } else {
            // finish is delayed by 100 ms, so ConfigActivity is started before this activity
            // closes.
            Handler().postDelayed({
                finish()
            }, 100)
            startActivity(Intent(this, ConfigActivity::class.java))
        }
    }

    private fun onClickAmbiente(ambientes: Ambientes) {
        global_application.global_ambiente = ambientes.ID_DM070
        goMainActivity()
    }

    /**
     * Returns an empty list when global_ambientes is null, which sends onResume to the
     * ConfigActivity branch.
     */
    private fun getAmbientes(): ArrayList<Ambientes> {
        if (global_application.global_ambientes != null) {
            return global_application.global_ambientes!!
        }
        return ArrayList<Ambientes>()
    }
}
