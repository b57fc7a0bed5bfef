/*
 * Binds one cast member to the actor-click callback, giving a no-argument click handler.
 */
package me.welnebex.fanflix.tv2

internal class ActorClickAction(
    private val onActorClick: (CastMember) -> Unit,
    private val member: CastMember
) : () -> Unit {
    override fun invoke() = onClick()

    fun onClick() {
        onActorClick(member)
    }
}
