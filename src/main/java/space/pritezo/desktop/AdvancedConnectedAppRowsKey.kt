package space.pritezo.desktop

// Default item key: none, so rows are keyed by position.
object AdvancedConnectedAppRowsKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every row gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
