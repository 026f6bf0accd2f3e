package space.pritezo.app.api

import kotlin.random.Random

const val TEMPORARY_FAILURE_MESSAGE = "Something went wrong on Corvid's end. Try again."

const val CONNECTION_TIMED_OUT_MESSAGE = "That didn't finish in time. Check your connection and try again."

/**
 * Request suffixes are the base-36 text of a value drawn from [kotlin.random.Random]. This is not
 * cryptographic and only serves to correlate requests in a client log.
 */
private const val REQUEST_ID_RADIX = 36

/**
 * For example, -35 prints as "-z" in base 36, and swapping the sign gives "nz", so the suffix
 * never contains a hyphen.
 */
internal fun randomRequestSuffix(): String = Random.nextLong().toString(REQUEST_ID_RADIX).replace("-", "n")
