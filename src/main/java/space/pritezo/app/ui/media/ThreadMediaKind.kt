/*
 * The three media kinds a thread attachment can resolve to.
 */
package space.pritezo.app.ui.media

enum class ThreadMediaKind {
    Image,
    Video,
    Audio,
}
