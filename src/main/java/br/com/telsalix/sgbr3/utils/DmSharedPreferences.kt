/*
 * Keeps JSON strings and a single ticket record in the private preference file "my_preferences".
 * Each write goes through one shared editor and ends with an asynchronous apply. A ticket is saved
 * as its JSON, a timestamp and the current attendant id, all in one apply. Reading a ticket also
 * copies the stored counter into MainController.global_last_ticketCounter.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.content.SharedPreferences
import br.com.telsalix.sgbr3.application.MainController

public class DmSharedPreferences(val context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("my_preferences", Context.MODE_PRIVATE)
    /**
     * This one editor is reused by every method, so each apply also commits any puts still pending
     * from another method.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    fun saveJson(key: String, jsonString: String) {
        editor.putString(key, jsonString)
        editor.apply()
    }

    fun readJson(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    fun saveTicketJson(jsonString: String){
        // The epoch-millisecond timestamp goes into the same apply as the ticket, so the two are
        // stored together.
        editor.putString("ticketTimestamp", System.currentTimeMillis().toString())
        editor.putString("ticket", jsonString)
        editor.putString("idDm011", MainController.global_application.global_atendente_id)
        editor.apply()

    }

    fun readTicketJson(): Pair<String?, String?> {
        // This is a side effect: the global is set to 0 when no counter was ever stored or after
        // cleanTicketJson.
        MainController.global_last_ticketCounter = sharedPreferences.getInt("ticketCounter", 0);
        return Pair(sharedPreferences.getString("ticket", ""), sharedPreferences.getString("ticketTimestamp", ""));
    }
    fun updateTicketCounter(counter: Int){
        editor.putInt("ticketCounter", counter)
        editor.apply()
    }

    fun readTicketIdDm011(): String? {
       return sharedPreferences.getString("idDm011", "");
    }
    /**
     * The keys are overwritten rather than removed, so later reads return the same defaults as a
     * ticket that was never saved.
     */
    fun cleanTicketJson(){
        editor.putString("ticketTimestamp", "")
        editor.putString("ticket", "")
        editor.putString("idDm011", "")
        editor.putInt("ticketCounter", 0);
        editor.apply()
    }
}
