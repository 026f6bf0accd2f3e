/*
 * Stand-in for Windows DPAPI (CryptProtectData / CryptUnprotectData) so that jna-platform's
 * Crypt32Util, which the credential store and the workspace store call, runs on this machine.
 * Built as libCrypt32.so, the file name JNA looks for when jna-platform loads "Crypt32"; the build
 * puts it on jna.library.path. It does NOT encrypt: "protect" prefixes the bytes with a marker and
 * the current user id, and "unprotect" checks and strips them (ERROR_INVALID_DATA otherwise), so
 * protected data round-trips for the same user only, as with DPAPI's current-user scope.
 * Output buffers are malloc'd and freed by the Kernel32 stand-in's LocalFree.
 */
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <unistd.h>

typedef struct {
    uint32_t cbData;
    unsigned char *pbData;
} DATA_BLOB;

#define ERROR_INVALID_DATA 13u
#define ERROR_INVALID_PARAMETER 87u
#define ERROR_NOT_ENOUGH_MEMORY 8u

void SetLastError(unsigned int code);

static const char MARKER[8] = {'V', 'X', 'D', 'P', 'A', 'P', 'I', '1'};
#define HEADER_SIZE (sizeof(MARKER) + sizeof(uint32_t))

int CryptProtectData(DATA_BLOB *in, const void *description, DATA_BLOB *entropy, void *reserved,
                     void *prompt, unsigned int flags, DATA_BLOB *out) {
    (void)description; (void)entropy; (void)reserved; (void)prompt; (void)flags;
    if (in == NULL || out == NULL || (in->cbData > 0 && in->pbData == NULL)) {
        SetLastError(ERROR_INVALID_PARAMETER);
        return 0;
    }
    unsigned char *buffer = malloc(HEADER_SIZE + in->cbData);
    if (buffer == NULL) {
        SetLastError(ERROR_NOT_ENOUGH_MEMORY);
        return 0;
    }
    uint32_t user = (uint32_t)getuid();
    memcpy(buffer, MARKER, sizeof(MARKER));
    memcpy(buffer + sizeof(MARKER), &user, sizeof(user));
    if (in->cbData > 0) memcpy(buffer + HEADER_SIZE, in->pbData, in->cbData);
    out->cbData = (uint32_t)(HEADER_SIZE + in->cbData);
    out->pbData = buffer;
    return 1;
}

int CryptUnprotectData(DATA_BLOB *in, void **description, DATA_BLOB *entropy, void *reserved,
                       void *prompt, unsigned int flags, DATA_BLOB *out) {
    (void)entropy; (void)reserved; (void)prompt; (void)flags;
    if (description != NULL) *description = NULL;
    if (in == NULL || out == NULL || in->pbData == NULL) {
        SetLastError(ERROR_INVALID_PARAMETER);
        return 0;
    }
    uint32_t user = (uint32_t)getuid();
    if (in->cbData < HEADER_SIZE || memcmp(in->pbData, MARKER, sizeof(MARKER)) != 0 ||
        memcmp(in->pbData + sizeof(MARKER), &user, sizeof(user)) != 0) {
        SetLastError(ERROR_INVALID_DATA);
        return 0;
    }
    uint32_t size = in->cbData - (uint32_t)HEADER_SIZE;
    unsigned char *buffer = malloc(size > 0 ? size : 1);
    if (buffer == NULL) {
        SetLastError(ERROR_NOT_ENOUGH_MEMORY);
        return 0;
    }
    if (size > 0) memcpy(buffer, in->pbData + HEADER_SIZE, size);
    out->cbData = size;
    out->pbData = buffer;
    return 1;
}
