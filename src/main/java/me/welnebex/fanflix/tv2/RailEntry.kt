/*
 * One rail item: an optional icon, a label and its tool.
 */
package me.welnebex.fanflix.tv2

import androidx.compose.ui.graphics.vector.ImageVector

internal data class RailEntry(
    val icon: ImageVector?,
    val label: String,
    val tool: RailTool,
)
