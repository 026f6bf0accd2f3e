/*
 * Gate outcomes, each carrying the process exit code that main exits with.
 */
package space.pritezo.desktop

internal enum class DesktopUpdateArchivePublicationVerdict(val exitCode: Int) {
  Accepted(0),
  BackslashEntryNames(3),
  Unextractable(4),
  MissingLaunchFiles(5),
}
