package hydraulic.utils.error

import org.apache.commons.text.similarity.LevenshteinDistance

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** A missing file, with why it was wanted and what stands in the nearest existing folder. */
class ExtendedNoSuchFileException(val path: Path, val justification: String? = null) : NoSuchFileException(path.toString()) {

    val messagePlusJustification: String
        get() = if (justification == null) "$path" else "$path ($justification)"

    private val absolutePath: Path get() = path.toAbsolutePath().normalize()

    private val nearestParent: Path by lazy { generateSequence(absolutePath.parent) { it.parent }.first { it.isDirectory() } }

    val descriptionOfRelativePath: String
        get() = Path("").toAbsolutePath().relativize(nearestParent).toString().ifEmpty { "the current directory" }

    private val entryNames: List<String> by lazy { nearestParent.listDirectoryEntries().map { it.name }.sorted() }

    val contentsOfNearestParent: String get() = entryNames.joinToString("\n")

    /** The entry nearest to the missing name at the nearest parent's level, if any is within a third of its length. */
    val mostSimilarFileName: String?
        get() {
            val wanted = absolutePath.getName(nearestParent.nameCount).toString()
            val distance = LevenshteinDistance(wanted.length / 3)
            return entryNames.map { it to distance.apply(wanted, it) }.filter { it.second >= 0 }.minByOrNull { it.second }?.first
        }
}
