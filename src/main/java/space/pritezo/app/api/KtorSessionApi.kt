/*
 * Builds one SessionApi by delegating conversation calls to one part and both action and
 * interaction calls to a single shared action part.
 */
package space.pritezo.app.api

internal class KtorSessionApi private constructor(
    conversationApi: SessionConversationApi,
    actionApi: KtorSessionActionApi,
) :
    SessionApi,
    SessionConversationApi by conversationApi,
    SessionActionApi by actionApi,
    SessionInteractionApi by actionApi {

    /**
     * Both parts get the same executor.
     */
    constructor(executor: KtorRequestExecutor) : this(
        conversationApi = KtorSessionConversationApi(executor),
        actionApi = KtorSessionActionApi(executor),
    )
}
