/*
 * Finds Windows shell shortcut files and decides whether an executable path lies in a versioned
 * folder directly under an install root. Search roots come from five known folders and are
 * deduplicated by path key. They are then walked under one shared deadline, and an exhausted
 * budget makes the whole result null. Every path comparison goes through the same pipeline:
 * environment-variable expansion, normalization, resolving the nearest existing ancestor to its
 * real form, then lowercasing.
 */
package space.pritezo.desktop

import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import kotlin.io.path.isDirectory
import kotlin.io.path.name

internal val SHELL_LINK_CLASS_ID = Guid.CLSID("{00021401-0000-0000-C000-000000000046}")

internal val SHELL_LINK_INTERFACE_ID = Guid.IID("{000214F9-0000-0000-C000-000000000046}")

internal val PERSIST_FILE_INTERFACE_ID = Guid.IID("{0000010B-0000-0000-C000-000000000046}")

/**
 * With maxDepth 1, walkFileTree visits the root's direct entries but never enters their
 * subfolders.
 */
private const val DESKTOP_SHORTCUT_SEARCH_DEPTH = 1

/** Start Menu shortcuts may be nested below vendor folders, so these roots are searched deeper. */
private const val START_MENU_SHORTCUT_SEARCH_DEPTH = 3

/** Time budget for scanning shortcut roots during reconciliation. */
internal const val DESKTOP_SHORTCUT_RECONCILIATION_BUDGET_SECONDS = 10L

private const val DESKTOP_EXECUTABLE_NAME = "Vxbe.exe"

/**
 * matches needs the whole name to fit, so "v2.10.0" qualifies but "v2.10.0-beta" does not.
 */
internal val DESKTOP_VERSION_DIRECTORY_PATTERN = Regex("v\\d+\\.\\d+\\.\\d+")

/** The extended Windows path form can represent any kernel path accepted by `CreateFileW`. */
internal const val WINDOWS_PATH_CHARACTER_CAPACITY = 32_768

private const val NATIVE_WIDE_CHARACTER_BYTES = 2L

internal const val STGM_READ = 0x0000_0000

internal const val STGM_READWRITE = 0x0000_0002

internal const val SLGP_RAWPATH = 4

internal const val SHELL_LINK_GET_PATH_INDEX = 3

internal const val SHELL_LINK_GET_WORKING_DIRECTORY_INDEX = 8

internal const val SHELL_LINK_SET_WORKING_DIRECTORY_INDEX = 9

internal const val SHELL_LINK_GET_ICON_LOCATION_INDEX = 16

internal const val SHELL_LINK_SET_ICON_LOCATION_INDEX = 17

internal const val SHELL_LINK_SET_PATH_INDEX = 20

internal const val PERSIST_FILE_LOAD_INDEX = 5

internal const val PERSIST_FILE_SAVE_INDEX = 6

/**
 * Returns the parent folder only when the target is installRoot/vX.Y.Z/Vxbe.exe. Example: with
 * root C:\Apps\Vxbe, target C:\Apps\Vxbe\v2.10.0\Vxbe.exe yields C:\Apps\Vxbe\v2.10.0. Target
 * C:\Apps\Vxbe\v2.10.0\bin\Vxbe.exe yields null, because bin's parent is not the root.
 */
internal fun desktopVxbeVersionDirectory(
  target: Path,
  installRoot: Path,
): Path? {
  // Expansion happens first, so a %VAR% target is judged by the path it stands for; a relative
  // path is rejected.
  val expandedTarget = desktopExpandedWindowsPath(target)
  if (!expandedTarget.isAbsolute ||
    !expandedTarget.name.equals(DESKTOP_EXECUTABLE_NAME, ignoreCase = true)
  ) {
    return null
  }
  val normalizedRoot = installRoot.toAbsolutePath().normalize()
  // Normalizing before taking the parent collapses "." and ".." segments, so a target like
  // root\v1.0.0\x\..\Vxbe.exe still maps to v1.0.0.
  val versionDirectory = expandedTarget.toAbsolutePath().normalize().parent ?: return null
  val belongsToInstallRoot =
    versionDirectory.parent?.let { it.sameWindowsPath(normalizedRoot) } == true &&
      DESKTOP_VERSION_DIRECTORY_PATTERN.matches(versionDirectory.name)
  return versionDirectory.takeIf { belongsToInstallRoot }
}

internal fun desktopShortcutFiles(
  roots: List<DesktopShortcutSearchRoot>,
  deadline: DesktopShortcutSearchDeadline,
): List<Path>? {
  val shortcuts = mutableListOf<Path>()
  // Roots whose keys match are searched once, keeping the first root's depth. A missing root
  // folder is skipped rather than failing.
  for (root in roots.distinctBy { desktopPathKey(it.path) }) {
    if (!root.path.isDirectory()) continue
    val search = DesktopShortcutSearch(root = root.path, deadline = deadline)
    // No visit options means symbolic links are not followed. SimpleFileVisitor rethrows failures
    // from unreadable entries, so an IOException propagates to the caller.
    Files.walkFileTree(
      root.path,
      emptySet<FileVisitOption>(),
      root.maxDepth,
      search,
    )
    // Partial results are discarded, so null tells the caller the scan was cut short rather than
    // finding nothing.
    if (search.budgetExhausted) return null
    shortcuts += search.shortcuts
  }
  return shortcuts
}

/**
 * A directory that is also reported as "other" is a reparse point, such as a junction or a
 * symbolic link to a directory.
 */
internal fun isReparsePointDirectory(attributes: BasicFileAttributes): Boolean =
  attributes.isDirectory && attributes.isOther

/**
 * Returns the complete set of shell roots to search, with zero recursion for the desktop roots.
 *
 * Start Menu and pinned roots recurse only to [START_MENU_SHORTCUT_SEARCH_DEPTH].
 */
internal fun desktopShortcutSearchRoots(
  desktop: Path,
  publicDesktop: Path,
  programs: Path,
  commonPrograms: Path,
  userPinned: Path,
): List<DesktopShortcutSearchRoot> =
  listOf(
    DesktopShortcutSearchRoot(desktop, DESKTOP_SHORTCUT_SEARCH_DEPTH),
    DesktopShortcutSearchRoot(publicDesktop, DESKTOP_SHORTCUT_SEARCH_DEPTH),
    DesktopShortcutSearchRoot(programs, START_MENU_SHORTCUT_SEARCH_DEPTH),
    DesktopShortcutSearchRoot(commonPrograms, START_MENU_SHORTCUT_SEARCH_DEPTH),
    DesktopShortcutSearchRoot(userPinned, START_MENU_SHORTCUT_SEARCH_DEPTH),
  )

internal fun windowsDesktopShortcutRoots(): List<DesktopShortcutSearchRoot> =
  desktopShortcutSearchRoots(
    desktop = knownFolder(KnownFolders.FOLDERID_Desktop),
    publicDesktop = knownFolder(KnownFolders.FOLDERID_PublicDesktop),
    programs = knownFolder(KnownFolders.FOLDERID_Programs),
    commonPrograms = knownFolder(KnownFolders.FOLDERID_CommonPrograms),
    userPinned = knownFolder(KnownFolders.FOLDERID_UserPinned),
  )

internal fun Path.sameWindowsPath(other: Path): Boolean =
  desktopPathKey(this) == desktopPathKey(other)

/**
 * Lowercasing with Locale.ROOT ignores case without depending on the default locale.
 */
internal fun desktopPathKey(path: Path): String = desktopLongFormPath(path).toString().lowercase(Locale.ROOT)

internal fun desktopExpandedWindowsPath(path: Path): Path {
  val spelledPath = path.toString()
  // Only Windows paths containing '%' are expanded. Any failure in expansion or path parsing
  // returns the input unchanged.
  if ('%' !in spelledPath || System.getProperty("os.name").orEmpty().startsWith("Windows").not()) return path
  return runCatching { Path.of(Kernel32Util.expandEnvironmentStrings(spelledPath)) }
    .getOrDefault(path)
}

/**
 * Path.startsWith compares whole name elements, so C:\Apps\Vxbe2 is not inside C:\Apps\Vxbe; a
 * path counts as inside itself.
 */
internal fun desktopPathIsInside(path: Path, directory: Path): Boolean =
  desktopLongFormPath(path).startsWith(desktopLongFormPath(directory))

/**
 * Example: for C:\apps\VXBE\new.lnk that does not exist yet, toRealPath fails on the file but
 * succeeds on C:\apps\VXBE. The result is that folder's real form with new.lnk appended.
 * NOFOLLOW_LINKS keeps a junction ancestor as itself instead of its target. If no ancestor exists,
 * the normalized path is returned.
 */
internal fun desktopLongFormPath(path: Path): Path {
  val normalizedPath = desktopExpandedWindowsPath(path).toAbsolutePath().normalize()
  var existingAncestor: Path? = normalizedPath
  while (existingAncestor != null) {
    // Resolve the nearest existing ancestor to its real form and keep the absent suffix.
    val ancestor = existingAncestor
    val longFormAncestor = runCatching { ancestor.toRealPath(LinkOption.NOFOLLOW_LINKS) }.getOrNull()
    if (longFormAncestor != null) {
      return longFormAncestor.resolve(ancestor.relativize(normalizedPath))
    }
    existingAncestor = ancestor.parent
  }
  return normalizedPath
}

private fun knownFolder(folderId: Guid.GUID): Path = Path.of(Shell32Util.getKnownFolderPath(folderId))
