/*
 * A labelled message whose text reads as mark, colon, message.
 */
package hydraulic.types.printables

sealed class Notice(private val mark: String, val message: String) {

    override fun toString() = "$mark: $message"

    class Error(message: String) : Notice("Error", message)
}
