package hydraulic.kotlin.utils.text

import org.apache.commons.lang3.StringUtils

enum class CasingStyle { NATURAL_TITLE_CASE }

/** Splits an identifier into words; a run of capitals stays one word (SQLSyntax becomes SQL Syntax). */
fun String.toCasingStyle(style: CasingStyle): String {
    require(isNotBlank()) { "Nothing to case" }
    val words = StringUtils.splitByCharacterTypeCamelCase(this)
    return when (style) {
        CasingStyle.NATURAL_TITLE_CASE -> words.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    }
}
