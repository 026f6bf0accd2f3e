/*
 * Runs at most one embedded WebView2 live view on the desktop, plus the URL rules that decide
 * which handoff grants may be shown. open() checks a grant, then records it as the pending request
 * with a new generation number. attachHost() records the AWT canvas window that will hold the
 * view. Both queue reconcileLifecycle on the lifecycle executor, which closes a view that no
 * longer fits and creates a native view once the pending request and the host share an identity.
 * All mutable fields are guarded by lifecycleLock, and the generation counter lets late creations
 * and native events be discarded. Progress is published as a StateFlow of Idle, Loading, Ready or
 * Unavailable.
 */
package space.pritezo.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.Canvas
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Clock
import kotlin.time.Instant
import space.pritezo.app.data.LiveHandoffViewGrantModel
import java.net.URI
import java.util.Locale
import java.util.UUID

/**
 * Collaborators are injectable. The default lifecycle executor is a single daemon thread, so
 * reconcile passes run one at a time in the order they were queued. disposeLifecycleExecutor shuts
 * that executor down only when it is an ExecutorService; any other Executor is left running.
 */
internal class DesktopLiveHandoffRuntime(
    private val browserHandoffOrigin: String,
    private val nativeProvider: () -> DesktopBrowserWebView2Native = DesktopBrowserWebView2NativeLoader::get,
    private val now: () -> Instant = { Clock.System.now() },
    private val lifecycleExecutor: Executor =
        Executors.newSingleThreadExecutor { operation ->
            Thread(operation, "vxbe-webview2-handoff-lifecycle")
                .apply { isDaemon = true }
        },
    private val disposeLifecycleExecutor: () -> Unit = {
        (lifecycleExecutor as? ExecutorService)?.shutdown()
    },
    private val hostIsDisplayable: (Canvas) -> Boolean = Canvas::isDisplayable,
    private val hostWindowHandle: (Canvas) -> Pointer? = { canvas ->
        runCatching { Native.getComponentPointer(canvas) }.getOrNull()
    },
) {
    // Guards pendingOpen, attachedHost, activeHostWindow, creatingGeneration, retainedClosingViews
    // and every write of activeView. Native calls that create or close a view are made outside it.
    private val lifecycleLock = Any()
    // Bumped by each new open request, by closeHandoff and by dispose. A creation or native event
    // carrying an older number is ignored. For example, open takes generation 3 and closeHandoff
    // bumps it to 4, so a view later created for 3 fails canAcceptDesktopLiveHandoffCandidate and
    // is closed.
    private val lifecycleGeneration = AtomicLong()
    private val runtimeState =
        MutableStateFlow<DesktopLiveHandoffRuntimeState>(
            DesktopLiveHandoffRuntimeState.Idle,
        )
    val state: StateFlow<DesktopLiveHandoffRuntimeState> =
        runtimeState.asStateFlow()
    // Volatile so the fast checks in open, attachHost and handleNativeEvent can read it without
    // the lock. attachHost checks it again under the lock before writing.
    @Volatile private var runtimeClosed = false
    // The one accepted view. It is set only in createHandoffView after acceptance and cleared only
    // by reconcileLifecycle, which then closes it.
    @Volatile private var activeView: ActiveDesktopLiveHandoffView? = null
    // Window handle of the host the active view was created in.
    private var activeHostWindow: Pointer? = null
    // The latest requested grant. A new view is accepted only while this still carries the view's
    // generation.
    private var pendingOpen: PendingDesktopLiveHandoffOpen? = null
    // The canvas window a view may be created in, with its size clamped to at least 1 by 1.
    private var attachedHost: AttachedDesktopLiveHandoffHost? = null
    // Non-null while a native create is running, which stops reconcileLifecycle from starting a
    // second one. It is cleared when the result is checked, on failure, and by closeHandoff and
    // dispose.
    private var creatingGeneration: Long? = null
    // Views whose close() returned false. They are retried at the start of every reconcile pass,
    // and duplicates are never added.
    private val retainedClosingViews =
        mutableListOf<ActiveDesktopLiveHandoffView>()

    // Queues one reconcile pass. Callers call this after changing state under the lock, so each
    // pass sees the latest pending request and host.
    private val requestReconcile = {
        try {
            lifecycleExecutor.execute { reconcileLifecycle() }
        } catch (_: RejectedExecutionException) {
            // Disposal closes the lifecycle worker after terminal shutdown.
        }
    }

    // Runs on the lifecycle thread, called from reconcileLifecycle with a snapshot taken under the
    // lock. Each failure path goes through finishFailedCreation, which clears creatingGeneration
    // so a later pass can try again.
    private val createHandoffView:
        (DesktopLiveHandoffCreation) -> Unit =
        { creation ->
            val native = runCatching { nativeProvider() }.getOrNull()
            if (native == null) {
                finishFailedCreation(creation.pending)
            } else {
                // Only a return value of exactly 1 counts as available; an exception is read as 0.
                val runtimeAvailable =
                    runCatching { native.runtimeAvailable() }
                        .getOrDefault(0) == 1
                if (!runtimeAvailable) {
                    finishFailedCreation(creation.pending)
                } else {
                    // The callback captures the generation and identity at create time, so
                    // handleNativeEvent can drop events from views that have since gone stale.
                    val callback =
                        DesktopBrowserWebView2EventCallback { _, event, _ ->
                            handleNativeEvent(
                                generation = creation.pending.generation,
                                viewIdentity = creation.pending.viewIdentity,
                                event = event,
                            )
                        }
                    val handle =
                        runCatching {
                            // Each view gets a newly generated profile name, and the interaction
                            // flag is passed to native as 1 or 0.
                            native.create(
                                parentHandle = creation.host.windowHandle,
                                entryUrl = WString(creation.pending.grant.accessUrl),
                                userDataDirectory =
                                    WString(desktopLiveHandoffProfileName()),
                                interactive =
                                    creation
                                        .pending
                                        .allowsUserInteraction
                                        .toNativeFlag(),
                                callback = callback,
                                callbackContext = Pointer.NULL,
                            )
                        }.getOrNull()

                    // A null pointer and a pointer to address 0 are both treated as a failed
                    // create.
                    if (
                        handle == null ||
                        Pointer.nativeValue(handle) == 0L
                    ) {
                        finishFailedCreation(creation.pending)
                    } else {
                        val candidate =
                            ActiveDesktopLiveHandoffView(
                                generation = creation.pending.generation,
                                viewIdentity =
                                    creation.pending.viewIdentity,
                                native = native,
                                handle = handle,
                                callback = callback,
                            )
                        // The state is checked again under the lock because open, closeHandoff,
                        // detachHost or dispose may have run while the native create was blocking.
                        val accepted = synchronized(lifecycleLock) {
                            creatingGeneration = null
                            val currentPending = pendingOpen
                            val currentHost = attachedHost
                            val accepted =
                                canAcceptDesktopLiveHandoffCandidate(
                                    runtimeClosed = runtimeClosed,
                                    currentGeneration =
                                        lifecycleGeneration.get(),
                                    candidate = candidate,
                                    currentPending = currentPending,
                                    currentHost = currentHost,
                                )
                            if (accepted) {
                                activeView = candidate
                                activeHostWindow = creation.host.windowHandle
                            }
                            accepted
                        }
                        // A rejected view is closed now, or kept in retainedClosingViews if
                        // close() reports it could not close yet.
                        if (!accepted) {
                            closeOrRetain(candidate)
                        } else {
                            // Uses the latest host size when the window is unchanged, because
                            // updateHostBounds may have resized the host during creation.
                            // Otherwise it falls back to the size captured in the snapshot.
                            val bounds =
                                synchronized(lifecycleLock) { attachedHost }
                                    ?.takeIf { it.windowHandle == creation.host.windowHandle }
                                    ?: creation.host
                            native.setBounds(
                                candidate.handle,
                                bounds.width,
                                bounds.height,
                            )
                            native.setInteractive(
                                candidate.handle,
                                creation.pending.allowsUserInteraction,
                            )
                        }
                    }
                }
            }
        }

    // Does nothing after dispose. A grant that fails the URL or deadline check publishes
    // Unavailable and leaves the pending request and any view as they are.
    fun open(grant: LiveHandoffViewGrantModel, allowsUserInteraction: Boolean) {
        if (runtimeClosed) return
        // The identity joins the handoff id, URL and deadline, so a renewed grant for the same
        // handoff counts as a different view.
        val identity = desktopLiveHandoffViewIdentity(grant)
        if (
            !isAllowedDesktopLiveHandoffUrl(
                rawUrl = grant.accessUrl,
                surface = grant.surface,
                mode = grant.mode,
                browserHandoffOrigin = browserHandoffOrigin,
            ) ||
            !isDesktopLiveHandoffOpenDeadlineValid(grant, now())
        ) {
            runtimeState.value =
                DesktopLiveHandoffRuntimeState.Unavailable(
                    viewIdentity = identity,
                    message = "That live view couldn't open. Try again from this thread.",
                )
            return
        }

        // The same identity only updates the interaction flag: there is no new generation and no
        // reconcile pass. A different identity replaces the request with a new generation and
        // queues a reconcile pass.
        val shouldReconcile =
            synchronized(lifecycleLock) {
                val current = pendingOpen
                if (current?.viewIdentity == identity) {
                    pendingOpen = current?.copy(
                        allowsUserInteraction = allowsUserInteraction,
                    )
                    val active =
                        activeView?.takeIf { it.viewIdentity == identity }
                    // The flag is applied to the live view only if that view already shows this
                    // identity.
                    active?.let {
                        runCatching {
                            it.native.setInteractive(it.handle, allowsUserInteraction)
                        }
                    }
                    false
                } else {
                    pendingOpen =
                        PendingDesktopLiveHandoffOpen(
                            generation =
                                lifecycleGeneration.incrementAndGet(),
                            viewIdentity = identity,
                            grant = grant,
                            allowsUserInteraction = allowsUserInteraction,
                        )
                    // The outgoing view is made non-interactive at once; the reconcile pass then
                    // closes it, since its identity no longer matches pendingOpen.
                    activeView?.let {
                        runCatching { it.native.setInteractive(it.handle, false) }
                    }
                    true
                }
            }
        // Loading is published outside the lock, and only when a new request was recorded.
        if (shouldReconcile) {
            runtimeState.value =
                DesktopLiveHandoffRuntimeState.Loading(
                    viewIdentity = identity,
                )
            requestReconcile()
        }
    }

    // Updates the pending copy so a view created later picks up the flag, and applies it to
    // whatever view is active.
    fun updateUserInteraction(allowsUserInteraction: Boolean) {
        val active =
            synchronized(lifecycleLock) {
                pendingOpen = pendingOpen?.copy(
                    allowsUserInteraction = allowsUserInteraction,
                )
                activeView
            }
        active?.let {
            runCatching {
                it.native.setInteractive(it.handle, allowsUserInteraction)
            }
        }
    }

    // Returns without change if the canvas is not displayable or has no native window handle. A
    // zero-sized canvas is stored as 1 by 1.
    fun attachHost(canvas: Canvas, viewIdentity: String) {
        if (runtimeClosed || !hostIsDisplayable(canvas)) return
        val handle = hostWindowHandle(canvas) ?: return
        val changed =
            synchronized(lifecycleLock) {
                if (runtimeClosed) {
                    false
                } else {
                    // Replacing the host with a different window makes the next pass close the
                    // active view, because attachedHost no longer matches activeHostWindow.
                    attachedHost =
                        AttachedDesktopLiveHandoffHost(
                            canvas = canvas,
                            viewIdentity = viewIdentity,
                            windowHandle = handle,
                            width = canvas.width.coerceAtLeast(1),
                            height = canvas.height.coerceAtLeast(1),
                        )
                    true
                }
            }
        if (changed) requestReconcile()
    }

    // Ignored unless the call names the same canvas instance (by reference) and the same identity
    // as the attached host.
    fun updateHostBounds(canvas: Canvas, viewIdentity: String) {
        val active =
            synchronized(lifecycleLock) {
                val host = attachedHost
                if (
                    host == null ||
                    host.canvas !== canvas ||
                    host.viewIdentity != viewIdentity
                ) {
                    // A non-local return from the inline synchronized block, which releases the
                    // lock.
                    return
                }
                attachedHost =
                    host.copy(
                        width = canvas.width.coerceAtLeast(1),
                        height = canvas.height.coerceAtLeast(1),
                    )
                // Only a view showing this identity is resized. The native setBounds call runs
                // after the lock is released.
                activeView?.takeIf { it.viewIdentity == viewIdentity }
            }
        active?.let {
            runCatching {
                it.native.setBounds(
                    it.handle,
                    canvas.width.coerceAtLeast(1),
                    canvas.height.coerceAtLeast(1),
                )
            }
        }
    }

    // Uses the same canvas and identity match as updateHostBounds. Clearing the host makes the
    // reconcile pass close the active view, and stops a new one from being created until another
    // host is attached.
    fun detachHost(canvas: Canvas, viewIdentity: String) {
        synchronized(lifecycleLock) {
            val host = attachedHost
            if (
                host == null ||
                host.canvas !== canvas ||
                host.viewIdentity != viewIdentity
            ) {
                return
            }
            attachedHost = null
            activeView?.let {
                runCatching { it.native.setInteractive(it.handle, false) }
            }
        }
        requestReconcile()
    }

    // Bumping the generation makes any create in flight and any later native events stale.
    // attachedHost is kept, so a later open can reuse the same canvas.
    fun closeHandoff() {
        synchronized(lifecycleLock) {
            lifecycleGeneration.incrementAndGet()
            pendingOpen = null
            creatingGeneration = null
            activeView?.let {
                runCatching { it.native.setInteractive(it.handle, false) }
            }
        }
        runtimeState.value = DesktopLiveHandoffRuntimeState.Idle
        requestReconcile()
    }

    // Calling this twice does nothing the second time. One last reconcile pass is queued before
    // shutdown; ExecutorService.shutdown still runs tasks already queued, so that pass can close
    // the active view.
    fun dispose() {
        synchronized(lifecycleLock) {
            if (runtimeClosed) return
            runtimeClosed = true
            lifecycleGeneration.incrementAndGet()
            pendingOpen = null
            attachedHost = null
            creatingGeneration = null
            activeView?.let {
                runCatching { it.native.setInteractive(it.handle, false) }
            }
        }
        runtimeState.value = DesktopLiveHandoffRuntimeState.Idle
        requestReconcile()
        disposeLifecycleExecutor()
    }

    // The order matters. It first retries retained closes, then drops a stale active view, and
    // only then considers creating one. Because the stale view is dropped first,
    // canStartDesktopLiveHandoffCreation can see activeView as null in the same pass.
    private fun reconcileLifecycle() {
        val retained =
            synchronized(lifecycleLock) {
                retainedClosingViews.toList()
            }
        // close() runs outside the lock, and each view is removed only after close() reports
        // success.
        retained.forEach { view ->
            if (view.close()) {
                synchronized(lifecycleLock) {
                    retainedClosingViews.remove(view)
                }
            }
        }

        // The view is taken out of activeView under the lock, then closed outside it.
        val viewToClose =
            synchronized(lifecycleLock) {
                // Kept only while not closed, both the pending open and the host name this view's
                // identity, and the host is still the window the view was created in.
                val active = activeView ?: return@synchronized null
                val shouldKeep =
                    !runtimeClosed &&
                        pendingOpen?.viewIdentity ==
                        active.viewIdentity &&
                        attachedHost?.viewIdentity ==
                        active.viewIdentity &&
                        attachedHost?.windowHandle == activeHostWindow
                if (shouldKeep) {
                    null
                } else {
                    activeView = null
                    active
                }
            }
        viewToClose?.let { closeOrRetain(it) }

        // The pass claims the creation by setting creatingGeneration while still holding the lock,
        // so a pass queued next cannot start a second create.
        val creation =
            synchronized(lifecycleLock) {
                val pending = pendingOpen
                val host = attachedHost
                val canCreate =
                    canStartDesktopLiveHandoffCreation(
                        runtimeClosed = runtimeClosed,
                        activeView = activeView,
                        pending = pending,
                        host = host,
                        creatingGeneration = creatingGeneration,
                    )
                if (canCreate) {
                    val requiredPending = requireNotNull(pending)
                    creatingGeneration = requiredPending.generation
                    DesktopLiveHandoffCreation(
                        pending = requiredPending,
                        host = requireNotNull(host),
                    )
                } else {
                    null
                }
            }
        // Runs createHandoffView on this same thread, so the next queued pass starts only after
        // this create has finished.
        creation?.let(createHandoffView)
    }

    // A view that fails to close is kept once for retry; it is not added again if it is already in
    // the list.
    private fun closeOrRetain(view: ActiveDesktopLiveHandoffView) {
        if (!view.close()) {
            synchronized(lifecycleLock) {
                if (view !in retainedClosingViews) {
                    retainedClosingViews.add(view)
                }
            }
        }
    }

    // Always releases the creation slot if it still belongs to this generation. Unavailable is
    // published only if the request is still current: a create for generation 5 that fails after a
    // new open moved to 6 stays silent.
    private fun finishFailedCreation(
        pending: PendingDesktopLiveHandoffOpen,
    ) {
        val shouldPublishFailure =
            synchronized(lifecycleLock) {
                if (creatingGeneration == pending.generation) {
                    creatingGeneration = null
                }
                !runtimeClosed &&
                    lifecycleGeneration.get() == pending.generation &&
                    pendingOpen?.generation == pending.generation
            }
        if (shouldPublishFailure) {
            runtimeState.value =
                DesktopLiveHandoffRuntimeState.Unavailable(
                    viewIdentity = pending.viewIdentity,
                    message = "That live view couldn't open. Try again from this thread.",
                )
        }
    }

    // Called from the native callback. It reads only the volatile flag and the atomic generation
    // before deciding, and ignores any event code other than ready or unavailable.
    private fun handleNativeEvent(
        generation: Long,
        viewIdentity: String,
        event: Int,
    ) {
        if (runtimeClosed || lifecycleGeneration.get() != generation) {
            return
        }
        when (event) {
            // Native view finished loading.
            DESKTOP_BROWSER_WEB_VIEW_2_EVENT_READY -> {
                runtimeState.value =
                    DesktopLiveHandoffRuntimeState.Ready(
                        viewIdentity = viewIdentity,
                    )
            }
            // Native view failed.
            DESKTOP_BROWSER_WEB_VIEW_2_EVENT_UNAVAILABLE -> {
                runtimeState.value =
                    DesktopLiveHandoffRuntimeState.Unavailable(
                        viewIdentity = viewIdentity,
                        message = "That live view couldn't open. Try again from this thread.",
                    )
                // Clearing the pending request for this generation makes the queued pass close the
                // failed view and not recreate it, since creation needs a pending request.
                synchronized(lifecycleLock) {
                    if (pendingOpen?.generation == generation) {
                        pendingOpen = null
                    }
                }
                requestReconcile()
            }
        }
    }
}

/** Maps a bridge method name to its exported native symbol, or returns it unchanged when unknown. */
fun desktopBrowserWebView2NativeFunctionName(methodName: String): String =
    when (methodName) {
        "closeAndRelease" -> "vxbe_webview2_close_and_release"
        "setBounds" -> "vxbe_webview2_set_bounds"
        "setInteractive" -> "vxbe_webview2_set_interactive"
        "create" -> "vxbe_webview2_create"
        "createYouTube" -> "vxbe_webview2_create_youtube"
        "createPerson" -> "vxbe_webview2_create_person"
        "runtimeAvailable" -> "vxbe_webview2_runtime_available"
        else -> methodName
    }

/**
 * Converts a JVM [Boolean] into its native integer flag (1 for `true`, 0 for `false`).
 */
internal fun Boolean.toNativeFlag(): Int = if (this) 1 else 0

/** Creation may start only while idle and when the pending request targets the attached host. */
internal fun canStartDesktopLiveHandoffCreation(
    runtimeClosed: Boolean,
    activeView: ActiveDesktopLiveHandoffView?,
    pending: PendingDesktopLiveHandoffOpen?,
    host: AttachedDesktopLiveHandoffHost?,
    creatingGeneration: Long?,
): Boolean {
    // Creation needs a free slot: the runtime is open, no view is active and no create is running.
    // For example, an active view or a creatingGeneration of 7 blocks it.
    val lifecycleAvailable = !runtimeClosed && activeView == null && creatingGeneration == null
    // The pending request and the host must both exist and name the same identity.
    val requestMatchesHost = pending != null && host != null && pending.viewIdentity == host.viewIdentity
    return lifecycleAvailable && requestMatchesHost
}

/** A created view is kept only if its generation and identity still match the current request and host. */
internal fun canAcceptDesktopLiveHandoffCandidate(
    runtimeClosed: Boolean,
    currentGeneration: Long,
    candidate: ActiveDesktopLiveHandoffView,
    currentPending: PendingDesktopLiveHandoffOpen?,
    currentHost: AttachedDesktopLiveHandoffHost?,
): Boolean {
    // The candidate's generation must still be the runtime's current one and the pending
    // request's. A host is still required even though it may be a different window from the one
    // used at create.
    val lifecycleMatches = !runtimeClosed && currentGeneration == candidate.generation
    val requestMatches = currentPending?.generation == candidate.generation
    val hostMatches = currentHost?.viewIdentity == candidate.viewIdentity
    return lifecycleMatches && requestMatches && hostMatches
}

/** Accepts only HTTPS viewer URLs on the default port that fit the given surface and mode. */
fun isAllowedDesktopLiveHandoffUrl(
    rawUrl: String,
    surface: String,
    mode: String,
    browserHandoffOrigin: String? = null,
): Boolean {
    // An unparsable URL is rejected, and so is one with no host. The host is lowercased with
    // Locale.ROOT so the host pattern is matched case-insensitively.
    val parsed = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    val host = parsed.host?.lowercase(Locale.ROOT) ?: return false
    // The browser surface allows only the watch and take_over modes and checks against the
    // configured origin. The desktop surface checks the host pattern, the exact viewer path, the
    // absence of a fragment and the query rules.
    val surfaceMatchesHost = when (surface) {
        "browser" -> (mode == "watch" || mode == "take_over") &&
            isAllowedVxbeBrowserHandoffUrl(parsed, browserHandoffOrigin)
        "desktop" -> DESKTOP_E2B_HANDOFF_ALLOWED_HOST.matches(host) &&
            parsed.path == "/vnc.html" &&
            parsed.fragment == null &&
            hasRequiredE2BViewerQuery(parsed.rawQuery, mode)
        else -> false
    }
    // URI reports port -1 when none is written, so an explicit 443 is also accepted here. The
    // browser branch alone insists on -1.
    return parsed.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        surfaceMatchesHost &&
        parsed.userInfo == null &&
        (parsed.port == URI_DEFAULT_PORT || parsed.port == HTTPS_DEFAULT_PORT)
}

/** The configured origin must be a bare HTTPS origin, and the URL must share its host. */
private fun isAllowedVxbeBrowserHandoffUrl(parsed: URI, configuredOrigin: String?): Boolean {
    // A missing or unparsable configured origin rejects every browser URL.
    val expected = configuredOrigin?.let { origin -> runCatching { URI(origin) }.getOrNull() } ?: return false
    val expectedHost = expected.host?.lowercase(Locale.ROOT) ?: return false
    // The origin must be bare: HTTPS, no user info, no port, no query or fragment, and an empty or
    // "/" path. The URL must share its host, omit the port and carry no fragment.
    return expected.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        expected.userInfo == null &&
        expected.port == URI_DEFAULT_PORT &&
        expected.rawQuery == null &&
        expected.rawFragment == null &&
        (expected.rawPath.isNullOrEmpty() || expected.rawPath == "/") &&
        parsed.host.equals(expectedHost, ignoreCase = true) &&
        parsed.port == URI_DEFAULT_PORT &&
        parsed.rawFragment == null &&
        isAllowedVxbeBrowserHandoffPath(parsed.rawPath)
}

/** Rejects viewer paths with empty, `.` or `..` segments. */
private fun isAllowedVxbeBrowserHandoffPath(rawPath: String?): Boolean {
    // matchEntire needs the whole path to fit the pattern, and group 1 is the trailing viewer
    // path. The pattern allows dots and slashes, so "/live-handoff/v2.a.b/x/../y" matches it but
    // is rejected here by the ".." segment. A trailing slash leaves an empty last segment, which
    // is also rejected.
    val viewerPath = rawPath?.let { DESKTOP_VXBE_HANDOFF_PATH.matchEntire(it) }?.groupValues?.get(1) ?: return false
    return viewerPath.split('/').none { segment -> segment.isEmpty() || segment == "." || segment == ".." }
}

/** The query must hold each known viewer parameter at most once, with values fitting the mode. */
private fun hasRequiredE2BViewerQuery(rawQuery: String?, mode: String): Boolean {
    // Each entry is split at its first "=", and an entry with no "=" gets the value "". A missing
    // query fails. An empty query yields a single entry with the name "", which is not an allowed
    // name.
    val entries = rawQuery
        ?.split("&")
        ?.map { entry -> entry.substringBefore("=") to entry.substringAfter("=", "") }
        ?: return false
    val allowedNames = setOf(
        E2B_AUTOCONNECT_QUERY_NAME,
        E2B_PASSWORD_QUERY_NAME,
        E2B_RESIZE_QUERY_NAME,
        E2B_VIEW_ONLY_QUERY_NAME,
    )
    if (entries.any { (name) -> name !in allowedNames }) return false
    // Any repeated name fails, so "autoconnect=true&autoconnect=true" gives a count of 2 and is
    // rejected.
    if (entries.groupingBy { (name) -> name }.eachCount().values.any { count -> count != 1 }) return false
    val values = entries.toMap()
    // The watch mode requires view_only=true, while take_over must leave view_only out entirely.
    val viewOnlyMatchesMode = when (mode) {
        "watch" -> values[E2B_VIEW_ONLY_QUERY_NAME] == E2B_VIEWER_ENABLED_VALUE
        "take_over" -> values[E2B_VIEW_ONLY_QUERY_NAME] == null
        else -> false
    }
    // Values are compared raw, without percent-decoding. The password needs only to be present and
    // not blank.
    return values[E2B_AUTOCONNECT_QUERY_NAME] == E2B_VIEWER_ENABLED_VALUE &&
        values[E2B_RESIZE_QUERY_NAME] == "scale" &&
        !values[E2B_PASSWORD_QUERY_NAME].isNullOrBlank() &&
        viewOnlyMatchesMode
}

/**
 * Strictly before: a current time equal to the deadline counts as expired.
 */
fun isDesktopLiveHandoffOpenDeadlineValid(
    grant: LiveHandoffViewGrantModel,
    currentTime: Instant,
): Boolean = currentTime < grant.viewUrlMustOpenBy

/** A fresh, dash-free WebView2 profile name for each handoff. */
fun desktopLiveHandoffProfileName(): String =
    DESKTOP_LIVE_HANDOFF_PROFILE_PREFIX + UUID.randomUUID().toString().replace("-", "")

/**
 * open compares this string to decide whether a grant is a new view, and the host and native
 * events carry it.
 */
fun desktopLiveHandoffViewIdentity(grant: LiveHandoffViewGrantModel): String =
    "${grant.handoffId}:${grant.accessUrl}:${grant.viewUrlMustOpenBy}"

/**
 * Two dot-separated token segments follow the "v2" prefix, then the viewer path captured as group
 * 1.
 */
private val DESKTOP_VXBE_HANDOFF_PATH =
    Regex("/live-handoff/v2\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+/([A-Za-z0-9._~/-]+)")
private const val E2B_AUTOCONNECT_QUERY_NAME = "autoconnect"
private const val E2B_PASSWORD_QUERY_NAME = "password"
private const val E2B_RESIZE_QUERY_NAME = "resize"
private const val E2B_VIEW_ONLY_QUERY_NAME = "view_only"
private const val E2B_VIEWER_ENABLED_VALUE = "true"
/**
 * Matched against the lowercased host in full. After the fixed prefix comes a label of 1 to 192
 * lowercase letters, digits or hyphens that starts and ends with a letter or digit.
 */
private val DESKTOP_E2B_HANDOFF_ALLOWED_HOST =
    Regex("6080-[a-z0-9](?:[a-z0-9-]{0,190}[a-z0-9])?\\.e2b\\.app")
private const val DESKTOP_LIVE_HANDOFF_PROFILE_PREFIX = "vxbe_handoff_"
/**
 * Event codes that the native callback passes to handleNativeEvent; all other codes are ignored.
 */
private const val DESKTOP_BROWSER_WEB_VIEW_2_EVENT_READY = 1
private const val DESKTOP_BROWSER_WEB_VIEW_2_EVENT_UNAVAILABLE = 2
internal const val DESKTOP_BROWSER_WEB_VIEW_2_CLOSE_TIMEOUT_MILLISECONDS = 10000
internal const val DESKTOP_BROWSER_WEB_VIEW_2_BRIDGE_FILE_NAME = "vxbe_webview2_bridge.dll"
internal const val DESKTOP_BROWSER_WEB_VIEW_2_BRIDGE_RESOURCE_PATH =
    "/space/pritezo/desktop/native/windows-x64/vxbe_webview2_bridge.dll"
/**
 * The value java.net.URI.getPort returns when the URL omits a port.
 */
private const val URI_DEFAULT_PORT = -1
private const val HTTPS_DEFAULT_PORT = 443
private const val HTTPS_SCHEME = "https"
