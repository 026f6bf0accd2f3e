package space.pritezo.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.zip.ZipFile
import kotlin.system.exitProcess

// Exit codes of the publication gate.
private const val GATE_USAGE_EXIT_CODE = 2
/**
 * These values must match the exit codes in DesktopUpdateArchivePublicationVerdict.
 */
private const val GATE_BACKSLASH_ENTRY_NAMES_EXIT_CODE = 3
private const val GATE_UNEXTRACTABLE_EXIT_CODE = 4
private const val GATE_MISSING_LAUNCH_FILES_EXIT_CODE = 5

/**
 * Accepts iff the release archive has no backslash in its entry names and extracts into a tree
 * with the required launch files. An archive that cannot be opened or extracted is rejected as
 * unextractable.
 */
internal fun verifyDesktopUpdateArchiveForPublication(archive: Path, scratchParent: Path): DesktopUpdateArchivePublicationVerdict {
  // Entry names are read before anything is extracted, so bad names are rejected without writing
  // files.
  val entryNames = try {
    ZipFile(archive.toFile()).use { zip ->
      // Copy the entry enumeration into a list of entry names.
      Collections.list(zip.entries()).map { it.name }
    }
  } catch (e: IOException) {
    // Covers a missing, unreadable or non-zip archive.
    return DesktopUpdateArchivePublicationVerdict.Unextractable
  }
  if (entryNames.any { name -> '\\' in name }) {
    return DesktopUpdateArchivePublicationVerdict.BackslashEntryNames
  }

  // The scratch parent is created if missing; the extraction directory is unique under it.
  val scratchRoot = Files.createDirectories(scratchParent.toAbsolutePath().normalize())
  val extracted = Files.createTempDirectory(scratchRoot, "update-archive-gate-")
  // The finally block deletes the scratch tree on every outcome, including failures.
  return try {
    extractDesktopReleaseArchive(archive, extracted)
    if (desktopInstallHasRequiredLaunchFiles(extracted)) {
      DesktopUpdateArchivePublicationVerdict.Accepted
    } else {
      DesktopUpdateArchivePublicationVerdict.MissingLaunchFiles
    }
  } catch (e: IOException) {
    DesktopUpdateArchivePublicationVerdict.Unextractable
  } catch (e: IllegalStateException) {
    // A failed extraction state counts as unextractable like an I/O failure.
    DesktopUpdateArchivePublicationVerdict.Unextractable
  } finally {
    // Remove the scratch extraction.
    extracted.toFile().deleteRecursively()
  }
}

/**
 * Checks a release archive before publication. Arguments: the archive and a scratch parent
 * directory. Exit codes: 0 accepted, 2 usage, 3 backslash entry names, 4 unopenable or
 * unextractable archive, 5 extracted tree without the required launch files.
 */
fun main(args: Array<String>) {
  // Wrong argument count exits 2 before any file is touched.
  if (args.size != 2) exitProcess(GATE_USAGE_EXIT_CODE)
  val verdict = verifyDesktopUpdateArchiveForPublication(Path.of(args[0]), Path.of(args[1]))
  exitProcess(verdict.exitCode)
}
