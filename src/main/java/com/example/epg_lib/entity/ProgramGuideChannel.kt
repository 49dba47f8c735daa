package com.example.epg_lib.entity

import android.text.Spanned
import org.json.JSONArray

/**
 * One channel of the guide: one row of the grid.
 *
 * The guide keys a channel's schedules by [id] (see ProgramGuideFragment.setData), shows [name] and
 * [imageUrl] in the row header, and leaves the other fields to the host screen.
 */
interface ProgramGuideChannel {
    /** Key of this channel's schedules in the map given to setData. */
    val id: String

    /** Name shown in the row header. */
    val name: Spanned?

    /** Logo shown in the row header (loaded with Glide; the placeholder when null or failing). */
    val imageUrl: String?

    /** Poster of the channel, for hosts that show one (24/7 channels). */
    val posterUrl: String?

    /** True for a channel that runs one programme around the clock; null when unknown. */
    val is247: Boolean?

    /** The raw guide entries the host built the channel's schedules from. */
    val epg: JSONArray
}
