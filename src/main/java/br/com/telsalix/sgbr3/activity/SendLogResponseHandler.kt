/*
 * Provides a stateless singleton Response callback for sendLog that forwards each response to
 * PaymentActivity's static response handler without extra context.
 */
package br.com.telsalix.sgbr3.activity

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import okhttp3.Response

private object SendLogResponseHandler : FunctionReferenceImpl(
    1, Intrinsics.Kotlin::class.java, "handleResponse", "sendLog${'$'}handleResponse${'$'}51(Lokhttp3/Response;)V", 0
), Function1<Response, Unit> {

    override fun invoke(response: Response) {
        PaymentActivity.`sendLog$handleResponse$51`(response)
    }
}
