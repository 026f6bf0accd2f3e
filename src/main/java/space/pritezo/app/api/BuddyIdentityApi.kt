/*
 * Suspending calls to read or rename the buddy, and to read or claim its email address.
 */
package space.pritezo.app.api

public interface BuddyIdentityApi {
    public suspend fun getBuddyIdentity(): GetBuddyIdentityResponseDto

    /**
     * The rename carries expectedRevision. The result's second type is the same response that
     * getBuddyIdentity returns.
     */
    public suspend fun renameBuddy(
        request: UpdateBuddyIdentityRequestDto,
        expectedRevision: String,
    ): VersionedWriteResult<UpdateBuddyIdentityResponseDto, GetBuddyIdentityResponseDto>

    public suspend fun getBuddyEmailAddress(): GetBuddyEmailAddressResponseDto
    public suspend fun claimBuddyEmailAddress(
        request: ClaimBuddyEmailAddressRequestDto,
    ): ClaimBuddyEmailAddressResponseDto
}
