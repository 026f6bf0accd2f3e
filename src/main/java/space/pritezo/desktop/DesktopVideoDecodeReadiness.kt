/*
 * The two outcomes of a video decode check: ready, or no HEVC decoder.
 */
package space.pritezo.desktop

enum class DesktopVideoDecodeReadiness {
    Ready,
    HevcDecoderMissing,
}
