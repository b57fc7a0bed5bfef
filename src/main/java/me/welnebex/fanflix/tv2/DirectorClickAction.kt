/*
 * Binds one cast member to the director-click callback; invoking it or calling onClick passes that
 * member along.
 */
package me.welnebex.fanflix.tv2

internal class DirectorClickAction(
    private val onDirectorClick: (CastMember) -> Unit,
    private val director: CastMember
) : () -> Unit {
    override fun invoke() = onClick()

    fun onClick() {
        onDirectorClick(director)
    }
}
