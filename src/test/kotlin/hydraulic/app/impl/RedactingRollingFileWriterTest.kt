/*
 * Checks that the redacting writer replaces a registered token with <redacted>, both in plain
 * messages and in the cause of a logged exception. It also checks that an entry carrying only an
 * exception is still written with its stack-trace lines.
 */
package hydraulic.app.impl

import org.tinylog.Logger
import org.tinylog.configuration.Configuration
import org.tinylog.provider.ProviderRegistry

import java.io.IOException

import kotlin.io.path.createTempFile
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse

class RedactingRollingFileWriterTest {

    @Test
    fun redactsTokensAndWritesEntriesWithOnlyAnException() {
        val log = createTempFile(suffix = ".log")
        Configuration.set("writer", RedactingRollingFileWriter::class.java.name)
        Configuration.set("writer.file", log.toString())
        // The token is registered before anything is logged, in the same order Main uses.
        RedactingRollingFileWriter.addRedactionToken("hunter2")
        Logger.info("password is {}", "hunter2")
        Logger.error(IllegalStateException("boom", IOException("key hunter2")))
        // Shutting down the provider closes the writer, so the file is complete before it is read.
        ProviderRegistry.getLoggingProvider().shutdown()
        val text = log.readText()
        assertContains(text, "password is <redacted>")
        assertFalse("hunter2" in text)
        assertContains(text, "IllegalStateException: boom")
        assertContains(text, "Caused by: java.io.IOException: key <redacted>")
    }
}
