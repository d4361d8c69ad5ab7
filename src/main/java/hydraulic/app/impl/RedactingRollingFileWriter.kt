/*
 * Wraps tinylog's RollingFileWriter so that every registered redaction token is replaced by
 * "<redacted>" in log messages and exception messages before they reach the file. Messages are
 * redacted by rebuilding each LogEntry in write. Exception messages are redacted by adding
 * RedactingFilter to the "exception" property, which tinylog builds from its class name. Tokens
 * sit in one shared concurrent set, so a token added through addRedactionToken affects every
 * instance, but only for entries written after it is added.
 */
package hydraulic.app.impl

import java.util.concurrent.ConcurrentHashMap

import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.throwable.ThrowableData
import org.tinylog.throwable.ThrowableFilter
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

class RedactingRollingFileWriter(properties : Map<String,String>): Writer {

    // The pattern renders exceptions itself, so their messages are redacted by a filter that runs
    // after the configured ones.
    private val rollingFileWriter = RollingFileWriter(properties +
        ("exception" to listOfNotNull(properties["exception"], RedactingFilter::class.java.name).joinToString(",")))

    override fun write(logEntry: LogEntry?) {
        // A null entry is passed through unchanged rather than rebuilt.
        if (logEntry == null) return rollingFileWriter.write(null)
        // Every field is copied into a new entry; only the message is redacted here.
        rollingFileWriter.write(
            LogEntry(
                logEntry.timestamp,
                logEntry.thread,
                logEntry.context,
                logEntry.className,
                logEntry.methodName,
                logEntry.fileName,
                logEntry.lineNumber,
                logEntry.tag,
                logEntry.level,
                logEntry.message?.redact(),
                logEntry.exception
            )
        )
    }

    override fun close() = rollingFileWriter.close()

    override fun flush() = rollingFileWriter.flush()

    override fun getRequiredLogEntryValues(): Collection<LogEntryValue> = rollingFileWriter.requiredLogEntryValues

    companion object {

        /**
         * Each token is replaced in turn, so "key=abc" with token "abc" becomes "key=<redacted>".
         * When tokens overlap, the result depends on the set's unspecified iteration order.
         */
        private fun String.redact() : String {
            var s = this
            redactionTokens.forEach { s = s.replace(it, "<redacted>") }
            return s
        }

        /**
         * A concurrent key set lets logging threads iterate while another thread adds tokens, and
         * adding a duplicate token has no effect.
         */
        private val redactionTokens = ConcurrentHashMap.newKeySet<String>()

        fun addRedactionToken(token: String) {
            redactionTokens.add(token)
        }

    }

    /** Created by tinylog from its name, with the filter's unused argument. */
    class RedactingFilter(@Suppress("UNUSED_PARAMETER") argument: String?) : ThrowableFilter {
        override fun filter(origin: ThrowableData): ThrowableData = Redacted(origin)
    }

    private class Redacted(private val origin: ThrowableData) : ThrowableData by origin {
        override fun getMessage() = origin.message?.redact()
        /**
         * Each cause is wrapped recursively, so messages are redacted along the whole chain.
         * Everything else, such as the stack trace, is delegated unchanged.
         */
        override fun getCause() = origin.cause?.let(::Redacted)
    }


}
