/*
 * Stand-in for the two Kernel32 calls that jna-platform's Crypt32Util makes on this (non-Windows)
 * machine: LocalFree and GetLastError, and FormatMessageW, which jna-platform's Win32Exception calls
 * to describe a failure. Built as libkernel32.so, the file name JNA looks for when
 * jna-platform loads "kernel32"; the build puts it on jna.library.path. Not Windows: LocalFree
 * frees memory that the Crypt32 stand-in allocated with malloc, and the last error is a
 * thread-local value that the Crypt32 stand-in sets.
 */
#include <stdlib.h>
#include <wchar.h>

static __thread unsigned int vxbe_last_error;

void SetLastError(unsigned int code) { vxbe_last_error = code; }

unsigned int GetLastError(void) { return vxbe_last_error; }

/* Returns NULL on success, as the Windows call does. */
void *LocalFree(void *memory) {
    free(memory);
    return NULL;
}

/* Allocates the message text (FORMAT_MESSAGE_ALLOCATE_BUFFER), freed with LocalFree. */
unsigned int FormatMessageW(unsigned int flags, const void *source, unsigned int code, unsigned int language,
                            wchar_t **buffer, unsigned int size, void *arguments) {
    (void)flags; (void)source; (void)language; (void)size; (void)arguments;
    wchar_t *text = malloc(64 * sizeof(wchar_t));
    if (text == NULL || buffer == NULL) {
        free(text);
        vxbe_last_error = 8u;
        return 0;
    }
    int length = swprintf(text, 64, (code & 0xFFFFu) == 13u ? L"The data is invalid." : L"Error %u.", code);
    *buffer = text;
    return (unsigned int)length;
}
