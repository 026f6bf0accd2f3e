/*
 * Builds a throwaway directory tree for exercising the update handoff. It holds a managed install
 * root under a fake LocalAppData, with a replacement version that has launch files and an install
 * receipt, plus a separate predecessor executable and shortcut search roots whose checkouts are
 * tangled with directory junctions. create records every junction it makes in one list, so both
 * remove and create's own failure path can unlink them before walking the tree.
 */
package space.pritezo.desktop

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Instances come only from create, and the tree stays on disk until remove runs.
 */
internal class DesktopUpdateHandoffFixture private constructor(
    val root: Path,
    val localAppData: Path,
    val replacementExecutable: Path,
    val predecessorExecutable: Path,
    val shortcutRoots: List<DesktopShortcutSearchRoot>,
    private val junctions: List<Path>,
) {
    /**
     * Each junction deletion fails on its own, so every link gets a try, and links removed here
     * are not met by the walk; the existence check lets a repeat call do nothing.
     */
    fun remove() {
        junctions.forEach { runCatching { Files.deleteIfExists(it) } }
        if (Files.exists(root)) Files.walkFileTree(root, DesktopFixtureRemoval)
    }

    companion object {
        fun create(
            scratchParent: Path,
            configuration: DesktopConfiguration,
        ): DesktopUpdateHandoffFixture {
            // A fresh, uniquely named directory under the normalized absolute scratch parent, so
            // separate fixtures do not share a tree.
            val root = Files.createTempDirectory(
                Files.createDirectories(scratchParent.toAbsolutePath().normalize()),
                "update-handoff-gate-",
            )
            val junctions = mutableListOf<Path>()
            try {
                val localAppData = Files.createDirectories(root.resolve("LocalAppData"))
                val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
                // A false result throws IllegalStateException, which the catch below turns into
                // cleanup and a rethrow.
                check(ensureDesktopManagedUpdateRoot(installRoot)) {
                    "handoff_gate_managed_root_unavailable"
                }
                val replacementDirectory =
                    desktopVersionInstallDirectory(installRoot, configuration.appVersion)
                writeFixtureLaunchFiles(replacementDirectory)
                writeDesktopInstallReceipt(replacementDirectory, fixtureManifest(configuration.appVersion))
                // The predecessor sits beside the install root, not inside any version directory.
                val predecessorDirectory = Files.createDirectories(root.resolve("Vxbe-predecessor"))
                val predecessor = predecessorDirectory.resolve("Vxbe.exe")
                Files.writeString(predecessor, "predecessor", StandardCharsets.UTF_8)
                val searchRoots = desktopShortcutSearchRoots(
                    Files.createDirectories(root.resolve("Desktop")),
                    Files.createDirectories(root.resolve("Public Desktop")),
                    Files.createDirectories(root.resolve("Programs")),
                    Files.createDirectories(root.resolve("Common Programs")),
                    Files.createDirectories(root.resolve("User Pinned")),
                )
                // Every checkout shares one store, and the junction list grows as links are made,
                // so a later failure still unlinks the earlier ones.
                val store = writeJunctionStore(root.resolve("pnpm-store"), junctions)
                searchRoots.forEach { searchRoot ->
                    writeCheckout(
                        searchRoot.path,
                        store,
                        junctions,
                    )
                }
                return DesktopUpdateHandoffFixture(
                    root = root,
                    localAppData = localAppData,
                    replacementExecutable = replacementDirectory.resolve("Vxbe.exe"),
                    predecessorExecutable = predecessor,
                    shortcutRoots = searchRoots,
                    junctions = junctions,
                )
            } catch (failure: Exception) {
                // Mirrors remove, but the walk is also wrapped so that a cleanup error cannot
                // replace the original failure thrown next.
                junctions.forEach { runCatching { Files.deleteIfExists(it) } }
                runCatching { Files.walkFileTree(root, DesktopFixtureRemoval) }
                throw failure
            }
        }

        private fun writeFixtureLaunchFiles(directory: Path) {
            val serverDirectory = directory
                .resolve("runtime")
                .resolve("bin")
                .resolve("server")
            Files.createDirectories(directory.resolve("app"))
            Files.createDirectories(serverDirectory)
            Files.writeString(directory.resolve("Vxbe.exe"), "replacement", StandardCharsets.UTF_8)
            Files.writeString(directory.resolve("app").resolve("Vxbe.cfg"), "[Application]", StandardCharsets.UTF_8)
            Files.writeString(serverDirectory.resolve("jvm.dll"), "jvm", StandardCharsets.UTF_8)
        }

        /**
         * In the shown code this manifest only feeds the receipt; its url and signature are empty
         * and its byte size is zero.
         */
        private fun fixtureManifest(version: String): DesktopUpdateManifest = DesktopUpdateManifest(
            version = version,
            url = "",
            byteSize = 0,
            sha256 = Base64.getEncoder().encodeToString(ByteArray(FIXTURE_DIGEST_BYTES)),
            signature = "",
        )

        // Nested store levels, each linked to the next through two directory junctions.
        private fun writeJunctionStore(
            store: Path,
            junctions: MutableList<Path>,
        ): Path {
            // This makes 31 levels, level0 through level30, so the loop below makes 60 junctions,
            // and a link-following walk sees 2^30 distinct paths from level0 to level30.
            val levels = (0..30).map { Files.createDirectories(store.resolve("level$it")) }
            levels.zipWithNext().forEach { (level, next) ->
                junctions.add(createDesktopDirectoryJunction(level.resolve("a"), next))
                junctions.add(createDesktopDirectoryJunction(level.resolve("b"), next))
            }
            // Checkouts link to level0, the start of the chain.
            return levels.first()
        }

        private fun writeCheckout(
            searchRoot: Path,
            store: Path,
            junctions: MutableList<Path>,
        ) {
            // The src chain is plain directories, FIXTURE_CHECKOUT_DEPTH deep, with no links.
            val checkout = Files.createDirectories(searchRoot.resolve("project"))
            var nested = checkout
            repeat(FIXTURE_CHECKOUT_DEPTH) { index ->
                nested = Files.createDirectories(nested.resolve("src$index"))
            }
            val modules = Files.createDirectories(checkout.resolve("node_modules"))
            junctions.add(createDesktopDirectoryJunction(modules.resolve(".pnpm"), store))
            // Both point back at the checkout that contains them, so following either one
            // re-enters node_modules and forms a cycle.
            listOf("left", "right").forEach { name ->
                junctions.add(createDesktopDirectoryJunction(modules.resolve(name), checkout))
            }
        }
    }
}
