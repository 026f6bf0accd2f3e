package space.pritezo.app.data

/** Check state for one watch. */
enum class WatchCheckState {
    Scheduled,
    Checking,
    /**
     * A check ran and saw the condition false, unlike UnableToObserve.
     */
    ObservedConditionNotMet,
    ObservedConditionMet,
    UnableToObserve,
    NotChecking,
    Unknown,
}
