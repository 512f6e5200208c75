/*
 * Turns text lines from a Flow publisher into values of T for the handler stored by onEvent, and
 * reports parse and stream failures to the handler stored by onError. The TqSseConfig methods only
 * store handlers; the Subscriber methods read them later, so an event that arrives before its
 * handler is set is lost. The data list is shared across onNext calls and holds one event's lines
 * until the blank line ends it.
 */
package io.fenvezo.rest

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.Flow
import kotlin.reflect.KClass

// Reads an event stream line by line: data lines are joined, a blank line ends the event, other lines are passed over
class TqSseConfigListener<T : Any>(
        private val clazz: KClass<T>,
        private val mapper: ObjectMapper
) : TqSseConfig<T>, Flow.Subscriber<String> {
    private var event: ((T) -> Unit)? = null
    private var error: ((Throwable) -> Unit)? = null
    private val data = mutableListOf<String>()

    override fun onEvent(handler: (T) -> Unit) { event = handler }
    override fun onError(handler: (Throwable) -> Unit) { error = handler }

    /**
     * Long.MAX_VALUE is unbounded demand under Flow, so every line is pushed without further
     * requests.
     */
    override fun onSubscribe(subscription: Flow.Subscription) = subscription.request(Long.MAX_VALUE)

    override fun onNext(line: String) {
        if (line.startsWith("data:")) {
            // Only one leading space is removed, so "data: x" and "data:x" both give "x".
            data += line.removePrefix("data:").removePrefix(" ")
        } else if (line.isEmpty() && data.isNotEmpty()) {
            // The lines `{"name":"a",` and `"count":1}` join into one two-line JSON object that
            // parses as a whole.
            val json = data.joinToString("\n")
            // Cleared before parsing, so a failed event leaves nothing behind for the next one.
            data.clear()
            val value = try {
                mapper.readValue(json, clazz.java)
            } catch (e: JsonProcessingException) {
                // That event is dropped; later events are still decoded.
                error?.invoke(e)
                return
            }
            event?.invoke(value)
        }
    }

    override fun onError(throwable: Throwable) {
        error?.invoke(throwable)
    }

    /**
     * Lines still buffered when the stream ends without a blank line are never decoded.
     */
    override fun onComplete() {}
}
