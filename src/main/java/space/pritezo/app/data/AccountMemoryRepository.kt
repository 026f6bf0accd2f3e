package space.pritezo.app.data

import space.pritezo.app.api.ListMemoriesResponseDto

private const val REFRESH_AND_RETRY = "Refresh this list and try again."

private fun ListMemoriesResponseDto.toMemoryScreenState(
    read: StatedShorthandRead,
): MemoryScreenState = if (items.isEmpty() && read.shorthands.isEmpty() && !read.readFailed) {
    MemoryScreenState.Empty
} else {
    MemoryScreenState.Loaded(
        items = items,
        shorthands = read.shorthands,
    )
}
