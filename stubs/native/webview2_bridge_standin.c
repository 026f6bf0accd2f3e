/*
 * Stand-in for the Windows WebView2 bridge (vxbe_webview2_bridge.dll). The build compiles it for
 * this machine under the same classpath resource name, so DesktopBrowserWebView2NativeLoader loads
 * it as it loads the real one. It renders nothing: it reports the runtime as available, hands out a
 * view handle for each create call, reports the view ready (event 1) from its own thread a moment
 * later, as the real bridge reports from its UI thread, accepts bounds and interaction changes, and
 * releases the view on close. Each call is logged to stderr so a run can follow the views.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <wchar.h>

#define EVENT_READY 1

typedef void (*event_callback)(void *context, int event, int detail);

typedef struct {
    event_callback callback;
    void *context;
    pthread_t notifier;
    int width;
    int height;
    int interactive;
} standin_view;

static void *notify_ready(void *argument) {
    standin_view *view = argument;
    struct timespec pause = {0, 50 * 1000 * 1000};
    nanosleep(&pause, NULL);
    view->callback(view->context, EVENT_READY, 0);
    return NULL;
}

static void *create_view(const char *kind, void *parent, const wchar_t *url, const wchar_t *profile,
                         int interactive, event_callback callback, void *context) {
    if (parent == NULL || callback == NULL) return NULL;
    standin_view *view = calloc(1, sizeof(standin_view));
    if (view == NULL) return NULL;
    view->callback = callback;
    view->context = context;
    view->interactive = interactive;
    if (pthread_create(&view->notifier, NULL, notify_ready, view) != 0) {
        free(view);
        return NULL;
    }
    fprintf(stderr, "[webview2 stand-in] %s view %p opened: %ls (profile %ls)\n", kind, (void *)view, url, profile);
    return view;
}

int vxbe_webview2_runtime_available(void) { return 1; }

void *vxbe_webview2_create(void *parent, const wchar_t *url, const wchar_t *profile, int interactive,
                           event_callback callback, void *context) {
    return create_view("live handoff", parent, url, profile, interactive, callback, context);
}

void *vxbe_webview2_create_youtube(void *parent, const wchar_t *url, const wchar_t *profile,
                                   event_callback callback, void *context) {
    return create_view("video", parent, url, profile, 0, callback, context);
}

void *vxbe_webview2_create_person(void *parent, const wchar_t *url, const wchar_t *profile,
                                  event_callback callback, void *context) {
    return create_view("person browser", parent, url, profile, 1, callback, context);
}

int vxbe_webview2_set_bounds(void *handle, int width, int height) {
    standin_view *view = handle;
    if (view == NULL) return 0;
    view->width = width;
    view->height = height;
    return 1;
}

int vxbe_webview2_set_interactive(void *handle, int interactive) {
    standin_view *view = handle;
    if (view == NULL) return 0;
    view->interactive = interactive;
    return 1;
}

int vxbe_webview2_close_and_release(void *handle, int timeoutMilliseconds) {
    (void)timeoutMilliseconds;
    standin_view *view = handle;
    if (view == NULL) return 0;
    pthread_join(view->notifier, NULL);
    fprintf(stderr, "[webview2 stand-in] view %p closed\n", handle);
    free(view);
    return 1;
}
