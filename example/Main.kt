/*
 * Points tinylog at the redacting file writer and example.log, registers the second argument as a
 * redaction token before logging it, then prints the file named by the first argument. Any
 * exception, including a missing argument, is rendered to standard error rather than left to
 * escape main.
 */
import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.app.impl.RedactingRollingFileWriter
import hydraulic.app.impl.RenderableException
import hydraulic.utils.error.ExtendedNoSuchFileException

import org.tinylog.Logger
import org.tinylog.configuration.Configuration

import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.readText

/** Usage: FILE SECRET. Logs the secret redacted to example.log, then prints FILE. */
fun main(args: Array<String>) {
    try {
        Configuration.set("writer", RedactingRollingFileWriter::class.java.name)
        Configuration.set("writer.file", "example.log")
        // Registered before the log call below, so the secret never reaches the log unredacted.
        RedactingRollingFileWriter.addRedactionToken(args[1])
        Logger.info("Reading {} with secret {}", args[0], args[1])
        val file = Path(args[0])
        if (!file.exists()) throw ExtendedNoSuchFileException(file, "named on the command line")
        print(file.readText())
    } catch (e: Exception) {
        RenderableException(e).print(Terminal(), System.err)
    }
}
