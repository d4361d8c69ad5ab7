package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal

import java.io.PrintStream

interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)
}

/** True when the terminal shows ANSI styles. */
val Terminal.fancy: Boolean get() = info.ansiLevel != AnsiLevel.NONE
