package com.example.epg_lib.entity

import org.threeten.bp.Instant

/**
 * One programme in a channel row: a time span, its title and the host's own [program] object.
 *
 * Two schedules are equal when all their fields are equal, so a schedule rebuilt from the same
 * feed entry equals the old one.
 */
data class ProgramGuideSchedule<T>(
    /** The id given by the host (the screen of this app passes the channel's id). */
    val id: Long,
    /** Start, epoch milliseconds. */
    val startsAtMillis: Long,
    /** End, epoch milliseconds; never before [startsAtMillis]. */
    val endsAtMillis: Long,
    /** Whether a click or long click on the schedule is passed on to the host. */
    val isClickable: Boolean,
    /** Title drawn in the grid. */
    val displayTitle: String?,
    /** The host's data for this programme. */
    val program: T?
) {
    /** True when [nowMillis] falls within [startsAtMillis, endsAtMillis). */
    fun isOnAir(nowMillis: Long): Boolean = nowMillis in startsAtMillis until endsAtMillis

    companion object {
        /**
         * A schedule for [program] from [startsAt] to [endsAt]. An end before the start is taken
         * as the start (a schedule of no length).
         */
        @JvmStatic
        fun <T> createScheduleWithProgram(
            id: Long,
            startsAt: Instant,
            endsAt: Instant,
            clickable: Boolean,
            displayTitle: String?,
            program: T
        ): ProgramGuideSchedule<T> {
            val start = startsAt.toEpochMilli()
            val end = maxOf(start, endsAt.toEpochMilli())
            return ProgramGuideSchedule(id, start, end, clickable, displayTitle, program)
        }
    }
}
