/*
 * Sorts movies by community rating from highest to lowest, counting a missing rating as zero.
 */
package me.welnebex.fanflix.tv2

private class CommunityRatingDescending : Comparator<MovieItem> {
    override fun compare(left: MovieItem, right: MovieItem): Int {
        val leftValue = left.communityRating ?: 0f
        val rightValue = right.communityRating ?: 0f
        return compareValues(rightValue, leftValue)
    }
}
