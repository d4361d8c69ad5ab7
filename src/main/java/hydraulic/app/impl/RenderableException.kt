/*
 * Turns a Throwable into error text for the console: fancy terminals get styled output from
 * prettyError, while other terminals and toString get plain text from uglyError. Both first call
 * printNonCrashingError, which recognises user errors and file or I/O exceptions and prints a
 * short notice. Any other throwable is treated as an internal crash. The pretty path shows a
 * cleaned-up message, the cause chain and a hint to use --show-log, and the plain path prints a
 * hint and the full stack trace. Among recognised errors, only UserError also gets its causes
 * printed.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.nio.file.NoSuchFileException

class RenderableException(val exception: Throwable): PrettyPrintable {

    /**
     * Always uses the plain form, captured in a byte buffer and decoded with the platform default
     * charset.
     */
    override fun toString() = ByteArrayOutputStream().also { uglyError(exception, PrintStream(it)) }.toString()

    override fun print(terminal: Terminal, stream: PrintStream) =
        if (terminal.fancy) {
            prettyError(exception, terminal, stream)
        } else {
            uglyError(exception, stream)
        }

    companion object {

        /**
         * Returns true when it printed a notice, and false when the caller must treat the
         * throwable as a crash. The IOException branch comes last, so the specific file-not-found
         * types are matched before the general I/O case.
         */
        private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
            when (ex) {
                is UserError -> {
                    err.println(Notice.Error(ex.prettyMessage))
                }

                is ExtendedNoSuchFileException -> {
                    // Besides the message, shows a listing of the nearest existing parent
                    // directory and, when one is found, a suggested similar file name.
                    err.println(Notice.Error("File not found: ${ex.messagePlusJustification}"))
                    err.println()
                    err.println("Contents of ${ex.descriptionOfRelativePath}:")
                    err.println(ex.contentsOfNearestParent)
                    val mostSimilarFileName = ex.mostSimilarFileName
                    if (mostSimilarFileName != null) {
                        err.println()
                        err.println(MimeTypedString.markdown("Did you mean **$mostSimilarFileName**?"))
                    }
                }

                is FileNotFoundException, is NoSuchFileException -> {
                    err.println(Notice.Error("File not found: ${ex.message}"))
                }

                is kotlin.io.NoSuchFileException -> {
                    // Falls back to the file path when the exception has no message.
                    err.println(Notice.Error("File not found: ${ex.message ?: ex.file}"))
                }

                is IOException -> {
                    err.println(Notice.Error("I/O Error: ${ex.message}"))
                }

                else -> return false
            }
            return true
        }

        internal fun prettyPrint(msg: String, t: Terminal, style: TextStyle, stream: PrintStream) {
            // PRE_WRAP keeps the message's own whitespace and line breaks while wrapping at the
            // current terminal width.
            stream.println(t.render(style(msg), whitespace = Whitespace.PRE_WRAP, width = t.info.width))
        }

        /**
         * Builds "Category: message" from the class name with the "Exception" or "Error" suffix
         * removed. If title-casing throws, the raw name is used. A class named plain Exception
         * gives a blank category, so only its message is shown, or "An unknown error occurred"
         * when the message is blank too.
         */
        private fun betterExceptionMessage(ex: Throwable): String {
            val casedCategory = ex.javaClass.simpleName.removeSuffix("Exception").removeSuffix("Error")
                .run { try { toCasingStyle(CasingStyle.NATURAL_TITLE_CASE) } catch (_: IllegalArgumentException) { this } }
            val msg = ex.localizedMessage ?: ex.message ?: ""
            return if (casedCategory.isBlank() && msg.isNotBlank()) msg
            else if (casedCategory.isBlank() && msg.isBlank()) "An unknown error occurred"
            else if (msg.startsWith("Assertion failed")) "$casedCategory: ${msg.substringAfter("Assertion failed")}"
            else if (msg.isNotBlank()) "$casedCategory: $msg"
            else "Error: $casedCategory"
        }

        // Renders each cause in the chain, skipping ones that repeat the previous message.
        private fun Throwable.printExceptionCauses(render: (String) -> Unit) {
            // Bullets are used only when the chain holds at least two causes, so a single cause
            // prints as a bare line.
            val multi = cause?.cause != null
            var prevMsg: String? = this.message
            var cause: Throwable? = cause
            while (cause != null) {
                // A cause whose message equals the last printed one, often a wrapper repeating its
                // cause, is skipped, but the walk continues past it.
                if (cause.message != prevMsg) {
                    val msg = betterExceptionMessage(cause)
                    render(if (multi) " • $msg" else msg)
                    prevMsg = cause.message
                }
                cause = cause.cause
            }
        }

    }

    private fun prettyError(ex: Throwable, t: Terminal, stream: PrintStream) {
        // Refreshes the terminal size so that later wrapping uses the current width.
        t.info.updateTerminalSize()
        if (printNonCrashingError(ex, stream)) {
            if (ex is UserError) {
                ex.printExceptionCauses { prettyPrint(it, t, t.theme.info, stream) }
            }
        } else {
            stream.println(Notice.Error("Internal error: " + TextStyles.bold(betterExceptionMessage(ex))))
            ex.printExceptionCauses { prettyPrint(it, t, t.theme.info, stream) }
            stream.print(t.render(t.theme.info("The application has crashed. Use --show-log for details.")))
        }
    }

    private fun uglyError(ex: Throwable, stream: PrintStream) {
        if (printNonCrashingError(ex, stream)) {
            if (ex is UserError) {
                ex.printExceptionCauses { stream.println(it) }
            }
        } else {
            stream.println("Internal error. Use --show-log for details.")
            // The stack trace already includes the causes, so they are not printed separately
            // here.
            stream.print(ex.stackTraceToString())
        }
    }

}
