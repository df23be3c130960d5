/*
 * Sends asynchronous HTTP requests through OkHttp and returns results to caller-supplied lambdas.
 * Most methods build the URL by joining MainController's global base URL with a method path. Each
 * call builds a new client with 60-second timeouts and enqueues the request. Responses are posted
 * to the context's main looper through a Handler, while failures run directly on OkHttp's callback
 * thread. getApiResponse also feeds one nullable callback, which gets the response on success and
 * null after a failure.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.os.Handler
import android.util.Log
import br.com.telsalix.sgbr3.application.MainController
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Holds no state, so every call is independent and a new client is built each time.
 */
class RestApi() {
    fun getApi(
        methodUrl: String,
        onResponse: (Response) -> Unit,
        onFailure: (Call, IOException) -> Unit,
        context: Context
    ) {
        // The two strings are joined with no separator, so a base ending in "/" and a path "items"
        // give ".../items"; the slash has to come from exactly one side.
        val completeUrl = "${MainController.global_application.global_url}$methodUrl"
        Log.e("API", completeUrl)
        val request = Request.Builder()
            .url(completeUrl)
            .build()

        val client1 = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)  // Tempo de conexão
            .writeTimeout(60, TimeUnit.SECONDS)     // Tempo de escrita
            .readTimeout(60, TimeUnit.SECONDS)      // Tempo de leitura
            .build()

        // enqueue returns at once, and OkHttp invokes the callback later on one of its dispatcher
        // threads.
        client1.newCall(request).enqueue(object : Callback {
            // The Handler is bound to the context's main looper, so Runnables posted to it run on
            // the UI thread.
            var mainHandler: Handler = Handler(context.getMainLooper())

            // OkHttp calls this for any completed exchange, including 4xx and 5xx statuses, so the
            // caller has to check response.code.
            override fun onResponse(call: Call, response: Response) {
                mainHandler.post(Runnable {
                    onResponse.invoke(response)
                }) // Run on UI thread
            }

            // This is not posted to the Handler, so the caller's lambda runs on a background
            // thread and must switch threads before touching views.
            override fun onFailure(call: Call, e: IOException) {
                onFailure.invoke(call, e) // Pass the failure to the callback
            }
        })
    }

    fun getApiResponse(
        methodUrl: String,
        onResponse: (Response) -> Unit,
        onFailure: (Call, IOException) -> Unit,
        context: Context,
        callback: (Response?) -> Unit
    ) {
        val completeUrl = "${MainController.global_application.global_url}$methodUrl"
        val request = Request.Builder()
            .url(completeUrl)
            .build()

        val client1 = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)  // Tempo de conexão
            .writeTimeout(60, TimeUnit.SECONDS)     // Tempo de escrita
            .readTimeout(60, TimeUnit.SECONDS)      // Tempo de leitura
            .build()

        client1.newCall(request).enqueue(object : Callback {
            var mainHandler: Handler = Handler(context.getMainLooper())

            // Both lambdas receive the same Response, and a body stream can be read only once, so
            // only the first of them can consume it.
            override fun onResponse(call: Call, response: Response) {
                mainHandler.post(Runnable {
                    callback.invoke(response)
                    onResponse.invoke(response)
                })
            }

            // Both failure calls run on the OkHttp thread, with onFailure first and then
            // callback(null).
            override fun onFailure(call: Call, e: IOException) {
                onFailure.invoke(call, e) // Pass the failure to the callback
                callback.invoke(null) // Tratamento de falha
            }
        })
    }

    fun postApi(
        methodUrl: String,
        data: String,
        onResponse: (Response) -> Unit,
        onFailure: (Call, IOException) -> Unit,
        context: Context
    ) {
        val completeUrl = "${MainController.global_application.global_url}$methodUrl"
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        // data is sent unchanged with the UTF-8 JSON media type, so the caller must pass already
        // serialized JSON text.
        val body = RequestBody.create(JSON, data)

        val request = Request.Builder()
            .url(completeUrl)
            .post(body)
            .build()

        val client1 = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)  // Tempo de conexão
            .writeTimeout(60, TimeUnit.SECONDS)     // Tempo de escrita
            .readTimeout(60, TimeUnit.SECONDS)      // Tempo de leitura
            .build()

        client1.newCall(request).enqueue(object : Callback {
            var mainHandler: Handler = Handler(context.getMainLooper())

            override fun onResponse(call: Call, response: Response) {
                mainHandler.post(Runnable {
                    onResponse.invoke(response)
                }) // Run on UI thread
            }

            override fun onFailure(call: Call, e: IOException) {
                onFailure.invoke(call, e) // Invoke the provided failure callback
            }
        })
    }

    /**
     * Unlike the other methods, this one ignores the global base URL and always posts to a fixed
     * endpoint.
     */
    fun postApiLog(
        data: String,
        onResponse: (Response) -> Unit,
        onFailure: (Call, IOException) -> Unit,
        context: Context
    ) {

        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        val body = RequestBody.create(JSON, data)

        val request = Request.Builder()
            .url("https://automation.vendor.example")
            .post(body)
            .build()

        val client1 = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)  // Tempo de conexão
            .writeTimeout(60, TimeUnit.SECONDS)     // Tempo de escrita
            .readTimeout(60, TimeUnit.SECONDS)      // Tempo de leitura
            .build()

        client1.newCall(request).enqueue(object : Callback {
            var mainHandler: Handler = Handler(context.getMainLooper())

            override fun onResponse(call: Call, response: Response) {
                mainHandler.post(Runnable {
                    onResponse.invoke(response)
                }) // Run on UI thread
            }

            override fun onFailure(call: Call, e: IOException) {
                onFailure.invoke(call, e) // Invoke the provided failure callback
            }
        })
    }
}
