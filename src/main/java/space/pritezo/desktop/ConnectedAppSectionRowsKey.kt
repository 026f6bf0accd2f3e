package space.pritezo.desktop

// Default item key: none, so rows are keyed by position.
object ConnectedAppSectionRowsKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
