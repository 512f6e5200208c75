/*
 * Adapts the JDK WebSocket.Listener callbacks to handlers stored through TqWsConfig, so the
 * handlers should be set before the socket is built. Flow control keeps one message outstanding: a
 * request follows the open event and each text or binary callback, but none follows close or
 * error. Text fragments build up in the shared parts buffer until the last one arrives.
 */
package io.fenvezo.rest

import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage

// Calls the handlers registered through TqWsConfig; an event with no handler is passed over
class TqWebSocketListenerConfig : TqWsConfig, WebSocket.Listener {
    private var open: ((WebSocket) -> Unit)? = null
    private var text: ((WebSocket, String) -> Unit)? = null
    private var binary: ((WebSocket, ByteBuffer) -> Unit)? = null
    private var close: ((WebSocket, Int, String) -> Unit)? = null
    private var error: ((WebSocket, Throwable) -> Unit)? = null
    private val parts = StringBuilder()

    override fun onOpen(handler: (WebSocket) -> Unit) { open = handler }
    override fun onText(handler: (WebSocket, String) -> Unit) { text = handler }
    override fun onBinary(handler: (WebSocket, ByteBuffer) -> Unit) { binary = handler }
    override fun onClose(handler: (WebSocket, Int, String) -> Unit) { close = handler }
    override fun onError(handler: (WebSocket, Throwable) -> Unit) { error = handler }

    override fun onOpen(webSocket: WebSocket) {
        open?.invoke(webSocket)
        // The JDK WebSocket delivers nothing until request is called; asking for one at a time
        // keeps each callback finished before the next message is delivered.
        webSocket.request(1)
    }

    // A message in parts is handed on once, whole, with its last part
    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        // Example: "he" with last false, then "llo" with last true, hands "hello" to the handler.
        parts.append(data)
        if (last) {
            val message = parts.toString()
            // Reset so the next message starts from empty.
            parts.setLength(0)
            text?.invoke(webSocket, message)
        }
        webSocket.request(1)
        // A null stage tells the WebSocket the data may be released at once.
        return null
    }

    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        // Binary fragments are not joined: each part goes to the handler alone, and since null is
        // returned the buffer may be reused afterwards, so a handler that keeps it must copy it.
        binary?.invoke(webSocket, data)
        webSocket.request(1)
        return null
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        close?.invoke(webSocket, statusCode, reason)
        // No request follows; a null stage lets the WebSocket close its output side right away.
        return null
    }

    override fun onError(webSocket: WebSocket, error: Throwable) {
        // After an error the WebSocket delivers no further events.
        this.error?.invoke(webSocket, error)
    }
}
