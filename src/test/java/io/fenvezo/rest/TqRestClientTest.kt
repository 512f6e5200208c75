/*
 * Exercises TqRestClient against an in-process MockWebServer: plain and JSON requests, failed
 * connections reported as status -1, HTTPS with self-signed and CA-signed certificates, WebSockets
 * and server-sent events. JUnit 5 makes a new instance for each test, so each test gets its own
 * started server and port, closed by stop. Responses are served in the order they are enqueued,
 * and takeRequest returns the recorded requests in the same order.
 */
package io.fenvezo.rest

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.http.HttpClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class TqRestClientTest {
    /**
     * Data class equality lets decoded values be compared with assertEquals.
     */
    data class Item(val name: String, val count: Int)

    private val server = MockWebServer().apply { start() }
    private val url = server.url("/items").toString()
    private val client = TqRestClient()

    @AfterEach
    fun stop() = server.close()

    @Test
    fun `get and delete send their methods`() {
        // The first request gets "ok" and the second gets 204, which ties the asserted methods to
        // the call order.
        server.enqueue(MockResponse(body = "ok"))
        server.enqueue(MockResponse(code = 204))
        val response = client.get(url)
        assertEquals(200, response.status)
        assertEquals("ok", response.body.reader().readText())
        assertEquals(204, client.delete(url).status)
        assertEquals("GET", server.takeRequest().method)
        assertEquals("DELETE", server.takeRequest().method)
    }

    @Test
    fun `post sends its json and headers and decodes the answer`() {
        server.enqueue(MockResponse(body = """{"name":"b","count":2}"""))
        // The header value is an Int; the request check below expects it sent as the text "7".
        val item = client.post(url, Item("a", 1), mapOf("X-Token" to 7)) { decode<Item>() }
        assertEquals(Item("b", 2), item)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("7", request.headers["X-Token"])
        // Jackson writes the properties in declaration order, so the exact string can be compared.
        assertEquals("""{"name":"a","count":1}""", request.body?.utf8())
    }

    @Test
    fun `a closed port gives -1`() {
        // A port is bound and released at once, so nothing is expected to listen there and the
        // connection fails.
        val closed = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        val response = client.get(closed)
        assertEquals(-1, response.status)
        assertEquals("", response.body.reader().readText())
        // The SSE future completes with -1 rather than failing, so get returns instead of
        // throwing.
        assertEquals(-1, client.sseListener<Item>(closed) {}.get(5, SECONDS))
    }

    @Test
    fun `self-signed https works only when allowed, in the version asked for, and an unknown CA is refused`() {
        // Valid for the server's host name and signed by its own key.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.enqueue(MockResponse(body = "secure"))
        val https = server.url("/").toString()
        // The default client rejects the self-signed certificate.
        assertEquals(-1, client.get(https).status)
        val allowed = TqRestClient(allowSelfSigned = true, version = HttpClient.Version.HTTP_1_1)
        assertEquals(200, allowed.get(https).status)
        assertEquals("HTTP/1.1", server.takeRequest().version)
        // A CA certificate that may sign only end certificates, itself unknown to the client.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val signed = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).signedBy(root).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(signed, root.certificate).build().sslSocketFactory())
        server.enqueue(MockResponse(body = "secure"))
        // The leaf is signed by that root rather than by itself, and the test expects the client
        // to refuse it even with allowSelfSigned set.
        assertEquals(-1, TqRestClient(allowSelfSigned = true).get(https).status)
    }

    @Test
    fun `websocket messages echo in order and the server's close arrives`() {
        // The server echoes each text and closes with 4000 "done" after receiving "two".
        server.enqueue(MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                webSocket.send(text)
                if (text == "two") webSocket.close(4000, "done")
            }
        }).build())
        val got = LinkedBlockingQueue<String>()
        val ws = client.openWebSocket(url.replace("http", "ws"), mapOf("X-Token" to "t"), subprotocols = arrayOf("chat")) {
            onText { _, text -> got.add(text) }
            onClose { _, code, reason -> got.add("$code $reason") }
        }
        // join waits for each send to finish, so "one" is sent before "two".
        ws.sendText("one", true).join()
        ws.sendText("two", true).join()
        // poll times out to null after five seconds, so a missing message fails the comparison
        // instead of hanging.
        assertEquals(listOf("one", "two", "4000 done"), List(3) { got.poll(5, SECONDS) })
        val request = server.takeRequest()
        assertEquals("t", request.headers["X-Token"])
        assertEquals("chat", request.headers["Sec-WebSocket-Protocol"])
    }

    @Test
    fun `events arrive decoded and in order, bad data goes to the error handler`() {
        // Traced: the first event spans two data lines around an ignored comment; "nope" fails to
        // parse and gives the one error; the "event:" line of the last event is passed over.
        val stream = "data: {\"name\":\"a\",\n: comment\ndata: \"count\":1}\n\ndata: nope\n\n" +
                "event: item\ndata: {\"name\":\"b\",\"count\":2}\n\n"
        server.enqueue(MockResponse(200, headersOf("Content-Type", "text/event-stream"), stream))
        val items = mutableListOf<Item>()
        val errors = mutableListOf<Throwable>()
        val status = client.sseListener<Item>(url) {
            onEvent { items += it }
            onError { errors += it }
        }.get(5, SECONDS)
        assertEquals(200, status)
        assertEquals(listOf(Item("a", 1), Item("b", 2)), items)
        assertEquals(1, errors.size)
    }
}
