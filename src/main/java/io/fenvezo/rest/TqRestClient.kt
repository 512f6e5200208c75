/*
 * Wraps the JDK HttpClient with a Jackson mapper to make JSON REST calls, WebSocket connections
 * and server-sent-event streams. Each verb helper goes through request, which builds an
 * HttpRequest, sends it synchronously and wraps the status, the unread body stream, the headers
 * and the mapper in a TqResponse. Transport failures do not throw; they become a response with
 * status -1. The single HttpClient built in init is shared by all calls, and it gets the custom
 * trust manager only when allowSelfSigned is set.
 */
package io.fenvezo.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.WebSocket
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.CompletableFuture
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

open class TqRestClient(
        val mapper: ObjectMapper = defaultMapper,
        val allowSelfSigned: Boolean = false,
        connectTimeout: Duration = Duration.ofSeconds(10),
        version: HttpClient.Version? = null
) {
    private val ctx: SSLContext
    private val client: HttpClient

    init {
        // The context is built even when allowSelfSigned is false, but it is attached to the
        // client only when the flag is true.
        ctx = SSLContext.getInstance("SSL").apply {
            init(null, arrayOf(SelfSignedTrustManager), SecureRandom())
        }

        val builder = HttpClient.newBuilder().connectTimeout(connectTimeout)
        // A null version keeps the builder's default protocol. NORMAL redirects are followed
        // except from HTTPS to HTTP.
        client = (if (allowSelfSigned) builder.sslContext(ctx) else builder)
                .run { if (version != null) this.version(version) else this }
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
    }
    companion object {
        /**
         * Unknown JSON properties are ignored, unknown enum values read as null, and a single
         * value is accepted where an array is expected. The Kotlin features are turned off, so a
         * JSON null stays null rather than becoming an empty collection or the constructor
         * default.
         */
        private val defaultMapper = ObjectMapper()
                .registerModule(
                        KotlinModule.Builder().run {
                            withReflectionCacheSize(512)
                            configure(KotlinFeature.NullToEmptyCollection, false)
                            configure(KotlinFeature.NullToEmptyMap, false)
                            configure(KotlinFeature.NullIsSameAsDefault, false)
                            configure(KotlinFeature.SingletonSupport, false)
                            configure(KotlinFeature.StrictNullChecks, false)
                            build()
                        })
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
                .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    fun openWebSocket(
            url: String,
            headers: Map<String, String> = emptyMap(),
            connectTimeout: Duration = Duration.ofSeconds(10),
            subprotocols: Array<String> = emptyArray(),
            listener: TqWsConfig.() -> Unit
    ): WebSocket {
        // The config built by the caller's block is also the listener handed to buildAsync, so
        // every callback it sets receives the socket's events.
        val config = TqWebSocketListenerConfig().apply(listener)

        var ws = client.newWebSocketBuilder()
        // Each builder call returns the builder, so the variable is reassigned for each header in
        // map order.
        headers.forEach { (k, v) -> ws = ws.header(k, v) }
        if (subprotocols.isNotEmpty()) {
            // The API takes the first subprotocol separately from the rest; for example,
            // ["a","b","c"] becomes subprotocols("a", "b", "c").
            ws = ws.subprotocols(subprotocols.first(), *(subprotocols.drop(1).toTypedArray()))
        }

        // join blocks until the handshake finishes and rethrows any failure wrapped in a
        // CompletionException.
        return ws.connectTimeout(connectTimeout)
                .buildAsync(URI.create(url), config)
                .join()
    }

    protected fun request(
            method: String,
            url: String,
            json: Any? = null,
            headers: Map<String, Any> = emptyMap(),
            timeoutInSec: Long): TqResponse {
        // The timeout bounds the wait for the response. A malformed url throws URISyntaxException
        // here, outside the catch blocks below.
        var hb: HttpRequest.Builder = HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofSeconds(timeoutInSec))
        // Header values of any type are sent as their toString text.
        headers.forEach { (k, v) -> hb = hb.header(k, v.toString()) }
        // Only PUT, POST and PATCH carry a body. Any other method name leaves the builder's
        // default method, which is GET.
        hb = when (method) {
            "PUT", "POST", "PATCH" -> hb.method(method, BodyPublishers.ofString(transform(json)))
            "GET" -> hb.GET()
            "DELETE" -> hb.DELETE()
            else -> hb
        }
        val request = hb.build()
        return try {
            // The body is returned as an unread stream, and TqResponse gets the mapper so that it
            // can decode it later.
            client.send(request, BodyHandlers.ofInputStream())
                    .let { TqResponse(it.statusCode(), it.body(), it.headers().map(), mapper) }
        } catch (e: IOException) {
            // For a failed exchange the status is -1, the body is the exception message (or empty
            // when it is null), and the headers are the request's, since no response exists.
            TqResponse(-1, ByteArrayInputStream((e.message ?: "").toByteArray()), request.headers().map(), mapper)
        } catch (e: InterruptedException) {
            // Restoring the interrupt flag lets code further up the stack still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt()
            TqResponse(-1, ByteArrayInputStream((e.message ?: "").toByteArray()), request.headers().map(), mapper)
        }
    }

    /**
     * Strings are sent as they are, without JSON quoting, and numbers and booleans as their text.
     * Everything else, null included, goes through the mapper; for example, "abc" gives abc, 5
     * gives 5, and null gives null.
     */
    fun transform(json: Any?): String {
        return when (json) {
            is String -> json
            is Number -> json.toString()
            is Boolean -> json.toString()
            else -> mapper.writeValueAsString(json)
        }
    }

    /**
     * Each plain verb helper uses a 30-second timeout unless the caller gives another.
     */
    fun delete(url: String, headers: Map<String, Any> = emptyMap(), timeoutInSec: Long = 30) =
            request("DELETE", url, timeoutInSec = timeoutInSec, headers = headers)

    fun get(url: String, headers: Map<String, Any> = emptyMap(), timeoutInSec: Long = 30) =
            request("GET", url, timeoutInSec = timeoutInSec, headers = headers)

    fun patch(url: String, json: Any?, headers: Map<String, Any> = emptyMap(), timeoutInSec: Long = 30) =
            request("PATCH", url, json, timeoutInSec = timeoutInSec, headers = headers)

    fun put(url: String, json: Any?, headers: Map<String, Any> = emptyMap(), timeoutInSec: Long = 30) =
            request("PUT", url, json, timeoutInSec = timeoutInSec, headers = headers)

    fun post(url: String, json: Any?, headers: Map<String, Any> = emptyMap(), timeoutInSec: Long = 30) =
            request("POST", url, json, timeoutInSec = timeoutInSec, headers = headers)


    /**
     * The action overloads run the block with the response as receiver and return the block's
     * result, always with the default timeout.
     */
    fun <T> delete(url: String, headers: Map<String, Any> = emptyMap(), action: TqResponse.() -> T) =
            delete(url, headers = headers).run(action)

    fun <T> get(url: String, headers: Map<String, Any> = emptyMap(), action: TqResponse.() -> T) =
            get(url, headers = headers).run(action)

    fun <T> patch(
            url: String,
            json: Any?,
            headers: Map<String, Any> = emptyMap(),
            action: TqResponse.() -> T
    ) =
            patch(url, json, headers = headers).run(action)

    fun <T> put(
            url: String,
            json: Any?,
            headers: Map<String, Any> = emptyMap(),
            action: TqResponse.() -> T
    ) =
            put(url, json, headers = headers).run(action)

    fun <T> post(
            url: String,
            json: Any?,
            headers: Map<String, Any> = emptyMap(),
            action: TqResponse.() -> T
    ) =
            post(url, json, headers = headers).run(action)


    // Accepts a server's lone self-signed certificate and checks any other chain as usual;
    // only installed when allowSelfSigned is set
    private object SelfSignedTrustManager : X509TrustManager {
        // Built on first use from the platform's default trust store (the null KeyStore). It takes
        // the first X509 manager the factory returns.
        private val default by lazy {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // singleOrNull yields a certificate only for a chain of exactly one. A two-certificate
            // chain gives null and goes to the default check.
            val cert = chain?.singleOrNull()
            if (cert == null || cert.issuerX500Principal != cert.subjectX500Principal) {
                return default.checkServerTrusted(chain, authType)
            }
            try {
                // The certificate must verify against its own public key. Any signature or key
                // failure is rethrown as the CertificateException that the interface requires.
                cert.verify(cert.publicKey)
            } catch (e: GeneralSecurityException) {
                throw CertificateException(e)
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return emptyArray()
        }

    }

    /**
     * The reified overload only captures T's class and delegates to the overload below.
     */
    inline fun <reified T : Any> sseListener(
            url: String,
            headers: Map<String, Any> = emptyMap(),
            connectTimeout: Duration = Duration.ofSeconds(10),
            noinline listener: TqSseConfig<T>.() -> Unit): CompletableFuture<Int> =
            sseListener(url, T::class, headers, connectTimeout, listener)

    fun <T : Any> sseListener(
            url: String,
            clazz: KClass<T>,
            headers: Map<String, Any> = emptyMap(),
            connectTimeout: Duration = Duration.ofSeconds(10),
            listener: TqSseConfig<T>.() -> Unit): CompletableFuture<Int> {
        // Here the connect timeout also serves as the request timeout.
        var hb: HttpRequest.Builder = HttpRequest.newBuilder(URI(url))
                .timeout(connectTimeout)
        headers.forEach { (k, v) -> hb = hb.header(k, v.toString()) }
        // header adds rather than replaces, so if the caller also supplies an Accept header, both
        // values are sent.
        val request = hb.header("Accept", "text/event-stream").build()
        // The caller's block configures a listener that decodes lines into clazz with the shared
        // mapper and serves as the line subscriber.
        val subscriber = TqSseConfigListener(clazz, mapper).apply(listener)
        // sendAsync returns at once, and the body's lines are pushed to the subscriber as they
        // arrive.
        val future = client.sendAsync(request, BodyHandlers.fromLineSubscriber(subscriber))
        // The future resolves to the HTTP status. A failed exchange is printed to stderr and
        // mapped to -1, so the returned future itself does not complete exceptionally.
        return future.thenApply(HttpResponse<Void>::statusCode).exceptionally {
            it.printStackTrace()
            -1
        }
    }
}
