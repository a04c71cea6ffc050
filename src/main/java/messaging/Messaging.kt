/*
 * Sends values over a named channel. MessageChannel encodes each message with its codec and passes
 * the bytes to the messenger. It decodes each reply before handing it to the callback; when the
 * callback is null, the decoded reply is dropped.
 */
package messaging

import bridge.Messenger
import functional.ValueConsumer
import java.nio.ByteBuffer

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

class MessageChannel(val messenger: Messenger, val name: String, val codec: MessageCodec, val taskQueue: Any?) {
    fun send(message: Any?, callback: ValueConsumer?) {
        messenger.send(name, codec.encodeMessage(message)) { reply -> callback?.accept(codec.decodeMessage(reply as ByteBuffer?)) }
    }
}
