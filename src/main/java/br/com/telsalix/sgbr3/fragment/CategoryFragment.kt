/*
 * Category grid that lists product groups from the shared global list and opens their products
 * through the base class's onClickGrupo. After the base class sets up the grid, onActivityCreated
 * attaches an adapter over all groups. makeListByDepartamento replaces that adapter with one
 * limited to a single department.
 */
package br.com.telsalix.sgbr3.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.adapter.GruposAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Grupo
import br.com.telsalix.sgbr3.utils.GridLayoutCalcColumn
import java.util.ArrayList

class CategoryFragment : BaseCategoryFragment()  {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        self_context = (activity as MainActivity)
        main_view = inflater.inflate(R.layout.fragment_category, container, false)
        return main_view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after super, so the layout manager and spacing already exist when the adapter is
        // attached.
        view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).adapter = GruposAdapter(getGrupos(), { grupo: Grupo -> onClickGrupo(grupo) })
    }

    /**
     * Ids of 0 or below leave the current list unchanged. Otherwise the grid is rebuilt for the
     * current width and shows only groups whose ID_DM169 equals the id. A null global list gives
     * an empty grid.
     */
    fun makeListByDepartamento(idDepartamento: Int) {
        if( idDepartamento > 0 ) {
            val mNoOfColumns = GridLayoutCalcColumn.calculateNoOfColumns(requireContext(), SIZE_COLUMN)

            invalidateRecycleFrag()
            makeDecoration(mNoOfColumns)

            val newGrupos = (MainController.global_application.global_grupos ?: arrayListOf<Grupo>()).filter { it.ID_DM169 == idDepartamento } as ArrayList<Grupo>
            view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).adapter = GruposAdapter(newGrupos, { grupo: Grupo -> onClickGrupo(grupo) })
        }
    }

    /**
     * Returns the shared global list itself, not a copy, when it has items; otherwise it returns a
     * new empty list.
     */
    override fun getGrupos(): ArrayList<Grupo> {
        if( MainController.global_application.global_grupos != null && MainController.global_application.global_grupos!!.size > 0 )
            return MainController.global_application.global_grupos!!

        return arrayListOf()
    }
}
