/*
 * Names the kinds of live session connection failure, each with a lowercase diagnostic code.
 */
package space.pritezo.app.data

enum class LiveSessionConnectionFailure(val diagnosticCode: String) {
    Transport("transport"),
    Authorization("authorization"),
    Configuration("configuration"),
    Unexpected("unexpected"),
}
