/*
 * Splits text into pages measured in UTF-16 chars without splitting surrogate pairs. Callers pass
 * each Page.nextOffset back as the next offset until it is null; checkedOffset narrows a Long
 * offset to Int first.
 */
package pl.belvivel.ownproxy

object SnapshotText {
    data class Page(
        val text: String,
        val offset: Int,
        val nextOffset: Int?,
        val totalLength: Int,
    )

    fun providerLimitSuspected(value: String) =
        value.toByteArray().size in 9_997..10_000

    fun prefix(value: String, limit: Int): String {
        var end = minOf(value.length, limit)
        // Do not cut a surrogate pair in half
        if (end in 1 until value.length &&
            Character.isHighSurrogate(value[end - 1]) &&
            Character.isLowSurrogate(value[end]))
            // For example, "ab" followed by an emoji pair has length 4; with limit 3, end falls
            // inside the pair, so it drops to 2 and returns "ab".
            end--
        return value.substring(0, end)
    }

    @Throws(DeviceFault::class)
    fun checkedOffset(value: Long): Int {
        if (value !in 0L..Int.MAX_VALUE.toLong())
            throw DeviceFault("invalid_text_offset")
        return value.toInt()
    }

    @Throws(DeviceFault::class)
    fun page(value: String, offset: Int, limit: Int): Page {
        if (limit !in 2..16_000) throw DeviceFault("invalid_text_limit")
        // The offset must not point into the middle of a surrogate pair
        if (offset !in 0..value.length ||
            offset in 1 until value.length &&
            Character.isHighSurrogate(value[offset - 1]) &&
            Character.isLowSurrogate(value[offset]))
            throw DeviceFault("invalid_text_offset")
        var end = (offset + minOf(value.length - offset, limit))
        if (end > offset && end < value.length &&
            Character.isHighSurrogate(value[end - 1]) &&
            Character.isLowSurrogate(value[end]))
            // Because the limit is at least 2, backing off one char still leaves a non-empty page,
            // so nextOffset always advances.
            end--
        val slice = value.substring(offset, end)
        return Page(slice, offset, if (end < value.length) end else null, value.length)
    }
}
