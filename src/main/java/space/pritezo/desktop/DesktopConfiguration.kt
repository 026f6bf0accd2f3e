package space.pritezo.desktop

private const val DEVELOPMENT_APP_NAME = "Vxbe Dev"

private const val DEVELOPMENT_EXECUTABLE_NAME = "Vxbe Dev.exe"

private const val PRODUCTION_APP_NAME = "Vxbe"

private const val PRODUCTION_DATA_DIRECTORY = "Vxbe Production"

private const val PRODUCTION_EXECUTABLE_NAME = "Vxbe.exe"

/**
 * Unlike the production URL, this points at localhost and marks the environment in its query.
 */
private const val DEVELOPMENT_WEB_SETUP_URL = "http://localhost:8788/subscribe/welcome?environment=dev"

private const val PRODUCTION_WEB_SETUP_URL = "https://app.example/subscribe/welcome"

private const val DEVELOPMENT_LIVE_HANDOFF_ORIGIN = "https://dev-handoff.app.example"

private const val PRODUCTION_LIVE_HANDOFF_ORIGIN = "https://handoff.app.example"

/**
 * Chooses on the flag alone, e.g. true with the two app names gives "Vxbe", false gives "Vxbe
 * Dev".
 */
internal fun environmentDefault(
    production: Boolean,
    productionValue: String,
    developmentValue: String,
): String = if (production) productionValue else developmentValue
