/*
 * Inspects and rewrites Windows shortcut files through the shell's COM shell-link object. Both
 * public calls run inside withShellLink. It initializes COM on the calling thread, creates the
 * shell link, obtains its persist-file interface and loads the shortcut. It then runs one
 * operation, saves only in read-write mode, and releases everything. inspect captures the target,
 * working directory and icon into a DesktopShellLinkRecord. retarget takes such a record, points
 * the link at a new executable, and carries over the working directory and icon only where they
 * followed the old target.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32.COINIT_APARTMENTTHREADED
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.PointerByReference
import java.nio.file.Path

internal object JnaDesktopShellLinkAccess : DesktopShellLinkAccess {
    override fun inspect(
        shortcut: Path,
    ): DesktopShellLinkRecord {
        return withShellLink(
            shortcut = shortcut,
            storageMode = STGM_READ,
        ) { shellLink ->
            val iconLocation = shellLink.iconLocation()
            DesktopShellLinkRecord(
                target = shellLink.targetPath()
                    .takeIf(String::isNotBlank)
                    ?.let(Path::of),
                workingDirectory = shellLink.workingDirectory(),
                iconLocation = iconLocation.first,
                iconIndex = iconLocation.second,
            )
        }
    }

    override fun retarget(
        shortcut: Path,
        previous: DesktopShellLinkRecord,
        preferredExecutable: Path,
    ) {
        withShellLink(
            shortcut = shortcut,
            storageMode = STGM_READWRITE,
        ) { shellLink ->
            shellLink.setTargetPath(preferredExecutable.toString())

            val previousTarget = previous.target
            // Folder of the old target: C:\App\old.exe gives C:\App. It is null when no target was
            // recorded.
            val previousWorkingDirectory = previousTarget?.parent
            // The working directory is replaced only when it was blank or matched the old target's
            // folder, compared with sameWindowsPath. A custom directory is kept. For example, old
            // target C:\App\old.exe with working directory C:\App and new executable
            // D:\New\app.exe gives D:\New.
            val shouldRewriteWorkingDirectory =
                previous.workingDirectory.isBlank() ||
                    (
                        previousWorkingDirectory != null &&
                            Path.of(previous.workingDirectory).sameWindowsPath(previousWorkingDirectory)
                        )
            if (shouldRewriteWorkingDirectory) {
                shellLink.setWorkingDirectory(preferredExecutable.parent.toString())
            }

            // && binds tighter than ||. The icon moves only when it was blank or pointed at the
            // old target executable itself, and it keeps the old icon index. An icon taken from
            // any other file stays.
            val shouldRewriteIcon =
                previous.iconLocation.isBlank() ||
                    previousTarget != null &&
                        Path.of(previous.iconLocation).sameWindowsPath(previousTarget)
            if (shouldRewriteIcon) {
                shellLink.setIconLocation(
                    preferredExecutable.toString(),
                    previous.iconIndex,
                )
            }
        }
    }

    private fun <T : Any> withShellLink(
        shortcut: Path,
        storageMode: Int,
        operation: (JnaShellLink) -> T,
    ): T {
        // checkRC treats S_FALSE (already initialized) as success, which still needs the matching
        // CoUninitialize. A failure throws before the try, so no uninitialize runs for a thread
        // that was never initialized.
        val initialization = Ole32.INSTANCE.CoInitializeEx(
            Pointer.NULL,
            COINIT_APARTMENTTHREADED,
        )
        COMUtils.checkRC(initialization)

        // Nullable, so the finally block releases only the interfaces that were actually obtained.
        var shellLink: JnaShellLink? = null
        var persistFile: JnaPersistFile? = null

        try {
            val value = PointerByReference()
            COMUtils.checkRC(
                Ole32.INSTANCE.CoCreateInstance(
                    SHELL_LINK_CLASS_ID,
                    Pointer.NULL,
                    3, // CLSCTX_INPROC_SERVER | CLSCTX_INPROC_HANDLER
                    SHELL_LINK_INTERFACE_ID,
                    value,
                ),
            )
            val shellPointer: Pointer = value.value
            shellLink = JnaShellLink(shellPointer)

            val persistReference = PointerByReference()
            // Asks the shell link for the persist-file interface, which loads and saves the
            // shortcut file.
            COMUtils.checkRC(
                shellLink.QueryInterface(
                    Guid.REFIID(PERSIST_FILE_INTERFACE_ID),
                    persistReference,
                ),
            )
            val persistPointer: Pointer = persistReference.value
            persistFile = JnaPersistFile(persistPointer)

            // The storage mode passed here decides whether the later save is permitted.
            COMUtils.checkRC(
                persistFile.load(
                    path = shortcut.toString(),
                    storageMode = storageMode,
                ),
            )

            // The operation runs after load so the getters see the file's contents. If it throws,
            // the save is skipped and the file stays unchanged.
            val result = operation(shellLink)
            // Only read-write mode saves, so inspect never writes the shortcut.
            if (storageMode == STGM_READWRITE) {
                COMUtils.checkRC(
                    persistFile.save(shortcut.toString()),
                )
            }
            return result
        } finally {
            // Releases the persist file, then the shell link, then balances the successful
            // CoInitializeEx, even when an earlier step threw.
            persistFile?.Release()
            shellLink?.Release()
            Ole32.INSTANCE.CoUninitialize()
        }
    }
}
