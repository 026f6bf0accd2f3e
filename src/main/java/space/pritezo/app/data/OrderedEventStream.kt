package space.pritezo.app.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One ordered event stream backed by a channel, so each event is delivered
 * to a single collector.
 */
class OrderedEventStream<T>(bufferCapacity: Int = Channel.BUFFERED) {
    private val channel = Channel<T>(bufferCapacity)
    val events: Flow<T> = channel.receiveAsFlow()

    /**
     * With the default capacity, this suspends when the buffer is full instead of dropping the
     * event.
     */
    suspend fun emit(event: T) {
        channel.send(event)
    }
}
