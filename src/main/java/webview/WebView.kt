package webview

import bridge.Messenger
import functional.ValueConsumer
import messaging.MessageCodec
import support.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

class ScriptChannel(val api: ChannelApi)

class ChannelApi(val registrar: ApiRegistrar)

class ApiRegistrar(val second: Messenger) {
    fun codec(): MessageCodec = ListCodec
}

// Carries a list as the text of its items, serialized; a reply decodes to the list it carried.
object ListCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(ArrayList((message as List<*>).map { item -> item?.toString() })) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}

// The reply callback of a script-channel call, selected by kind; kind 0 logs the reply.
class ReplyCallback(val kind: Int) : ValueConsumer {
    override fun accept(value: Any?) {
        when (kind) {
            0 -> Logger.debug("JavaScriptChannel", "postMessage reply: $value")
        }
    }
}
