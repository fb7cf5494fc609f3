/*
 * Reply side of a platform channel call: either a result or a coded error.
 */
package channel

interface ChannelReply {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}
