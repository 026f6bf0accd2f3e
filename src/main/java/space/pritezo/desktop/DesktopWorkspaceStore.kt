package space.pritezo.desktop

/**
 * The wording says the draft stays available even though saving failed.
 */
private const val SAVE_FAILED_NOTICE =
    "Your draft and place are available here, but couldn't be saved on this device."

private const val WRITE_COALESCE_MILLIS = 250L
