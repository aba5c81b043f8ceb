/*
 * Whitespace helpers that treat the no-break spaces U+00A0, U+2007 and U+202F as non-blank. Also a
 * regex split that drops trailing empty parts and the leading empty part from a zero-width match
 * at the start.
 */
package net.renvezo.homepodbridge

internal object TextCompatibility {
    private fun isWhitespace(character: Char): Boolean =
        character.isWhitespace() && character != '\u00A0' && character != '\u2007' &&
            character != '\u202F'

    fun isBlank(value: CharSequence): Boolean =
        value.all { isWhitespace(it) }

    fun strip(value: String): String {
        var start = 0
        var end = value.length
        while (start < end && isWhitespace(value[start])) start++
        while (end > start && isWhitespace(value[end - 1])) end--
        return value.substring(start, end)
    }

    fun split(value: String, regex: String): Array<String> {
        val pattern = Regex(regex)
        // Empty input gives one empty string; otherwise splitting "a,b,," on "," gives only a and
        // b.
        if (value.isEmpty()) return arrayOf("")
        val parts = pattern.split(value)
        // A zero-width match at the start yields no leading empty part, and trailing empty parts are dropped.
        val first = pattern.find(value)
        val start = if (first != null && first.range.first == 0 && first.value.isEmpty()) 1 else 0
        var end = parts.size
        while (end > start && parts[end - 1].isEmpty()) end--
        return parts.subList(start, end).toTypedArray()
    }
}
