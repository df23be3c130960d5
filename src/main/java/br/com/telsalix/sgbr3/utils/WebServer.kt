/*
 * Performs blocking HTTP requests through a single shared OkHttp client and wraps each outcome in
 * a ResultWebServer instead of throwing. get and post send the global token in a Security-Token
 * header, and post adds a JSON body. postErro uploads text as a multipart form field with a
 * constant token. Because execute blocks, these methods have to run off Android's main thread.
 */
package br.com.telsalix.sgbr3.utils

import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.ResultWebServer
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class WebServer {
    /**
     * All three methods share this one client, so its connection pool is reused across calls.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun get(url: String): ResultWebServer {
        return try {
            val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("Security-Token", MainController.global_application.global_token)
                .build()

            val response = client.newCall(request).execute()
            // A completed exchange counts as success whatever its status, so a 404 yields (true,
            // 404, body, ""). string() reads the whole body and closes it.
            ResultWebServer(true, response.code, response.body!!.string(), "")
        } catch (e: ConnectException) {
            // Failures always carry code 0 and an empty body. A null body makes !! throw, which
            // lands in the Exception branch and also returns false.
            ResultWebServer(false, 0, "","Erro de conexão: ${e.message}")
        } catch (e: Exception) {
            ResultWebServer(false, 0, "", "Erro de conexão: ${e.message}")
        }
    }

    fun post(url: String, content: String): ResultWebServer {
        return try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val body = RequestBody.create(mediaType, content)

            val request = Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Security-Token", MainController.global_application.global_token)
                .build()

            val response = client.newCall(request).execute()
            ResultWebServer(true, response.code, response.body!!.string(), "")
        } catch (e: ConnectException) {
            ResultWebServer(false, 0, "","Erro de conexão: ${e.message}")
        } catch (e: Exception) {
            ResultWebServer(false, 0, "","Erro de conexão: ${e.message}")
        }
    }

    fun postErro(url: String, content: String): ResultWebServer {
        return try {
            // The form has a single part named "stacktrace" that holds the raw content.
            val formBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("stacktrace", content)
                .build()

            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .addHeader("Security-Token", "SECURITY_TOKEN_PLACEHOLDER")
                .build()

            val response = client.newCall(request).execute()
            ResultWebServer(true, response.code, response.body!!.string(), "")
        } catch (e: ConnectException) {
            ResultWebServer(false, 0, "","Erro de conexão: ${e.message}")
        } catch (e: Exception) {
            ResultWebServer(false, 0, "","Erro de conexão: ${e.message}")
        }
    }

}
