/*
 * Provides a single shared Call/IOException callback for sendLog failures; it captures nothing and
 * passes both arguments straight to PaymentActivity's static handler.
 */
package br.com.telsalix.sgbr3.activity

import java.io.IOException

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Call

/**
 * Declared as an object because there is no state to capture, so one instance serves every call.
 */
private object SendLogErrorHandler : FunctionReferenceImpl(
    2, Intrinsics.Kotlin::class.java, "handleError", "sendLog${'$'}handleError${'$'}50(Lokhttp3/Call;Ljava/io/IOException;)V", 0
), Function2<Call, IOException, Unit> {

    override fun invoke(call: Call, exception: IOException) {
        PaymentActivity.`sendLog$handleError$50`(call, exception)
    }
}
