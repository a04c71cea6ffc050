package bridge

import functional.ValueConsumer
import java.nio.ByteBuffer

// The host's messenger: it sends an encoded message on a channel and hands the encoded reply to reply.
fun interface Messenger {
    fun send(channel: String, message: ByteBuffer?, reply: ValueConsumer?)
}
