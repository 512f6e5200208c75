package io.fenvezo.rest

// What the lambda given to TqRestClient.sseListener sees: a handler for each event's data decoded into T, one for errors
interface TqSseConfig<T> {
    fun onEvent(handler: (T) -> Unit)
    fun onError(handler: (Throwable) -> Unit)
}
