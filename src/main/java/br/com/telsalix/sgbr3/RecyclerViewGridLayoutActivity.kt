/*
 * Sets up a two-column grid on the recyclerViewMovies list with a GridItemDecoration. No adapter
 * is attached here, so the grid stays empty until some other code sets one.
 */
package br.com.telsalix.sgbr3

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.activity.BaseActivity
import br.com.telsalix.sgbr3.conf.GridItemDecoration
import br.com.telsalix.sgbr3.model.Grupo

class RecyclerViewGridLayoutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_grid_layout)

        super.onCreate(savedInstanceState)

        // initView looks views up by id, so it runs only after setContentView has inflated the
        // layout.
        initView()
    }

    //Initialise UI elements
    private fun initView() {

        // The decoration below is passed the same column count, 2, as its second argument. This
        // matches how AmbientesActivity passes its column count.
        findViewById<RecyclerView>(R.id.recyclerViewMovies).layoutManager = GridLayoutManager(
            this, 2
        )

        findViewById<RecyclerView>(R.id.recyclerViewMovies).addItemDecoration(
            GridItemDecoration(
                10,
                2
            )
        )
    }

    private fun generateDummyData(): ArrayList<Grupo> {

        return ArrayList<Grupo>()
    }

}
