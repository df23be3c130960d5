/*
 * Lists the printers for an account and prints that account's conference, either on the device's
 * own printer or through the server on a remote printer. onCreate loads the printer list from the
 * web server off the main thread and adds a "TERMINAL" entry with ID_DM069 0 when
 * global_terminal_id_071 is positive. It sorts the list, turns it into ContaImpressora items
 * through setImpressoras and getImpressoras, and binds them to the RecyclerView. A tap on an entry
 * runs onClickImpressora: ID 0 fetches the conference through startPrinterProcess, renders it with
 * CreateConference and prints on the printer chosen by IN_MODELO, while other IDs ask the server
 * to print through printConferenciaWebServer. The printer fields are created in onCreate for the
 * same IN_MODELO values that handleResponse later uses to pick them.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.ContaImpressorasAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.ContaImpressora
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.CreateConference
import br.com.telsalix.sgbr3.utils.PrinterCielo
import br.com.telsalix.sgbr3.utils.PrinterPagBank
import br.com.telsalix.sgbr3.utils.PrinterSicredi
import br.com.telsalix.sgbr3.utils.PrinterStone
import br.com.telsalix.sgbr3.utils.RestApi
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Call
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen that picks a printer and closes itself once a print finishes, times out or the server
 * confirms the print.
 */
class ContaImpressoras : BaseActivity() {

    /**
     * Read from the "conta" intent extra; if it stays null, or NR_CONTA is not positive,
     * onClickImpressora does nothing.
     */
    var conta:Conta? = null
    /**
     * Backs the adapter; it is the same instance as list_web_server_impressoras whenever that list
     * is non-empty.
     */
    var list_impressoras:ArrayList<ContaImpressora>? = null
    /**
     * Replaced with a new list on every setImpressoras call.
     */
    var list_web_server_impressoras: ArrayList<ContaImpressora>? = null
    /**
     * The three lateinit printers are created only for IN_MODELO 4, 7 and 6; reading one under
     * another model throws, and handleResponse's catch absorbs that.
     */
    private lateinit var printerStone: PrinterStone
    private lateinit var printerSicredi: PrinterSicredi
    private lateinit var printerCielo: PrinterCielo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conta_impressoras)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Model 4 gets a Stone printer and model 7 a Sicredi one; null or any other value creates
        // neither.
        when (MainController.global_application.global_terminal_parameters?.IN_MODELO) {
            4 -> {
                printerStone = PrinterStone(selfContext)
            }

            7 -> {
                printerSicredi = PrinterSicredi(selfContext)
            }
        }
        // Model 2 (PagBank) has no field; handleResponse builds that printer on each print.
        if(MainController.global_application.global_terminal_parameters?.IN_MODELO == 6){
            printerCielo = PrinterCielo(selfContext)
        }

        // Without the extra the title stays unchanged and conta stays null.
        if (intent.extras != null) {
            if (intent.extras!!.getSerializable("conta") != null) {
                conta = intent.extras!!.getSerializable("conta") as Conta
                supportActionBar?.title = "Impressoras | Conta: " + conta!!.NR_CONTA
            }
        }

        // Non-cancelable spinner, dismissed only in the main-thread block below, so that block
        // must be reached on every path.
        val dialog = SpotsDialog.Builder()
            .setContext(selfContext)
            .setMessage("Obtendo Impressoras...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        dialog.show()

        // The GlobalScope job is not a child of runBlocking, so runBlocking returns at once and
        // onCreate does not wait for the request.
        runBlocking(){

            GlobalScope.launch {
                // Blocking HTTP call, run on the default background dispatcher rather than the
                // main thread.
                var result = getImpressorasWebServer()

                // All view work and dialogs are moved back to the main thread.
                GlobalScope.launch(Dispatchers.Main){
                    dialog.dismiss()

                    if(!result.result){
                        AndroidUtils().alertDialog(selfContext, "Erro", result.msg_erro, "")
                    }
                    else {
                        try {
                            val json = JSONObject(result.body)
                            // Expects a body shaped like {"result":[[printer, ...]]}, where the
                            // first element of "result" is the printer array itself.
                            var jsonArray = json.getJSONArray("result").getJSONArray(0)
                            // ID 0 is the marker onClickImpressora uses to choose local printing
                            // on this device.
                            var terminal = "{\"ID_DM069\":0,\"DS_IMPRESSORA\":\"TERMINAL\"}"
                            if (MainController.global_application.global_terminal_id_071 > 0)
                                jsonArray.put(JSONObject(terminal))

                            val list = mutableListOf<JSONObject>()
                            for (i in 0 until jsonArray.length()) {
                                val jsonObj = jsonArray.getJSONObject(i)
                                list.add(jsonObj)
                            }
                            // Ascending sort puts the ID 0 terminal entry first when server IDs
                            // are positive; for example, server IDs 3 and 1 plus the terminal give
                            // 0, 1, 3. getInt throws on an entry without ID_DM069, and the catch
                            // below reports it.
                            if(list.size > 1)
                                list.sortBy { it.getInt("ID_DM069") }

                            // Wraps the sorted objects back into a JSONArray, the input type
                            // setImpressoras takes.
                            val sorterJsonArray = JSONArray(list)
                            setImpressoras(sorterJsonArray)

                            list_impressoras = getImpressoras()

                            findViewById<RecyclerView>(R.id.recyclerview_contas_impressora).layoutManager =
                                LinearLayoutManager(selfContext, LinearLayoutManager.VERTICAL, false)
                            findViewById<RecyclerView>(R.id.recyclerview_contas_impressora).adapter =
                                ContaImpressorasAdapter(list_impressoras!!) { impressora ->
                                    onClickImpressora(
                                        impressora
                                    )
                                }

                            // With no terminal entry and exactly one remote printer, printing
                            // starts at once without waiting for a tap.
                            if (MainController.global_application.global_terminal_id_071 == 0 && list_impressoras!!.size == 1)
                                onClickImpressora(list_impressoras!![0])
                        }
                        catch (e:Exception) {
                            AndroidUtils().alertDialog(selfContext, "Erro", "Algo deu errado: "+e.message, "")
                        }
                    }
                }

            }
        }

    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Every menu item, including Up, simply closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }


    /**
     * Builds global_url + "fprg_ImpressorasJSON/<ID_DM000>/<imei>/" and does a blocking GET, so it
     * must be called off the main thread. It throws if global_empresa is null.
     */
    internal fun getImpressorasWebServer() : ResultWebServer{
        val url = MainController.global_application.global_url+"fprg_ImpressorasJSON/"+MainController.global_application.global_empresa!!.ID_DM000+"/"+MainController.global_application.global_imei +"/"
        val result = WebServer().get(url)
        return result
    }

    /**
     * optInt and optString fall back to 0 and "" for missing keys, so an entry without ID_DM069
     * would be read as the terminal entry.
     */
    internal fun setImpressoras(json: JSONArray){
        list_web_server_impressoras = ArrayList<ContaImpressora>()
        try {
            if (json.length() > 0) {
                for (i in 0 until json.length()) {
                    var jsonObj = json.getJSONObject(i)
                    val ID_DM069 = jsonObj.optInt("ID_DM069")
                    val DS_IMPRESSORA = jsonObj.optString("DS_IMPRESSORA")
                    val item = ContaImpressora(ID_DM069, DS_IMPRESSORA)
                    list_web_server_impressoras!!.add(item)
                }
            }
        } catch (e: Exception) {
            // Rethrows as a plain Exception that keeps only the message, which the caller shows in
            // its error alert.
            throw Exception(e.message.toString())
        }
    }

    /**
     * Returns the stored list itself, or a new empty list when nothing was loaded or the server
     * sent no printers.
     */
    internal fun getImpressoras(): ArrayList<ContaImpressora>{
        if (list_web_server_impressoras != null && list_web_server_impressoras!!.size > 0){
            return list_web_server_impressoras!!
        }
        else {
            val list = ArrayList<ContaImpressora>()
            return list
        }
    }

    private fun showAlertDialog(context: Context, text: String){
        AlertDialog.Builder(context)
            .setTitle("Alerta")
            .setMessage(text)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * Failure callback for the conference request: closes the spinner, logs, and shows the alert
     * on the UI thread because RestApi may call back on another thread.
     */
    private fun handleError(
        dialog: AlertDialog,
        impressoras: ContaImpressoras,
        call: Call,
        e: IOException
    ){
        dialog.dismiss()
        Log.e("startPrinterProcess", e.toString())
        try {
            impressoras.runOnUiThread {
                showAlertDialog(selfContext, "Erro ao buscar conferência")
            }
            dialog.dismiss()
        }catch (e: Exception){
            Log.e("handleError", e.toString())
        }
    }

    /**
     * Success callback for the conference request: renders the response to an image, prints it,
     * then waits for the print before closing the screen.
     */
    private fun handleResponse(
        impressoras: ContaImpressoras,
        clientQt: Int,
        dialog: AlertDialog,
        response: Response
    ){

        // The body is read into a string here, before the coroutine starts; a null body becomes an
        // empty string.
        val responseBody = response.body?.string() ?: ""

        // Runs on the default dispatcher so rendering and the wait loop below don't block the UI
        // thread.
        CoroutineScope(Dispatchers.Default).launch {
            CreateConference(selfContext)
                .apply {
                    // Only model 7 passes the extra true argument to createImage; it prints the
                    // "conference.png" file by name below.
                    if (MainController.global_application.global_terminal_parameters?.IN_MODELO == 7) {
                        createImage(
                            responseBody,
                            clientQt,
                            true
                        )
                    } else {
                        createImage(
                            responseBody,
                            clientQt
                        )
                    }
                }

            // The flag is raised before printing and dropped if printing throws, so a failed print
            // makes the wait loop exit on its first check.
            MainController.global_printer_wait = true
            try {
                // Models other than 2, 4, 6 and 7 print nothing; the flag stays raised, and the
                // loop then waits unless something else clears it.
                when(MainController.global_application.global_terminal_parameters?.IN_MODELO) {
                    4 -> {
                        printerStone.printConference()
                    }
                    6 -> {
                        printerCielo.printConference()
                    }
                    7 -> {
                        printerSicredi.printImage("conference.png")
                    }
                    2 -> {
                        PrinterPagBank(selfContext).printConference()
                    }
                }
            }
            catch(e:Exception){
                MainController.global_printer_wait = false
                Log.e("PRINTER", e.toString())
            }

            // Wait up to 60 seconds for the printer to finish
            for(i in 1..120){
                // 120 checks at 500 ms each give the 60 seconds; once the flag reads false the
                // spinner and screen close early.
                if(!MainController.global_printer_wait) {
                    dialog.dismiss()
                    impressoras.finish()
                    return@launch
                }
                delay(500)
            }

            // On timeout the flag is cleared so the next print does not start out as busy.
            MainController.global_printer_wait = false

            dialog.dismiss()
            impressoras.finish()
        }

    }

    /**
     * Requests "fprg_GetConferenciaJSON/<NR_CONTA>/<ID_DM000>" and sends the result to
     * handleResponse or handleError; conta!! relies on onClickImpressora having checked conta
     * first.
     */
    private fun startPrinterProcess(dialog: AlertDialog, clientQt: Int){
        val impressoras = this
        RestApi()
            .getApi("fprg_GetConferenciaJSON/${conta!!.NR_CONTA}/${MainController.global_application.global_empresa?.ID_DM000}",
                { response ->
                    handleResponse(
                        impressoras = this,
                        clientQt = clientQt,
                        dialog = dialog,
                        response = response
                    )
                },
                { call: Call, e: IOException ->
                    handleError(
                        dialog = dialog,
                        impressoras = impressoras,
                        call = call,
                        e = e
                    )
                }, selfContext)

    }

    /**
     * toggleSoftInput switches the keyboard's state rather than hiding it, so it only hides the
     * keyboard when it is open at the time of the call.
     */
    private fun hideKeyboard(){
        var imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * Handles a tap or the automatic single-printer choice made in onCreate.
     */
    internal fun onClickImpressora(impressora:ContaImpressora) {
        if(conta != null && conta!!.NR_CONTA > 0) {
            // One spinner serves both the local and the remote printing paths.
            val dialog = SpotsDialog.Builder()
                .setContext(selfContext)
                .setMessage("Imprimindo conferência...")
                .setTheme(R.style.custom_spots_dialog)
                .setCancelable(false)
                .build()

            // ID 0 is the terminal entry, so the conference is printed on this device.
            if (impressora.ID_DM069 == 0) {
                val builder = AlertDialog.Builder(selfContext)
                builder.setTitle("Quantidade de pessoas")
                builder.setCancelable(false)

                val linearLayout = LinearLayout(selfContext)
                linearLayout.orientation = LinearLayout.VERTICAL

                val clientQt = EditText(selfContext)
                clientQt.hint = "Quantidade"
                clientQt.imeOptions = EditorInfo.IME_ACTION_NEXT
                clientQt.inputType = InputType.TYPE_CLASS_NUMBER
                clientQt.requestFocus()
                // Tapping the field clears the default "1" so a new count can be typed.
                clientQt.setOnClickListener { clientQt.setText("") }
                val layoutparams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutparams.setMargins(50, 0, 50, 0)
                clientQt.layoutParams = layoutparams
                clientQt.setText("1")

                linearLayout.addView(clientQt)

                builder.setView(linearLayout)

                builder.setNegativeButton(
                    "Cancelar",
                    DialogInterface.OnClickListener { dialog, which ->
                        Toast.makeText(selfContext, "Operação cancelada", Toast.LENGTH_SHORT)
                            .show()
                        hideKeyboard()
                    })

                // Blank or non-numeric input falls back to 1; for example "" gives 1 and "4" gives
                // 4.
                builder.setPositiveButton("Confirmar") { _, _ ->
                    runOnUiThread {
                        dialog.show()
                    }
                    hideKeyboard()
                    startPrinterProcess(dialog, clientQt.text.toString().toIntOrNull() ?: 1)
                }

                // Asks for the number of people only when IN_INFORMA_QT_PESSOAS is "S"; otherwise
                // it prints at once with 1. SHOW_FORCED opens the keyboard for the count field.
                if (MainController.global_application.global_terminal_parameters?.IN_INFORMA_QT_PESSOAS == "S") {
                    builder.show()
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
                else {
                    runOnUiThread {
                        dialog.show()
                    }
                    startPrinterProcess(dialog, 1)
                }
            }
            else {
                // Same fire-and-forget pattern as onCreate: runBlocking returns at once and the
                // server call runs in the background.
                runBlocking() {

                    GlobalScope.launch {
                        var result = printConferenciaWebServer(conta!!.NR_CONTA, impressora.ID_DM069)

                        GlobalScope.launch(Dispatchers.Main) {
                            dialog.dismiss()

                            if(!result.result){
                                AndroidUtils().alertDialog(selfContext, "Erro", result.msg_erro, "")
                            }
                            else {
                                try {
                                    val json = JSONObject(result.body)
                                    // Expects {"result":[{"result":"<message>"}]} and shows that
                                    // message; the finish callback passed to alertDialog closes
                                    // the screen from that alert.
                                    val jsonArray = json.getJSONArray("result").getJSONObject(0)
                                    val msg_result = jsonArray.optString("result")

                                    AndroidUtils().alertDialog(
                                        selfContext,
                                        "Impressão",
                                        msg_result,
                                        "",
                                        { finish() }
                                    )
                                }
                                catch (e:Exception) {
                                    AndroidUtils().alertDialog(selfContext, "Erro", "Algo deu errado: "+e.message, "")
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds global_url +
     * "fprg_ImprimirConferenciaJSON/<nr_conta>/<id_impressora>/<ID_DM000>/<imei>/" and does a
     * blocking GET, so the server prints on the chosen printer; it must run off the main thread.
     */
    internal fun printConferenciaWebServer(nr_conta:Int, id_impressora:Int) : ResultWebServer{
        val url = MainController.global_application.global_url+"fprg_ImprimirConferenciaJSON/"+nr_conta+"/"+id_impressora+"/"+MainController.global_application.global_empresa!!.ID_DM000+"/"+MainController.global_application.global_imei +"/"
        val result = WebServer().get(url)
        return result
    }

}
