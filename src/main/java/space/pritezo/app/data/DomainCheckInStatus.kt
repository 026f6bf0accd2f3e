/*
 * Names the five statuses a domain check-in can take, including Unknown.
 */
package space.pritezo.app.data

enum class DomainCheckInStatus {
    Open,
    Answered,
    Expired,
    Cancelled,
    Unknown,
}
