/*
 * Caches complemento data in one SQLite table of the AutomacaoDB database, which SQLiteOpenHelper
 * creates on first use and rebuilds when the version rises. Data is written in two ways:
 * addComplementos stores a whole JSON text, which getComplementos reads back, while addComplemento
 * stores one object's fields, which getComplemento reads back filtered by ID_DM004. Each insert
 * opens the writable database and closes it afterwards. resetTable empties the table before a
 * fresh load.
 */
package br.com.telsalix.sgbr3.service

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import br.com.telsalix.sgbr3.model.Complementos

class DatabaseHandler(context:Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSIOM)
{

    companion object {

        //tabela complementos
        private val DB_NAME = "AutomacaoDB"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
         * drops the table and loses every cached row.
         */
        private val DB_VERSIOM = 2
        private val TABLE_NAME = "complementos"
        private val ID = "id"
        private val COMPLEMENTO_JSON = "complementoJSON"

        private val ID_DM026 = "ID_DM026"
        private val DS_ITEM = "DS_ITEM"
        private val ID_DM004 = "ID_DM004"
        private val CD_ITEM_COMPLEMENTO = "CD_ITEM_COMPLEMENTO"
        private val CD_ITEM = "CD_ITEM"
        private val QT_COMPLEMENTO = "QT_COMPLEMENTO"
        private val IN_SOLICITA_QUANTIDADE = "IN_SOLICITA_QUANTIDADE"
        private val VL_VENDA = "VL_VENDA"
    }

    /**
     * SQLiteOpenHelper calls this only when the AutomacaoDB file does not exist yet. A row holds
     * either one JSON text (addComplementos) or one complemento's fields (addComplemento).
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // The id column is INTEGER PRIMARY KEY, so SQLite assigns it on insert; every other column
        // is nullable, so each kind of row leaves the other kind's columns null.
        val CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + ID + " Integer PRIMARY KEY, " + COMPLEMENTO_JSON + " TEXT, " +
                ID_DM026 + " Integer, " + DS_ITEM + " TEXT, " + ID_DM004 + " Integer, " + CD_ITEM_COMPLEMENTO + " Integer, " +
                CD_ITEM + " Integer, " + QT_COMPLEMENTO + " REAL, " + IN_SOLICITA_QUANTIDADE + " TEXT, " + VL_VENDA + " REAL)"
        db?.execSQL(CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion:Int, newVersion:Int) {
        // The table only caches what the server sends, so version 1's table is rebuilt with the
        // complemento columns.
        db?.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME)
        onCreate(db)
    }

    fun resetTable() {

        // DELETE without WHERE removes all rows but keeps the schema; VACUUM then rebuilds the
        // file so the freed pages are released.
        val db = this.readableDatabase
        db.execSQL("DELETE FROM " + TABLE_NAME)
        db.execSQL("VACUUM")
    }

    fun addComplementos(complementosJSON: String): Boolean {

        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COMPLEMENTO_JSON, complementosJSON)

        // insert returns the new row id, or -1 when the row could not be written.
        val insertedID = db.insert(TABLE_NAME, null, values)
        db.close()

        Log.v("InsertedID", "${insertedID}")
        // For example, a returned id of 5 gives true and -1 gives false.
        return Integer.parseInt("${insertedID}") != -1
    }

    fun addComplemento(complemento: Complementos): Boolean {

        val db = this.writableDatabase
        val values = ContentValues()

        values.put(ID_DM026, complemento.ID_DM026)
        values.put(DS_ITEM, complemento.DS_ITEM)
        values.put(ID_DM004, complemento.ID_DM004)
        values.put(CD_ITEM_COMPLEMENTO, complemento.CD_ITEM_COMPLEMENTO)
        values.put(CD_ITEM, complemento.CD_ITEM)
        values.put(QT_COMPLEMENTO, complemento.QT_COMPLEMENTO)
        values.put(IN_SOLICITA_QUANTIDADE, complemento.IN_SOLICITA_QUANTIDADE)
        values.put(VL_VENDA, complemento.VL_VENDA)

        val insertedID = db.insert(TABLE_NAME, null, values)
        db.close()

        Log.v("InsertedID", "${insertedID}")
        return Integer.parseInt("$insertedID") != -1
    }

    /**
     * Walks every row and overwrites the result each time, so with rows 1, 2 and 3 it returns row
     * 3's JSON; an empty table returns "".
     */
    fun getComplementos(): String {
        val db = this.readableDatabase
        val query = "SELECT * FROM " + TABLE_NAME

        val cursor = db.rawQuery(query, null)
        var complementosJSON = ""
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do{
                    // Index 1 is complementoJSON, because id is column 0 in the CREATE TABLE
                    // order; reordering columns would change what is read here.
                    complementosJSON = cursor.getString(1)

                }while (cursor.moveToNext())
            }
        }
        cursor?.close()
        db.close()


        return complementosJSON
    }

    /**
     * Builds a new list from every row whose ID_DM004 equals the argument; rows stored as JSON
     * have a null ID_DM004 and never match, and an empty list is returned when no row matches.
     */
    fun getComplemento(id_dm004: Int ): ArrayList<Complementos> {
        val complementos = ArrayList<Complementos>()
        val db = this.readableDatabase
        // The Int is concatenated into the SQL, so id 7 gives "... WHERE ID_DM004 = 7".
        val query = "SELECT * FROM " + TABLE_NAME + " WHERE " + ID_DM004 + " = " + id_dm004
        val cursor = db.rawQuery(query, null)


        if (cursor != null && cursor.moveToFirst()) {
            do{
                val prod = Complementos()
                // Columns are found by name here, so a change to the column order does not affect
                // this read, unlike the fixed index in getComplementos.
                prod.ID_DM026 = cursor.getInt(cursor.getColumnIndex(ID_DM026))
                prod.DS_ITEM = cursor.getString(cursor.getColumnIndex(DS_ITEM))
                prod.ID_DM004 = cursor.getInt(cursor.getColumnIndex(ID_DM004))
                prod.CD_ITEM_COMPLEMENTO = cursor.getInt(cursor.getColumnIndex(CD_ITEM_COMPLEMENTO))
                prod.CD_ITEM = cursor.getInt(cursor.getColumnIndex(CD_ITEM))
                prod.QT_COMPLEMENTO = cursor.getFloat(cursor.getColumnIndex(QT_COMPLEMENTO))
                prod.IN_SOLICITA_QUANTIDADE = cursor.getString(cursor.getColumnIndex(IN_SOLICITA_QUANTIDADE))
                prod.VL_VENDA = cursor.getFloat(cursor.getColumnIndex(VL_VENDA))
                complementos.add(prod)
            }while (cursor.moveToNext())
        }
        cursor?.close()
        return complementos
    }
}
