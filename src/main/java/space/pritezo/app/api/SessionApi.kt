/*
 * Merges the conversation, action and interaction APIs into a single interface.
 */
package space.pritezo.app.api

interface SessionApi : SessionConversationApi, SessionActionApi, SessionInteractionApi
