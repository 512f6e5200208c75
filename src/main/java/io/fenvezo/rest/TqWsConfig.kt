package io.fenvezo.rest

import java.net.http.WebSocket
import java.nio.ByteBuffer

// What the lambda given to TqRestClient.openWebSocket sees: it registers a handler for each event it wants
interface TqWsConfig {
    fun onOpen(handler: (WebSocket) -> Unit)
    fun onText(handler: (WebSocket, String) -> Unit)
    fun onBinary(handler: (WebSocket, ByteBuffer) -> Unit)
    fun onClose(handler: (WebSocket, Int, String) -> Unit)
    fun onError(handler: (WebSocket, Throwable) -> Unit)
}
