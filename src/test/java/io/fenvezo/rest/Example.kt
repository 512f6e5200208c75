package io.fenvezo.rest

// The README's example: GETs the URL given on the command line, prints the status and the body decoded with the mapper
fun main(args: Array<String>) {
    TqRestClient().get(args[0]) {
        println(status)
        println(decode<Any>())
    }
}
