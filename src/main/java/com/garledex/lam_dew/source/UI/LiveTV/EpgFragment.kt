/*
 * Shows a program guide alongside a video player. requestingProgramGuideFor parses channels and
 * their program JSON off the main thread and builds schedules from them; on the main thread it
 * replaces the channel list and schedule map, hands them to the base guide and starts the first
 * channel. Clicks, long clicks, menu and D-pad keys then move through the channels through
 * currentPositionChannel, an index into channels that every channel step reads and writes.
 * is247Global is set on each schedule selection and picks which of two view sets, plain or 247, is
 * filled and shown. Back and menu switch the player between fullscreen and minimized, and a
 * five-second timer hides the bottom info panel after key moves.
 */
package com.garledex.lam_dew.source.UI.LiveTV

import android.os.Handler
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.example.epg_lib.ProgramGuideFragment
import com.example.epg_lib.entity.ProgramGuideChannel
import com.example.epg_lib.entity.ProgramGuideSchedule
import com.garledex.lam_dew.R
import com.garledex.lam_dew.source.ExoPlayer.ExoFragment
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones
import com.garledex.lam_dew.source.Models.LiveTV.LiveTv_Epg
import com.garledex.lam_dew.source.Utils.Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Its overrides are hooks of ProgramGuideFragment. The remaining members keep the channel index,
 * the player and the two panel sets in step with one another.
 */
class EpgFragment : ProgramGuideFragment<EpgFragment.SimpleProgram>() {
    /**
     * Channels in load order; currentPositionChannel indexes into it. Lookups by schedule compare
     * the Long form of each channel's string id with the schedule's Long id.
     */
    val channels: MutableList<SimpleChannel> = mutableListOf()
    /**
     * Schedule lists keyed by channel id string. getInfoActualSchedule reads it with getValue, so
     * a current channel whose id is not a key throws NoSuchElementException.
     */
    private val channelMap: MutableMap<String, MutableList<ProgramGuideSchedule<SimpleProgram>>> = mutableMapOf()
    private val DISPLAY_CURRENT_TIME_INDICATOR = true
    private val DISPLAY_SHOW_PROGRESS = true
    /**
     * Formats times as a two-digit hour and minute, e.g. 21:05. This is used for the time range
     * each program carries as its metadata.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withLocale(DISPLAY_LOCALE)
    var exoplayer: ExoFragment? = null
    /**
     * Index of the playing channel in channels. It is nullable but is only ever set to Int values
     * here, so the !! reads hold; an index outside the list still makes channels[...] throw.
     */
    private var currentPositionChannel: Int? = 0
    /**
     * Becomes true once any channel has been started. onScheduleLongClicked uses it to decide
     * whether a long click must start playback.
     */
    private var isPlaying = false
    /**
     * Uses the looper of the thread that builds the fragment. The timer task posts through it, so
     * the panel is hidden on that thread and not on the Timer thread.
     */
    private val mHandler: Handler = Handler()
    private var isStartBottomInfoTimer = false
    /**
     * Whether the bottom info panel should be shown. showDetailsInfo flips it, so callers that
     * want the panel open set it to false first.
     */
    var showDetailsBottom = false
    /**
     * The kind of the most recently selected channel. It picks between the plain and the 247 views
     * in every detail, metadata, enable and disable branch.
     */
    var is247Global = false

    companion object {
        val TAG = EpgFragment::class.java.name
        /**
         * Kept in the companion, so every instance of this fragment shares it. Long clicks compare
         * against it to avoid restarting the same schedule.
         */
        var currentScheduleClicked: ProgramGuideSchedule<SimpleProgram>? = null
        /**
         * Reading it before any schedule has been selected throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentScheduleSelected: ProgramGuideSchedule<SimpleProgram>
    }

    override fun getDISPLAY_CURRENT_TIME_INDICATOR(): Boolean {
        return DISPLAY_CURRENT_TIME_INDICATOR
    }

    override fun getDISPLAY_SHOW_PROGRESS(): Boolean {
        return DISPLAY_SHOW_PROGRESS
    }

    /**
     * Plays the clicked channel only while the player is minimized; in fullscreen only the click
     * and the index are recorded. channels.first throws NoSuchElementException when no channel id
     * matches the schedule id.
     */
    override fun onScheduleClicked(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>) {
        if (!exoplayer!!.isFullscreen)
            playChannel(programGuideSchedule)
        currentScheduleClicked = programGuideSchedule
        //for change current index.
        val channel = channels.first { it.id.toLong() == programGuideSchedule.id }
        currentPositionChannel = channels.indexOf(channel)
    }

    /**
     * Set by each selection and cleared by the first back press after it. That press moves focus
     * to the time-of-day filter instead of leaving the screen.
     */
    private var activeFirstBackPressed = false
    /**
     * Null selections are ignored. Otherwise the selected channel's is247 decides which top set is
     * shown and filled. A channel missing from channels, or one with a null is247, makes !! throw
     * before is247Global is assigned; the catch logs it and leaves the flag and
     * currentScheduleSelected as they were.
     */
    override fun onScheduleSelected(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?) {
        if (programGuideSchedule != null) {
            try {
                activeFirstBackPressed = true
                val channel = channels.firstOrNull { it.id.toLong() == programGuideSchedule.id }
                is247Global = channel?.is247!!
                showComponentsTopDetail(is247Global)
                if (!is247Global)
                    setTopDetail(programGuideSchedule)
                else
                    setTopDetail247(programGuideSchedule)
                currentScheduleSelected = programGuideSchedule
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Shows one of the two top-detail sets and hides the other. The 247 views are changed inside
     * the apply on the plain image, so they change only when that plain image view exists. The 247
     * image stays hidden while the player is fullscreen.
     */
    private fun showComponentsTopDetail(is247: Boolean) {
        view?.findViewById<TextView>(R.id.programguide_detail_title)?.visibility = if (is247) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.programguide_detail_metadata)?.visibility = if (is247) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.programguide_detail_description)?.visibility = if (is247) View.GONE else View.VISIBLE
        view?.findViewById<ImageView>(R.id.programguide_detail_image)?.apply {
            visibility = if (is247) View.GONE else View.VISIBLE
            view?.findViewById<TextView>(R.id.programguide_detail_title_247)?.visibility = if (is247) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.programguide_detail_metadata_247)?.visibility = if (is247) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.programguide_detail_description_247)?.visibility = if (is247) View.VISIBLE else View.GONE
            view?.findViewById<ImageView>(R.id.programguide_detail_image_247)?.apply {
                visibility = if (is247) {
                    if (exoplayer!!.isFullscreen) View.GONE
                    else View.VISIBLE
                } else View.GONE
            }
        }
    }

    /**
     * Fills the plain top detail with a title, the metadata (the time range), the description and
     * the channel's icon loaded by Glide, with a placeholder on error. The title is the channel
     * name plus the schedule title, e.g. "News 24 - Evening News". A null schedule or an unknown
     * channel makes !! throw, and the catch only logs it, so fields filled before the throw keep
     * their new values.
     */
    private fun setTopDetail(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?) {
        try {
            val titleView = view?.findViewById<TextView>(R.id.programguide_detail_title)
            if (titleView != null) {
                val channel = channels.firstOrNull { it.id.toLong() == programGuideSchedule?.id }!!
                titleView.text = channel.name.toString() + " - " + programGuideSchedule?.displayTitle
            }
            view?.findViewById<TextView>(R.id.programguide_detail_metadata)?.text = programGuideSchedule?.program?.metadata
            view?.findViewById<TextView>(R.id.programguide_detail_description)?.text = programGuideSchedule?.program?.description
            view?.findViewById<ImageView>(R.id.programguide_detail_image)?.apply {
                val channel = channels.firstOrNull { it.id.toLong() == programGuideSchedule?.id }!!
                // DiskCacheStrategy.ALL caches both the source image and the transformed image on
                // disk, so selecting the same channel again is served from the cache.
                Glide.with(this).load(channel.imageUrl)
                        .centerCrop()
                        .error(R.drawable.programguide_icon_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * The 247 counterpart of setTopDetail, but it loads the channel's poster instead of its icon.
     * For a 247 channel the schedule title was set to the channel name at load time, so the title
     * reads e.g. "Movies - Movies".
     */
    private fun setTopDetail247(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?) {
        try {
            val titleView = view?.findViewById<TextView>(R.id.programguide_detail_title_247)
            if (titleView != null) {
                val channel = channels.firstOrNull { it.id.toLong() == programGuideSchedule?.id }!!
                titleView.text = channel.name.toString() + " - " + programGuideSchedule?.displayTitle
            }
            view?.findViewById<TextView>(R.id.programguide_detail_metadata_247)?.text = programGuideSchedule?.program?.metadata
            view?.findViewById<TextView>(R.id.programguide_detail_description_247)?.text = programGuideSchedule?.program?.description
            view?.findViewById<ImageView>(R.id.programguide_detail_image_247)?.apply {
                Glide.with(this).load(channels.firstOrNull { it.id.toLong() == programGuideSchedule?.id }!!.posterUrl)
                        .centerCrop()
                        .error(R.drawable.programguide_icon_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun isMobileVersion(): Boolean {
        // When this returns true, the menu key does nothing, both in fullscreen and out of it.
        return Configuraciones.getIsMobile(activity)
    }

    override fun isTopMenuVisible(): Boolean {
        return false
    }

    /**
     * Loads the guide for a category. It shows the loading state and places the player fragment
     * into R.id.player_epg, then builds the channels and schedules on an io thread. The result
     * reaches the main thread one second after it is built. A failed load only logs the error, and
     * no Content state is set.
     */
    override fun requestingProgramGuideFor(cveCategory: Long) {
        setState(State.Loading)

        if (null == exoplayer)
            // Created once and reused, so a later category load puts the same player instance back
            // into the container.
            exoplayer = ExoFragment(activity)

        requireFragmentManager().beginTransaction().
        replace(R.id.player_epg, exoplayer!!)
                .commit()

        Single.fromCallable {
            // The new channels and schedules are built in lists of their own; the callback on the
            // main thread puts them in place of the shown ones, which the keys and clicks read.
            val loaded: MutableList<SimpleChannel> = mutableListOf()
            val loadedMap: MutableMap<String, MutableList<ProgramGuideSchedule<SimpleProgram>>> = mutableMapOf()
            // Each field below is read with a get* call. A channel missing cve, nombre, icon,
            // poster, is247, channelEpg.program or url_video throws JSONException, and the whole
            // load goes to the error callback; a null array throws at the !!.
            val channelArray = LiveTv_Epg.getChannels(cveCategory, activity)
            for (i in 0 until channelArray!!.length()) {
                // Each element is parsed again from its string form into a new JSONObject.
                val channelJson = JSONObject(channelArray[i].toString())
                loaded.add(SimpleChannel(channelJson.getString("cve"), SpannedString(channelJson.getString("nombre")), channelJson.getString("icon"),
                        channelJson.getString("poster"), channelJson.getBoolean("is247"), channelJson.getJSONObject("channelEpg").getJSONArray("program"),
                        channelJson.getString("url_video")))
            }
            // Create ProgramGuideSchedule entries for every channel
            for (channel in loaded) {
                val schedules: MutableList<ProgramGuideSchedule<SimpleProgram>> = mutableListOf()
                for (i in 0 until channel.epg.length()) {
                    val jsonObject = channel.epg.getJSONObject(i)
                    val src = getSrc(jsonObject)
                    val startDate = timeFormatter.format(getLocalDateTime(jsonObject.getString("start")))
                    // A start of 20:00 and a stop of 21:30 give the metadata text "20:00 - 21:30".
                    val timeRange = timeFormatter.format(getLocalDateTime(jsonObject.getString("start"))) + " - " + timeFormatter.format(getLocalDateTime(jsonObject.getString("stop")))
                    // Every schedule of a 247 channel takes the channel name as its title instead
                    // of the program title. is247 comes from getBoolean, so the !! holds. The
                    // program carries the description, the time range as metadata, src as icon and
                    // the channel url.
                    schedules.add(createSchedule(channel.id.toLong() /* Channel ID */,
                            if (channel.is247!!) channel.name.toString() else jsonObject.getString("title") /* Schedule name */,
                            getZonedDateTime(getLocalDateTime(jsonObject.getString("start"))),
                            getZonedDateTime(getLocalDateTime(jsonObject.getString("stop"))),
                            SimpleProgram(jsonObject.getLong("id"),
                                    jsonObject.getString("description"), timeRange, src, channel.url)))
                }
                // A duplicate channel id overwrites the earlier channel's schedules, while both
                // channels stay in the list.
                loadedMap[channel.id] = schedules
            }
            Pair(loaded, loadedMap)
        }.delay(1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (loadedChannels, loadedSchedules) ->
                    // A guide left during the load shows and plays nothing.
                    if (view == null) return@subscribe
                    // The list is replaced, not added to. channelMap is not cleared; each entry is
                    // overwritten by channel id.
                    channels.clear()
                    channels.addAll(loadedChannels)
                    channelMap.putAll(loadedSchedules)
                    // Set the data
                    setData(loadedChannels, loadedSchedules, LocalDate.now())
                    setState(State.Content)
                    // Starts playback of the first channel of the list just loaded.
                    currentPositionChannel = 0
                    // The index was just set to 0, so this plays the first channel; with no
                    // channels it does nothing. The panel set it fills is chosen by is247Global as
                    // the previous selection left it, which is false on the first load.
                    setCurrentScheduleAndPlay()
                    onSchedulesUpdated()
                }, { e -> Log.e(TAG, "Unable to load example data!", e) })
    }

    /**
     * Returns an empty string when src is absent or JSON null. isNull is true in both cases, so
     * getString does not throw here.
     */
    private fun getSrc(json: JSONObject): String {
        var src = ""
        if (!json.isNull("src")) {
            src = json.getString("src")
        }
        return src
    }

    /**
     * Builds a schedule for the channel id, turning the zoned start and end into instants and
     * carrying the program as its payload.
     */
    private fun createSchedule(id: Long, scheduleName: String,
                               startTime: ZonedDateTime,
                               endTime: ZonedDateTime,
                               simpleProgram: SimpleProgram): ProgramGuideSchedule<SimpleProgram> {
        return ProgramGuideSchedule.createScheduleWithProgram(id, startTime.toInstant(), endTime.toInstant(), true,
                scheduleName, simpleProgram)
    }

    /**
     * Turns text made of a date, a space and a time such as 20:00:00 into ISO date-time text by
     * putting T in place of the space. Text of any other shape throws DateTimeParseException,
     * which fails the whole load.
     */
    private fun getLocalDateTime(dateTime: String): LocalDateTime {
        return LocalDateTime.parse(dateTime.replace(" ", "T"))
    }

    /**
     * Reads the wall-clock time as being in DISPLAY_TIMEZONE, so guide times are placed in that
     * zone whatever the device zone is.
     */
    private fun getZonedDateTime(localDateTime: LocalDateTime): ZonedDateTime {
        return localDateTime.atZone(DISPLAY_TIMEZONE)
    }

    /**
     * filter(...)[0] throws IndexOutOfBoundsException when no channel matches the schedule id.
     */
    private fun playChannel(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>) {
        val channel = channels.filter { it.id.toLong() == programGuideSchedule.id }[0]
        exoplayer?.setUrl(channel.url)
        isPlaying = true
        exoplayer?.initializePlayer()
    }

    /**
     * Releases the player whenever the fragment pauses. Playback starts again only through a later
     * play, replay or load call.
     */
    override fun onPause() {
        super.onPause()
        exoplayer?.releasePlayer()
    }

    // Simple class representing a channel
    data class SimpleChannel(override val id: String,
                             override val name: Spanned?,
                             override val imageUrl: String?,
                             override val posterUrl: String?,
                             override val is247: Boolean?,
                             override val epg: JSONArray,
                             val url: String /* TV Show URL */) : ProgramGuideChannel

    // Simple class representing a program
    data class SimpleProgram(val id: Long, val description: String, val metadata: String, val icon: String, val url: String)

    /**
     * Back works in three steps. In fullscreen it minimizes the player and restores the top detail
     * of the current kind, with the bottom panel hidden. After a selection, it moves focus to the
     * time-of-day filter once. Otherwise it removes the callback first, so the activity's
     * onBackPressed does not lead back into this method.
     */
    override fun onBackPressedFragment(callback: OnBackPressedCallback) {
        if (exoplayer!!.isFullscreen) {
            //disabled elements
            disabledElements(true)
            exoplayer?.minimize()
            showDetailsBottom = false
            if (!is247Global) {
                controlElementsMetadata(showDetailsBottom)
                enableTopDetail()
            } else {
                controlElementsMetadata247(showDetailsBottom)
                enableTopDetail247()
            }
        } else if (activeFirstBackPressed) {
            view?.findViewById<View>(R.id.programguide_time_of_day_filter)?.requestFocus()
            activeFirstBackPressed = false
        } else {
            callback.remove()
            activity?.onBackPressed()
        }
    }

    override fun loadCategories(typeContent: Long): JSONArray {
        return LiveTv_Epg.getCategories(typeContent, activity)
    }

    /**
     * Opens the long-clicked channel fullscreen. Playback restarts unless a channel is already
     * playing and the schedule equals currentScheduleClicked by equals. While playing with no
     * clicked schedule, nothing restarts either. It then updates the index and hides the top
     * detail of the current kind.
     */
    override fun onScheduleLongClicked(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>) {
        if (isPlaying) {
            if (null != currentScheduleClicked) {
                if (programGuideSchedule != currentScheduleClicked) {
                    playChannel(programGuideSchedule)
                }
            }
        } else {
            playChannel(programGuideSchedule)
        }
        exoplayer?.setFullScreen()
        val channel = channels.first { it.id.toLong() == programGuideSchedule.id }
        currentPositionChannel = channels.indexOf(channel)
        //disabled elements
        disabledElements(false)
        if (is247Global) {
            disableTopDetail247()
        } else {
            disableTopDetail()
        }
    }

    /**
     * Takes raw key codes. In fullscreen it first records the schedule airing now on the current
     * channel as clicked and refreshes the top detail. Then menu leaves fullscreen (not on
     * mobile). Up and down step to the previous or next channel with wraparound and show the
     * bottom panel for five seconds. Center replays the current channel and opens its panel. Right
     * adds the channel to favorites. Outside fullscreen only the menu key acts.
     */
    fun keyDownEvent(keyCode: Int) {
        if (exoplayer!!.isFullscreen) {
            setCurrentChannel(getInfoActualSchedule())
            if (!is247Global)
                setTopDetail(getInfoActualSchedule())
            else
                setTopDetail247(getInfoActualSchedule())
            when (keyCode) {
                KeyEvent.KEYCODE_MENU -> {
                    if (!isMobileVersion())
                        eventMenuButton()
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    previousChannel()
                    showMovedChannelPanel()
                    startBottomInfoTimer()
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    nextChannel()
                    showMovedChannelPanel()
                    startBottomInfoTimer()
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    showDetailsBottom = false
                    // Because showDetailsBottom is set to false before showDetailsInfo toggles it,
                    // the center key always opens the panel.
                    replayChannel(getActualChannel())
                    showDetailsInfo()
                    startBottomInfoTimer()
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Live TV: add the current channel to favorites
                    if (content.equals("LIVE_TV", ignoreCase = false)) {
                        val channel = channels[currentPositionChannel!!]
                        // toLong throws NumberFormatException when the channel id is not numeric.
                        Utils(activity).insertFav(channel.id.toLong(), "6", channel.name.toString())
                    }
                }
            }
        } else {
            when (keyCode) {
                KeyEvent.KEYCODE_MENU -> {
                    if (!isMobileVersion())
                        eventMenuButton()
                }
            }
        }
    }


    /**
     * Switches fullscreen on or off. It first resyncs the index through getActualChannel, which
     * also refreshes the bottom panel. Entering fullscreen hides the top detail of the current
     * kind; leaving it matches the fullscreen branch of onBackPressedFragment.
     */
    private fun eventMenuButton() {
        val actualChannel = getActualChannel()
        val channel = channels.first { it.id == actualChannel.id }
        currentPositionChannel = channels.indexOf(channel)
        if (!exoplayer!!.isFullscreen) {
            exoplayer?.setFullScreen()
            disabledElements(false)
            if (is247Global) {
                disableTopDetail247()
            } else {
                disableTopDetail()
            }
        } else {
            disabledElements(true)
            exoplayer?.minimize()
            showDetailsBottom = false
            if (!is247Global) {
                controlElementsMetadata(showDetailsBottom)
                enableTopDetail()
            } else {
                controlElementsMetadata247(showDetailsBottom)
                enableTopDetail247()
            }
        }
    }

    /**
     * Hides only the 247 set. enableTopDetail calls it before showing the plain set.
     */
    fun disableTopDetail247() {
        view?.findViewById<TextView>(R.id.programguide_detail_title_247)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.programguide_detail_metadata_247)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.programguide_detail_description_247)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.programguide_detail_image_247)?.visibility = View.GONE
    }

    fun disableTopDetail() {
        view?.findViewById<TextView>(R.id.programguide_detail_title)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.programguide_detail_metadata)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.programguide_detail_description)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.programguide_detail_image)?.visibility = View.GONE
    }

    /**
     * Hides the plain set first, so only one set ends up visible. Unlike showComponentsTopDetail,
     * it shows the 247 image without checking fullscreen; its callers here reach it only right
     * after minimizing.
     */
    fun enableTopDetail247() {
        disableTopDetail()
        view?.findViewById<TextView>(R.id.programguide_detail_title_247)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.programguide_detail_metadata_247)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.programguide_detail_description_247)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.programguide_detail_image_247)?.visibility = View.VISIBLE
    }

    fun enableTopDetail() {
        disableTopDetail247()
        view?.findViewById<TextView>(R.id.programguide_detail_title)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.programguide_detail_metadata)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.programguide_detail_description)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.programguide_detail_image)?.visibility = View.VISIBLE
    }

    /**
     * A null schedule, meaning nothing airs now, changes nothing. Otherwise it records the
     * schedule as clicked and moves the index to its channel, and it throws if no channel matches.
     */
    private fun setCurrentChannel(program: ProgramGuideSchedule<SimpleProgram>?) {
        if (null != program) {
            currentScheduleClicked = program
            val channel = channels.first { it.id.toLong() == program.id }
            currentPositionChannel = channels.indexOf(channel)
        }
    }

    //FUNCTIONS TO show info
    fun previousChannel(): Unit {
        // Steps the index back and wraps from 0 to the last channel: with 5 channels, index 0
        // becomes 4. The panel is refreshed before the replay. With no channels the index becomes
        // -1 and nothing plays.
        if (currentPositionChannel!! > 0) {
            currentPositionChannel = currentPositionChannel!! - 1
            if (channels.getOrNull(currentPositionChannel!!) != null) {
                setCurrentSchedule()
                replayChannel(channels.getOrNull(currentPositionChannel!!)!!)
            }
        } else {
            currentPositionChannel = channels.size - 1
            if (channels.getOrNull(currentPositionChannel!!) != null) {
                setCurrentSchedule()
                replayChannel(channels.getOrNull(currentPositionChannel!!)!!)
            }
        }
    }

    /**
     * Mirror of previousChannel, wrapping from the last index to 0: with 5 channels, index 4
     * becomes 0.
     */
    fun nextChannel(): Unit {
        if (currentPositionChannel!! < (channels.size - 1)) {
            currentPositionChannel = currentPositionChannel!! + 1
            if (channels.getOrNull(currentPositionChannel!!) != null) {
                setCurrentSchedule()
                replayChannel(channels.getOrNull(currentPositionChannel!!)!!)
            }
        } else {
            currentPositionChannel = 0
            if (channels.getOrNull(currentPositionChannel!!) != null) {
                setCurrentSchedule()
                replayChannel(channels.getOrNull(currentPositionChannel!!)!!)
            }
        }
    }

    /**
     * Returns the channel at the index and refreshes the bottom panel along the way. An index
     * outside the list throws at the final !!.
     */
    private fun getActualChannel(): SimpleChannel {
        var actualChannel: SimpleChannel? = null
        if (channels.getOrNull(currentPositionChannel!!) != null) {
            actualChannel = channels.getOrNull(currentPositionChannel!!)!!
            setCurrentSchedule()
        }
        return actualChannel!!
    }

    /**
     * Flips showDetailsBottom and passes the new value to the panel of the current kind. Two calls
     * in a row bring the panel back to its earlier state.
     */
    internal fun showDetailsInfo() {
        if (!showDetailsBottom) {
            showDetailsBottom = true
        } else {
            showDetailsBottom = false
        }

        if (!is247Global)
            controlElementsMetadata(showDetailsBottom)
        else
            controlElementsMetadata247(showDetailsBottom)
    }

    /**
     * After a channel move (TV keys or phone buttons), fills and shows the panel of the channel now
     * playing: the move's schedule selection has set is247Global to its kind. showDetailsInfo
     * toggles showDetailsBottom, so it is set false first and the panel is always shown.
     */
    fun showMovedChannelPanel() {
        setCurrentSchedule()
        showDetailsBottom = false
        showDetailsInfo()
    }

    /**
     * Fills the bottom panel named by is247Global with the schedule airing now on the current
     * channel, or with null when none airs.
     */
    fun setCurrentSchedule(): Unit {
        if (!is247Global)
            setDataActualSchedule(getInfoActualSchedule())
        else
            setDataActualSchedule247(getInfoActualSchedule())
    }

    /**
     * Guards only against an empty list; the index itself must be within range.
     */
    private fun setCurrentScheduleAndPlay(): Unit {
        if (!channels.isEmpty()) {
            if (!is247Global)
                setDataActualSchedule(getInfoActualSchedule())
            else
                setDataActualSchedule247(getInfoActualSchedule())
            val channel = channels[currentPositionChannel!!]
            exoplayer?.setUrl(channel.url)
            isPlaying = true
            exoplayer?.initializePlayer()
        }
    }

    //METHODS METADATA
    private fun getInfoActualSchedule(): ProgramGuideSchedule<SimpleProgram>? {
        // getValue throws when the current channel id has no schedule list.
        val schedules = channelMap.getValue(channels[currentPositionChannel!!].id)
        // Program times were read as wall time in DISPLAY_TIMEZONE. The device's current wall time
        // is read the same way, so both sides compare as wall-clock values in that zone.
        val now = getZonedDateTime(LocalDateTime.now()).toInstant()
        // Both bounds are inclusive. At 21:00, with programs 20:00-21:00 and 21:00-22:00 listed in
        // that order, the first one is returned. Returns null in a gap or when the list is empty.
        return schedules.firstOrNull { it.startsAtMillis <= now.toEpochMilli() && it.endsAtMillis >= now.toEpochMilli() }
    }

    /**
     * Fills the plain bottom panel. The title is the channel name plus the schedule title, or the
     * channel name alone when no schedule airs; the metadata, description and channel icon follow.
     * When a schedule exists and the icon view is present, it also records the schedule as
     * selected and calls onScheduleSelected, which updates is247Global and the top detail.
     */
    private fun setDataActualSchedule(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?): Unit {
        val channel = channels[currentPositionChannel!!]
        val tvTitle = view?.findViewById<TextView>(R.id.programguide_detail_metadata_title)
        if (programGuideSchedule?.displayTitle != null) {
            if (tvTitle != null) {
                val channel = channels.firstOrNull { it.id.toLong() == programGuideSchedule?.id }!!
                tvTitle.text = channel.name.toString() + " - " + programGuideSchedule?.displayTitle
            }
        } else {
            tvTitle?.text = channel.name
        }
        view?.findViewById<TextView>(R.id.programguide_detail_metadata_data)?.text = programGuideSchedule?.program?.metadata
        view?.findViewById<TextView>(R.id.programguide_detail_metadata_description)?.text = programGuideSchedule?.program?.description
        view?.findViewById<ImageView>(R.id.programguide_detail_metadata_image_channel)?.let {
            Glide.with(it).load(channel.imageUrl)
                    .centerCrop()
                    .error(R.drawable.programguide_icon_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
            if (programGuideSchedule != null) {
                currentScheduleSelected = programGuideSchedule
                onScheduleSelected(programGuideSchedule)
            }
        }
    }

    /**
     * The 247 counterpart of setDataActualSchedule. It shows the channel poster, or clears the
     * image when nothing airs now. onScheduleSelected is called even with null, and in that case
     * it does nothing.
     */
    private fun setDataActualSchedule247(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?): Unit {
        val tvTitle = view?.findViewById<TextView>(R.id.programguide_detail_metadata_title_247)
        if (tvTitle != null) {
            // Without a current schedule, the title is just the name of the current channel.
            val channel = channels.firstOrNull { it.id.toLong() == programGuideSchedule?.id } ?: channels[currentPositionChannel!!]
            tvTitle.text = if (programGuideSchedule == null) channel.name else channel.name.toString() + " - " + programGuideSchedule.displayTitle
        }
        view?.findViewById<TextView>(R.id.programguide_detail_metadata_data_247)?.text = programGuideSchedule?.program?.metadata
        view?.findViewById<TextView>(R.id.programguide_detail_metadata_description_247)?.text = programGuideSchedule?.program?.description
        view?.findViewById<ImageView>(R.id.programguide_detail_metadata_image_channel_247)?.let {
            if (programGuideSchedule != null) {
                Glide.with(it).load(channels.first { it.id.toLong() == programGuideSchedule.id }.posterUrl)
                        .centerCrop()
                        .error(R.drawable.programguide_icon_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(it)
                currentScheduleSelected = programGuideSchedule
            } else {
                // Clearing cancels any pending load into this view, so an earlier channel's poster
                // neither stays nor shows up later.
                Glide.with(it).clear(it)
            }
            onScheduleSelected(programGuideSchedule)
        }
    }

    /**
     * Restarts playback from the channel url, even when that channel is already playing.
     */
    private fun replayChannel(channel: EpgFragment.SimpleChannel) {
        exoplayer?.setUrl(channel.url)
        isPlaying = true
        exoplayer?.initializePlayer()
    }

    /**
     * Only one Timer is active at a time. Each start cancels the previous one, so only the
     * countdown from the last key press hides the panel.
     */
    private var mHideBottomInfo: Timer? = null
    private fun startBottomInfoTimer() {
        if (mHideBottomInfo != null) {
            mHideBottomInfo!!.purge()
            mHideBottomInfo!!.cancel()
        }
        mHideBottomInfo = Timer()
        // The TimerTask runs on the Timer's own thread after 5000 ms.
        mHideBottomInfo!!.schedule(object : TimerTask() {
            override fun run() {
                // Posting through mHandler moves the view changes onto the handler's thread.
                mHandler.post {
                    isStartBottomInfoTimer = false
                    if (!is247Global)
                        controlElementsMetadata(false)
                    else
                        controlElementsMetadata247(false)
                }
            }
        }, 5000)
    }
}
