/*
 * Lets the user choose a start and end date and time, fetches this terminal's sales for that
 * period from the server, and prints them on the terminal's built-in printer. onResume fills both
 * dates with the day the activity was created and clears both times. The picker listeners then
 * rewrite the four string fields, and the print button checks the dates before createReport builds
 * the request path from those same strings. handleResponse turns the reply into an image through
 * CreateTerminalReport, sends it to the printer chosen by IN_MODELO, waits on
 * MainController.global_printer_wait, and closes the activity.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.utils.CreateTerminalReport
import br.com.telsalix.sgbr3.utils.PrinterCielo
import br.com.telsalix.sgbr3.utils.PrinterPagBank
import br.com.telsalix.sgbr3.utils.PrinterSicredi
import br.com.telsalix.sgbr3.utils.PrinterStone
import br.com.telsalix.sgbr3.utils.RestApi
import dmax.dialog.SpotsDialog
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class TerminalReportActivity : AppCompatActivity() {

    /**
     * Read once when the activity is constructed. onResume and the three fields below all take
     * their values from this instance, so they reflect the moment of creation, not the moment the
     * screen is shown again.
     */
    private val calendar = Calendar.getInstance()
    /**
     * These values are the defaults for both time pickers when no time has been picked yet.
     */
    private val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
    private val currentMinute = calendar.get(Calendar.MINUTE)
    private val currentSecond = calendar.get(Calendar.SECOND)

    /**
     * Dates are held as dd/MM/yyyy text and times as H:mm:ss text. createReport splits them on '/'
     * and ':' and expects exactly three parts in each, so any code that writes these fields must
     * keep those shapes.
     */
    var currentStartDate = ""
    var currentEndDate = ""
    var currentStartTime = ""
    var currentEndTime = ""

    /**
     * onCreate creates only the printer that matches IN_MODELO. Each printer is later used only
     * under that same model number, so the others stay uninitialised.
     */
    lateinit var printerSicredi: PrinterSicredi
    lateinit var printerStone: PrinterStone
    lateinit var printerCielo: PrinterCielo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal_report)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "RESUMO DE VENDAS"

        // Model 2 has no field here; its printer is built on demand in handleResponse.
        when (MainController.global_application.global_terminal_parameters?.IN_MODELO) {
            4 -> printerStone = PrinterStone(this.selfContext)
            6 -> printerCielo = PrinterCielo(this.selfContext)
            7 -> printerSicredi = PrinterSicredi(this.selfContext)
        }

        findViewById<ImageView>(R.id.imageCalendarStart).setOnClickListener {

            val calendar: Calendar = Calendar.getInstance()
            // With a stored date, the picker opens on it. If parsing returns null, the calendar
            // stays on the current moment.
            if (currentStartDate.length > 0) {
                val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(currentStartDate)
                if (date != null) {
                    calendar.time = date
                }
            } else {
                // With no stored date, the picker opens on the previous day.
                calendar.add(Calendar.HOUR_OF_DAY, -24)
            }

            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                val calendar1 = Calendar.getInstance()
                calendar1.add(Calendar.HOUR_OF_DAY, -24)
                // set replaces year, month and day after the shift, so the stored text is exactly
                // the picked day. The month is zero-based here, as DatePickerDialog delivers it.
                calendar1.set(selectedYear, selectedMonth, selectedDay)
                // The pattern pads day and month: day 9 with month index 2 becomes "09/03/"
                // followed by the four-digit year.
                val selectedDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar1.time)
                currentStartDate = selectedDate
                findViewById<TextView>(R.id.textStartDate).text = currentStartDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

            datePickerDialog.show()
        }

        findViewById<ImageView>(R.id.imageClockStart).setOnClickListener {
            // Builds a custom hour, minute and second picker from the dialog layout.
            var dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_time_picker_with_seconds)
            var hours = 0
            var minutes = 0
            var seconds = 0

            val numberPickerHours: NumberPicker = dialog.findViewById(R.id.numberPickerHours)
            val numberPickerMinutes: NumberPicker = dialog.findViewById(R.id.numberPickerMinutes)
            val numberPickerSeconds: NumberPicker = dialog.findViewById(R.id.numberPickerSeconds)

            numberPickerMinutes.setFormatter { value -> String.format("", value) }
            numberPickerSeconds.setFormatter { value -> String.format("", value) }

            numberPickerHours.minValue = 0
            numberPickerHours.maxValue = 23
            numberPickerMinutes.minValue = 0
            numberPickerMinutes.maxValue = 59
            numberPickerSeconds.minValue = 0
            numberPickerSeconds.maxValue = 59
            // A stored time is split back on ':'. The set button wrote it with three numeric
            // parts, so "9:05:30" gives 9, 5 and 30.
            if (currentStartTime.length > 0) {
                val hourMinuteSecond = currentStartTime.split(':')
                numberPickerHours.value = hourMinuteSecond[0].toInt()
                numberPickerMinutes.value = hourMinuteSecond[1].toInt()
                numberPickerSeconds.value = hourMinuteSecond[2].toInt()
            } else {
                // Otherwise the pickers open on the time captured when the activity was
                // constructed.
                numberPickerHours.value = this.currentHour
                numberPickerMinutes.value = this.currentMinute
                numberPickerSeconds.value = this.currentSecond
            }

            val btnSetTime = dialog.findViewById<Button>(R.id.btnSetTime)
            // Only this button writes currentStartTime. Cancelling keeps the previous value,
            // including an empty one, which createReport later replaces with 0:00:00.
            btnSetTime.setOnClickListener {
                hours = numberPickerHours.value
                minutes = numberPickerMinutes.value
                seconds = numberPickerSeconds.value
                dialog.dismiss()
                // format zero-pads minutes and seconds but not hours, so 9, 5 and 30 give
                // "9:05:30".
                currentStartTime = "${hours}:${format(minutes)}:${format(seconds)}"
                findViewById<TextView>(R.id.textStartTime).text = currentStartTime
            }

            val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }

        // Unlike the start picker, this one opens on today when the end date is empty.
        findViewById<ImageView>(R.id.imageCalendarEnd).setOnClickListener {

            val calendar: Calendar = Calendar.getInstance()
            if (currentEndDate.length > 0) {
                val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(currentEndDate)
                if (date != null) {
                    calendar.time = date
                }
            }

            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                val calendar1 = Calendar.getInstance()
                calendar1.add(Calendar.HOUR_OF_DAY, -24)
                calendar1.set(selectedYear, selectedMonth, selectedDay)
                val selectedDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar1.time)
                currentEndDate = selectedDate
                findViewById<TextView>(R.id.textEndDate).text = currentEndDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

            datePickerDialog.show()
        }

        // Works like the start-time picker but reads and writes currentEndTime and textEndTime.
        findViewById<ImageView>(R.id.imageClockEnd).setOnClickListener {
            var dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_time_picker_with_seconds)
            var hours = 0
            var minutes = 0
            var seconds = 0

            val numberPickerHours: NumberPicker = dialog.findViewById(R.id.numberPickerHours)
            val numberPickerMinutes: NumberPicker = dialog.findViewById(R.id.numberPickerMinutes)
            val numberPickerSeconds: NumberPicker = dialog.findViewById(R.id.numberPickerSeconds)

            numberPickerMinutes.setFormatter { value -> String.format("", value) }
            numberPickerSeconds.setFormatter { value -> String.format("", value) }

            numberPickerHours.minValue = 0
            numberPickerHours.maxValue = 23
            numberPickerMinutes.minValue = 0
            numberPickerMinutes.maxValue = 59
            numberPickerSeconds.minValue = 0
            numberPickerSeconds.maxValue = 59

            if (currentEndTime.length > 0) {
                val hourMinuteSecond = currentEndTime.split(':')
                numberPickerHours.value = hourMinuteSecond[0].toInt()
                numberPickerMinutes.value = hourMinuteSecond[1].toInt()
                numberPickerSeconds.value = hourMinuteSecond[2].toInt()
            } else {
                numberPickerHours.value = this.currentHour
                numberPickerMinutes.value = this.currentMinute
                numberPickerSeconds.value = this.currentSecond
            }

            val btnSetTime = dialog.findViewById<Button>(R.id.btnSetTime)
            btnSetTime.setOnClickListener {
                hours = numberPickerHours.value
                minutes = numberPickerMinutes.value
                seconds = numberPickerSeconds.value
                dialog.dismiss()
                // An end time left unset becomes 23:59:59 in createReport.
                currentEndTime = "${hours}:${format(minutes)}:${format(seconds)}"
                findViewById<TextView>(R.id.textEndTime).text = currentEndTime
            }

            val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }

        findViewById<Button>(R.id.buttonStartPrintReport).setOnClickListener {
            // Both strings parse to midnight of their day, so only the days are compared and the
            // times play no part in this check. The !! throws if a field does not parse.
            val currentStartDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(this.currentStartDate)!!
            val currentEndDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(this.currentEndDate)!!
            // Equal days pass the check and go on to createReport.
            if (currentStartDate > currentEndDate) {
                AlertDialog.Builder(this)
                    .setTitle("Alerta")
                    .setMessage("Data inicial maior que a data final!")
                    .setPositiveButton("") { dialog, id ->
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            } else {
                createReport()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Today's date comes from the calendar read at construction. format pads the day but not
        // the month, and SimpleDateFormat still reads a one-digit month when the print button
        // parses the text.
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH) + 1 // (zero-based)
        val year = calendar.get(Calendar.YEAR)
        // Every resume overwrites both dates and clears both times, so picked values do not
        // survive the activity being paused and resumed.
        currentEndDate = "${format(day)}/${month}/${year}"
        findViewById<TextView>(R.id.textEndDate).text = currentEndDate
        currentEndTime = ""
        findViewById<TextView>(R.id.textEndTime).text = currentEndTime

        currentStartDate = "${format(day)}/${month}/${year}"
        findViewById<TextView>(R.id.textStartDate).text = currentStartDate
        currentStartTime = ""
        findViewById<TextView>(R.id.textStartTime).text = currentStartTime
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pads 0 to 9 to two digits, so 7 gives "07". Values of 10 and above, and negative values, are
     * returned unchanged.
     */
    fun format(value: Int) = if (value in 0..9) "0$value" else value.toString()

    /**
     * Supplies the activity as a Context inside lambdas and the coroutine, where this refers to
     * something else.
     */
    protected val selfContext: Context
        get() = this

    /**
     * Shows an alert with a single button that dismisses it. Callers post it through runOnUiThread
     * so it is built on the main thread.
     */
    private fun showAlertDialog(context: Context, text: String) {
        AlertDialog.Builder(context)
                .setTitle("Alerta")
                .setMessage(text)
                .setPositiveButton("") { dialog, id ->
                    dialog.dismiss()
                }
                .show()
    }

    private fun createReport() {
        // The spinner cannot be cancelled by the user. It stays up until one of the result paths
        // dismisses it.
        val dialog: AlertDialog = SpotsDialog.Builder()
                .setContext(this)
                .setMessage("Gerando relatório")
                .setTheme(R.style.custom_spots_dialog)
                .setCancelable(false)
                .build()

        dialog.show()

        val api = RestApi()

        // Without a picked time the period runs from the start of the first day to the end of the last
        if (currentStartTime.isEmpty()) currentStartTime = "0:00:00"
        if (currentEndTime.isEmpty()) currentEndTime = "23:59:59"
        // Each date splits into day, month and year, and each time into hour, minute and second.
        // The parts go into the path unchanged, so "0:00:00" yields hour 0 and minute and second
        // 00.
        val startDate = currentStartDate.split("/")
        val startTime = currentStartTime.split(":")

        val startDay = startDate[0]
        val startMonth = startDate[1]
        val startYear = startDate[2]
        val startHour = startTime[0]
        val startMinute = startTime[1]
        val startSecond = startTime[2]

        val endDate = currentEndDate.split("/")
        val endTime = currentEndTime.split(":")

        val endDay = endDate[0]
        val endMonth = endDate[1]
        val endYear = endDate[2]
        val endHour = endTime[0]
        val endMinute = endTime[1]
        val endSecond = endTime[2]

        // The path lists the company id, the terminal id, then the six start parts and the six end
        // parts, in that order. A null company id appears as the text null, because Kotlin string
        // templates write null that way.
        api.getApi(
            "fprg_GetVendasPorTerminal/${MainController.global_application.global_empresa?.ID_DM000}/${MainController.global_application.global_terminal_id_071}/${startDay}/${startMonth}/${startYear}/${startHour}/${startMinute}/${startSecond}/${endDay}/${endMonth}/${endYear}/${endHour}/${endMinute}/${endSecond}",
            { response -> handleResponse(dialog, response) },
            { call, e -> handleError(dialog, call, e) },
            selfContext
        )
    }

    /**
     * On a network failure the spinner is dismissed and a generic error alert is shown. The
     * request is not retried.
     */
    private fun handleError(dialog: AlertDialog, call: Call, e: IOException) {
        dialog.dismiss()
        Log.e("ERROR", e.toString())
        try {
            runOnUiThread {
                showAlertDialog(selfContext, "Erro ao buscar relatório")
            }
            dialog.dismiss()
        } catch (e: Exception) {
            Log.e("handleError", e.toString())
        }
    }

    private fun handleResponse(dialog: AlertDialog, response: Response) {

        // A status of 500 is treated as no report for the period. Any other status goes on to the
        // body parsing below.
        if (response.code == 500) {
            runOnUiThread {
                showAlertDialog(selfContext, "Relatório não encontrado!\n\nTente novamente com uma nova data e horário")
            }
            dialog.dismiss()
        } else {
            // The body is read once into a string and kept, because the same text is handed to
            // createImage later.
            val responseBody = response.body?.string() ?: ""
            val resultString = try {
                // A body that is not JSON, or has no result array, ends with the generic error
                // alert.
                JSONObject(responseBody).getJSONArray("result")
            } catch (e: JSONException) {
                runOnUiThread {
                    showAlertDialog(selfContext, "Erro ao buscar relatório")
                }
                dialog.dismiss()
                return
            }
            Log.e("resultArray", resultString.toString())
            Log.e("resultArray", resultString.length().toString())


            // The period counts as having sales only when the first element of result, itself an
            // array, has entries.
            if  (resultString.getJSONArray(0).length() > 0) {

                // Building the image, printing and waiting run in a coroutine on the Default
                // dispatcher. Dismissing the spinner and finishing the activity happen at its end.
                CoroutineScope(Dispatchers.Default).launch {

                    val createTerminalReport = CreateTerminalReport(selfContext)
                    val terminalParameters = MainController.global_application.global_terminal_parameters
                    // Only model 7 passes true as the second argument to createImage; every other
                    // model passes false.
                    if (terminalParameters != null &&
                        terminalParameters.IN_MODELO == 7) {
                        createTerminalReport.createImage(
                            responseBody,
                            true,
                            currentStartDate,
                            currentStartTime,
                            currentEndDate,
                            currentEndTime
                        )
                    } else {
                        createTerminalReport.createImage(
                            responseBody,
                            false,
                            currentStartDate,
                            currentStartTime,
                            currentEndDate,
                            currentEndTime
                        )
                    }

                    // The flag is raised before printing, and the loop below keeps waiting while
                    // it stays true.
                    MainController.global_printer_wait = true
                    try {
                        when (MainController.global_application.global_terminal_parameters?.IN_MODELO) {
                            2 -> PrinterPagBank(selfContext).printReport()
                            // These printers exist only because onCreate built them for the same
                            // model number.
                            4 -> printerStone.printConference(true)
                            6 -> printerCielo.printConference(true)
                            7 -> printerSicredi.printImage("report.png")
                        }
                    } catch (e: Exception) {
                        MainController.global_printer_wait = false
                        Log.e("PRINTER", e.toString())
                    }

                    // Wait up to 60 seconds for the printer to finish
                    for (i in 1..(120)) {
                        // 120 checks 500 ms apart give the 60 seconds. If the flag is already
                        // false, the loop breaks on the first check.
                        if (MainController.global_printer_wait) {
                            delay(500)
                        } else {
                            break
                        }
                    }

                    // The spinner is dismissed whether the print finished or the wait ran out.
                    dialog.dismiss()

                    // The flag is reset so the next print does not start with a stale true.
                    MainController.global_printer_wait = false

                    // The activity closes after printing, so a new report needs the screen to be
                    // opened again.
                    finish()

                }
            } else {
                // An empty period gets its own message and leaves the activity open, so other
                // dates can be tried.
                runOnUiThread {
                    showAlertDialog(selfContext, "Periodo sem movimentação!\n\nTente novamente com uma nova data e horário")
                }
                dialog.dismiss()
            }
        }
    }
}
