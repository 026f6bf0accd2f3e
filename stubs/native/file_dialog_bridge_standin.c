/*
 * Stand-in for the Windows file dialog bridge (vxbe_file_dialog_bridge.dll). The build compiles it
 * for this machine under the same classpath resource name, so DesktopWindowsFileDialogNativeLoader
 * loads it as it loads the real one. No dialog is shown: the "chosen" path comes from the
 * environment of the person running the program, and the dialog is cancelled when none is set.
 *   VXBE_FILE_DIALOG_OPEN_PATH  the file an open dialog picks
 *   VXBE_FILE_DIALOG_SAVE_PATH  the file a save dialog picks; when it names an existing
 *                               directory, the dialog's default file name is placed in it
 * Strings are wchar_t, as JNA's WString and Native.WCHAR_SIZE are on this machine.
 * Returns 1 (selected), 0 (cancelled) or -1 (failed), as the bridge does.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <wchar.h>

#define DIALOG_CANCELLED 0
#define DIALOG_SELECTED 1
#define DIALOG_FAILED (-1)

/* Decodes UTF-8 into out (capacity in wide characters); returns the length or -1 if it won't fit. */
static int utf8_to_wide(const char *text, wchar_t *out, int capacity) {
    const unsigned char *p = (const unsigned char *)text;
    int length = 0;
    while (*p != 0) {
        unsigned int code;
        int extra;
        if (*p < 0x80) { code = *p; extra = 0; }
        else if ((*p & 0xE0) == 0xC0) { code = *p & 0x1F; extra = 1; }
        else if ((*p & 0xF0) == 0xE0) { code = *p & 0x0F; extra = 2; }
        else { code = *p & 0x07; extra = 3; }
        p++;
        while (extra-- > 0 && (*p & 0xC0) == 0x80) code = (code << 6) | (*p++ & 0x3F);
        if (length + 1 >= capacity) return -1;
        out[length++] = (wchar_t)code;
    }
    out[length] = 0;
    return length;
}

static int answer(const char *kind, const wchar_t *title, const char *setting, const wchar_t *defaultName,
                  const wchar_t *defaultExtension, wchar_t *selected, int capacity) {
    const char *path = getenv(setting);
    if (path == NULL || path[0] == 0) {
        fprintf(stderr, "[file dialog stand-in] %s \"%ls\": cancelled (%s is not set)\n", kind, title, setting);
        return DIALOG_CANCELLED;
    }
    if (selected == NULL || capacity <= 0 || utf8_to_wide(path, selected, capacity) < 0) return DIALOG_FAILED;
    struct stat info;
    if (defaultName != NULL && defaultName[0] != 0 && stat(path, &info) == 0 && S_ISDIR(info.st_mode)) {
        size_t needed = wcslen(selected) + 1 + wcslen(defaultName) + 1 +
            (defaultExtension != NULL ? wcslen(defaultExtension) + 1 : 0);
        if (needed > (size_t)capacity) return DIALOG_FAILED;
        if (selected[wcslen(selected) - 1] != L'/') wcscat(selected, L"/");
        wcscat(selected, defaultName);
        /* The default extension is added only when the default name lacks it. */
        if (defaultExtension != NULL && defaultExtension[0] != 0) {
            size_t nameLength = wcslen(defaultName), extensionLength = wcslen(defaultExtension);
            if (nameLength <= extensionLength ||
                defaultName[nameLength - extensionLength - 1] != L'.' ||
                wcscmp(defaultName + nameLength - extensionLength, defaultExtension) != 0) {
                wcscat(selected, L".");
                wcscat(selected, defaultExtension);
            }
        }
    }
    fprintf(stderr, "[file dialog stand-in] %s \"%ls\": %ls\n", kind, title, selected);
    return DIALOG_SELECTED;
}

int vxbe_file_dialog_open_file(void *owner, const wchar_t *title, const wchar_t *filterLabel,
                               const wchar_t *filterPattern, wchar_t *selectedPath, int selectedPathCapacity) {
    (void)owner; (void)filterLabel; (void)filterPattern;
    return answer("open", title, "VXBE_FILE_DIALOG_OPEN_PATH", NULL, NULL, selectedPath, selectedPathCapacity);
}

int vxbe_file_dialog_save_file(void *owner, const wchar_t *title, const wchar_t *filterLabel,
                               const wchar_t *filterPattern, const wchar_t *defaultFileName,
                               const wchar_t *defaultExtension, wchar_t *selectedPath, int selectedPathCapacity) {
    (void)owner; (void)filterLabel; (void)filterPattern;
    return answer("save", title, "VXBE_FILE_DIALOG_SAVE_PATH", defaultFileName, defaultExtension,
                  selectedPath, selectedPathCapacity);
}
