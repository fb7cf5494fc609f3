/*
 * Builds the details map, holding the code and the message, that is sent with an Intercom failure
 * reply.
 */
package intercomplugin

class IntercomHandler {
    companion object {
        @JvmStatic
        fun errorDetails(handler: IntercomHandler, code: Int, message: String): Map<String, Any> =
            mapOf("code" to code, "message" to message)
    }
}
