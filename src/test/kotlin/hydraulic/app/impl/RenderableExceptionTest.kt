/*
 * Renders exceptions through RenderableException into an in-memory stream, on terminals with and
 * without ANSI support. Checks the text for user errors, missing files and plain I/O errors, and
 * that anything else is shown as a crash. Each case also compares the plain rendering with
 * toString.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.nio.file.NoSuchFileException
import kotlin.io.path.Path
import kotlin.io.path.createFile
import kotlin.io.path.createTempDirectory
import kotlin.io.path.div
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class RenderableExceptionTest {

    /**
     * Its name splits into "SQL Syntax", and its built-in cause becomes the "Illegal State: pool
     * closed" line of the crash report.
     */
    class SQLSyntaxException(message: String) : RuntimeException(message, IllegalStateException("pool closed"))

    /** Returns what print wrote to its stream, with ANSI codes removed. */
    private fun render(ex: Throwable, fancy: Boolean): String {
        val err = ByteArrayOutputStream()
        /**
         * The width is fixed at 80 so the output does not depend on the terminal running the
         * tests.
         */
        val terminal = Terminal(ansiLevel = if (fancy) AnsiLevel.TRUECOLOR else AnsiLevel.NONE, width = 80)
        RenderableException(ex).print(terminal, PrintStream(err))
        /**
         * A plain terminal must emit no escape codes at all. Fancy output has its colour codes
         * stripped, so both can be checked against one expected string.
         */
        if (!fancy) assertFalse("\u001B[" in err.toString())
        return err.toString().replace(Regex("\u001B\\[[0-9;]*m"), "")
    }

    @Test
    fun userErrorShowsCausesThatDoNotRepeat() {
        // The outer RuntimeException repeats "Build failed" and the innermost IOException repeats
        // "disk full". Only one cause line, "IO: disk full", is expected to remain.
        val ex = UserError("Build failed", RuntimeException("Build failed", IOException("disk full", IOException("disk full"))))
        val expected = "Error: Build failed\n • IO: disk full\n"
        assertEquals(expected, render(ex, fancy = false))
        assertEquals(expected, RenderableException(ex).toString())
        assertEquals(expected, render(ex, fancy = true))
        // With a single cause, the cause line carries no bullet.
        assertEquals("Error: Oops\nIO: disk full\n", render(UserError("Oops", IOException("disk full")), false))
    }

    @Test
    fun missingFileListsNearestFolderAndSuggestsCloseName() {
        val dir = createTempDirectory()
        (dir / "report.txt").createFile()
        (dir / "notes.md").createFile()
        // "reprot.txt" is two edits from "report.txt", within the limit of 10 / 3 = 3, so
        // report.txt is suggested. "notes.md" is farther than that and is dropped.
        val missing = ExtendedNoSuchFileException(dir / "reprot.txt", "named on the command line")
        val expected = "Error: File not found: ${dir / "reprot.txt"} (named on the command line)\n\nContents of "
        assertContains(render(missing, true), expected)
        // The folder's entries follow its heading in sorted order, one per line.
        assertContains(RenderableException(missing).toString(), ":\nnotes.md\nreport.txt\n\nDid you mean **report.txt**?\n")

        // A relative name resolves against the working directory. No entry there is within 12 / 3
        // = 4 edits of "zzzzzzzz.bin", so no suggestion is made. The pom.xml check expects the
        // tests to run from a folder holding that file.
        val far = render(ExtendedNoSuchFileException(Path("zzzzzzzz.bin")), false)
        assertContains(far, "Contents of the current directory:\n")
        assertContains(far, "pom.xml")
        assertFalse("Did you mean" in far)
    }

    @Test
    fun fileAndIoErrorsTakeOneLine() {
        // Missing-file exceptions from java.io, java.nio and kotlin.io all read "File not found".
        // Other IOExceptions read "I/O Error".
        mapOf(
            FileNotFoundException("a.txt") to "File not found: a.txt",
            NoSuchFileException("b.txt") to "File not found: b.txt",
            kotlin.io.NoSuchFileException(File("c.txt")) to "File not found: c.txt",
            IOException("disk full") to "I/O Error: disk full",
        ).forEach { (ex, line) -> assertEquals("Error: $line\n", render(ex, true)) }
    }

    @Test
    fun anythingElseIsACrash() {
        val ex = SQLSyntaxException("bad query")
        val fancy = render(ex, true)
        // The fancy crash shows the kind split into words, then the cause line, then the crash
        // notice.
        assertContains(fancy, "Error: Internal error: SQL Syntax: bad query\nIllegal State: pool closed\n")
        assertContains(fancy, "The application has crashed.")
        val plain = render(ex, false)
        // The plain crash names the full class name instead of the split kind.
        assertContains(plain, "Internal error. Use --show-log for details.\n${SQLSyntaxException::class.java.name}: bad query\n")
        assertEquals(plain, RenderableException(ex).toString())
        // A class named just Exception, or an anonymous one, has no kind to show.
        assertContains(render(Exception("boom"), true), "Internal error: boom\n")
        assertContains(render(object : RuntimeException("boom") {}, true), "Internal error: boom\n")
    }
}
