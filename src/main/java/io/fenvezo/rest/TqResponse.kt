package io.fenvezo.rest

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.InputStream
import kotlin.reflect.KClass

// What a request gives back: status -1 means it could not be sent, and the body then holds the error's message
class TqResponse(
        val status: Int,
        val body: InputStream,
        val headers: Map<String, List<String>>,
        val mapper: ObjectMapper
) {
    inline fun <reified T : Any> decode(): T = decode(T::class)

    fun <T : Any> decode(clazz: KClass<T>): T = mapper.readValue(body, clazz.java)
}
