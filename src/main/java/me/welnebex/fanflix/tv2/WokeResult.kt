package me.welnebex.fanflix.tv2

/**
 * One Woke-O-Matic answer, as parseWokeResult reads it: scores run 0 to 10, and analyzed is false
 * until a scan has run for the title.
 */
data class WokeResult(
    val found: Boolean,
    val analyzed: Boolean,
    val overall: Double,
    val label: String,
    val political: Double,
    val race: Double,
    val lgbt: Double,
    val feminist: Double,
    val dei: Double,
    val generational: Double,
    val reason: String,
    val confidence: String,
    val updated: String,
)
