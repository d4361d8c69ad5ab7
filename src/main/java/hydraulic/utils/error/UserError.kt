package hydraulic.utils.error

/** A mistake that the user can fix, shown without a stack trace. */
open class UserError(override val message: String, cause: Throwable? = null) : Exception(message, cause) {
    open val prettyMessage: String get() = message
}
