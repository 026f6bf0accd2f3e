/*
 * Declares the suspending call that fetches the current account's profile response.
 */
package space.pritezo.app.api

interface AccountApi {
    suspend fun getMe(): GetMeResponseDto
}
