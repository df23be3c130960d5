/*
 * Catches uncaught throwables and turns the stack trace into text. When a url was given, it posts
 * the text through WebServer.postErro before handing the thread and throwable to the handler that
 * was the default at construction time. The post blocks the crashing thread until it finishes, so
 * the report is attempted before the previous handler runs.
 */
package br.com.telsalix.sgbr3.utils

import android.util.Log

import java.io.BufferedWriter
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CustomExceptionHandler(private val localPath: String,  private val url: String?): Thread.UncaughtExceptionHandler {

    /**
     * Captured when this object is created, so it must be created before being installed as the
     * default; otherwise it would capture itself.
     */
    private val defaultUEH: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        // Here you should have a more robust, permanent record of problems
        val result = StringWriter()
        val printWriter = PrintWriter(result)
        e.printStackTrace(printWriter)
        val stacktrace = result.toString()
        printWriter.close()

        val filename = "$timestamp.stacktrace"

        if (url != null) {
            sendToServer(stacktrace, filename)
        }

        defaultUEH.uncaughtException(t, e)
    }


    private fun writeToFile(stacktrace: String, filename: String) {
        try {
            val bos = BufferedWriter(FileWriter(localPath + "/" + filename))
            bos.write(stacktrace)
            bos.flush()
            bos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendToServer(stacktrace: String, filename: String) {
        Log.d("ERROR_REPORTADO1", "Enviando erro" )
        // runBlocking with join keeps the crashing thread waiting until postErro returns; the log
        // on the Main dispatcher is launched without waiting.
        runBlocking{
            GlobalScope.launch {
                val resp = WebServer().postErro(url!!, stacktrace)

                GlobalScope.launch(Dispatchers.Main) {
                        Log.d("ERROR_REPORTADO", resp.body )
                }
            }.join()
        }
    }
}
