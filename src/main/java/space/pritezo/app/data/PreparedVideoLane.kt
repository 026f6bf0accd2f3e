/*
 * Choice between the Visual and SessionFile lanes for a prepared video.
 */
package space.pritezo.app.data

enum class PreparedVideoLane {
    Visual,
    SessionFile
}
