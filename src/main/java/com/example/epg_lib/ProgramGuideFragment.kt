package com.example.epg_lib

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.epg_lib.entity.ProgramGuideChannel
import com.example.epg_lib.entity.ProgramGuideSchedule
import com.example.epg_lib.util.WeakHandler
import com.example.epg_lib.util.requireChild
import com.example.epg_lib.widget.CategoryFilterView
import com.example.epg_lib.widget.TimelineScrollView
import com.garledex.lam_dew.R
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * A program guide screen: a strip of categories, a detail area at the top (filled by the host),
 * and a grid with one row per channel whose programmes sit on a shared time line, each as wide as
 * it is long.
 *
 * Flow: when its view is created the guide loads the categories of [content] with
 * [loadCategories] (off the main thread), shows them, and asks the host for the first one with
 * [requestingProgramGuideFor]. The host loads the channels, hands them over with [setData],
 * switches [setState] to [State.Content] and calls [onSchedulesUpdated]. Choosing another category
 * asks the host again.
 *
 * Programmes report focus as [onScheduleSelected] (a tap selects too), clicks as
 * [onScheduleClicked] and long clicks as [onScheduleLongClicked]; back presses go to
 * [onBackPressedFragment]. The host can hide the guide around a full screen player with
 * [disabledElements] and show the bottom metadata panels with [controlElementsMetadata] and
 * [controlElementsMetadata247].
 *
 * The layout is R.layout.programguide_fragment; the host reads and fills its programguide_detail_*
 * views.
 */
abstract class ProgramGuideFragment<T> : Fragment() {

    /** What the grid area shows. */
    sealed class State {
        /** A progress indicator instead of the grid. */
        object Loading : State()

        /** The grid (or a notice when there are no channels). */
        object Content : State()

        /** A message instead of the grid; a general one when [errorMessage] is null. */
        class Error(val errorMessage: String? = null) : State()
    }

    /** Locale for the times and dates the guide shows. */
    val DISPLAY_LOCALE: Locale = Locale.getDefault()

    /** Zone the guide's days and times are shown in: the device's zone. */
    val DISPLAY_TIMEZONE: ZoneId
        get() = ZoneId.systemDefault()

    // ------------------------------------------------------------------------------------------
    // Members the host implements or may override

    /** Load the channels of category [cveCategory] and hand them over with [setData]. */
    abstract fun requestingProgramGuideFor(cveCategory: Long)

    /**
     * The categories for the content type [typeContent], as rows with "cve" (number) and
     * "categoria" (name). Called off the main thread.
     */
    abstract fun loadCategories(typeContent: Long): JSONArray

    /** A programme got the selection (focus, or a tap); null when the selection was cleared. */
    abstract fun onScheduleSelected(programGuideSchedule: ProgramGuideSchedule<T>?)

    /** A clickable programme was clicked. */
    abstract fun onScheduleClicked(programGuideSchedule: ProgramGuideSchedule<T>)

    /** A clickable programme was long clicked; by default the same as a click. */
    open fun onScheduleLongClicked(programGuideSchedule: ProgramGuideSchedule<T>) {
        onScheduleClicked(programGuideSchedule)
    }

    /**
     * Back was pressed while the guide is shown. By default the guide stops handling back and
     * passes this press on to the activity.
     */
    open fun onBackPressedFragment(callback: OnBackPressedCallback) {
        callback.remove()
        activity?.onBackPressed()
    }

    /** Whether the top menu line (category, date and clock) is shown above the top detail. */
    open fun isTopMenuVisible(): Boolean = true

    /** Phone mode: the phone buttons are shown while the guide is hidden around the player. */
    open fun isMobileVersion(): Boolean = false

    /** Whether a line marks the current time across the grid. */
    open fun getDISPLAY_CURRENT_TIME_INDICATOR(): Boolean = true

    /** Whether the programme on air shows how much of it has run. */
    open fun getDISPLAY_SHOW_PROGRESS(): Boolean = true

    // ------------------------------------------------------------------------------------------
    // State of the guide

    private var contentValue: String? = null

    /** The content type name or number the guide was opened for (see [setContent]). */
    val content: String?
        get() = contentValue

    private var currentState: State = State.Loading

    private class GuideCategory(val cve: Long, val name: String)

    private class CategoriesResult(val generation: Int, val categories: List<GuideCategory>?)

    private var categories: List<GuideCategory>? = null
    private var selectedCategoryIndex = -1
    private var categoryGeneration = 0
    private var pendingCategories: CategoriesResult? = null

    private inner class ChannelRow(val channel: ProgramGuideChannel, val schedules: List<ProgramGuideSchedule<T>>)

    private var rows: List<ChannelRow> = emptyList()
    private var hasData = false
    private var guideDate: LocalDate? = null
    private var dayStartMillis = 0L
    private var dayEndMillis = 0L
    private var selectedSchedule: ProgramGuideSchedule<T>? = null

    /** Offset of the time line shared by the ruler and every row, in pixels. */
    private var timelineScrollX = 0
    private var scrollToNowPending = false
    private var focusGridOnUpdate = false
    private var elementsEnabled = true

    private val uiHandler = UiHandler(this)

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            onBackPressedFragment(this)
        }
    }

    // Views, present between onViewCreated and onDestroyView
    private var filterScroll: HorizontalScrollView? = null
    private var filterView: CategoryFilterView? = null
    private var topMenu: View? = null
    private var topMenuDate: TextView? = null
    private var topMenuClock: TextView? = null
    private var gridArea: View? = null
    private var gridContent: View? = null
    private var grid: RecyclerView? = null
    private var timelineScroll: TimelineScrollView? = null
    private var timelineView: LinearLayout? = null
    private var timeIndicator: View? = null
    private var loadingView: View? = null
    private var messageView: TextView? = null
    private var metadataPanel: View? = null
    private var metadataPanel247: View? = null
    private var adapter: ChannelRowAdapter? = null

    // Sizes and colours, read when the view is created
    private var minuteWidthPx = 0f
    private var gapPx = 0
    private var indicatorWidthPx = 0
    private var colorSchedule = 0
    private var colorOnAir = 0
    private var colorSelected = 0
    private var colorFocused = 0
    private var colorCategory = 0
    private var colorCategorySelected = 0
    private var colorCategoryFocused = 0
    private var colorTextSecondary = 0

    private val timeFormat: DateTimeFormatter by lazy { DateTimeFormatter.ofPattern("HH:mm", DISPLAY_LOCALE) }
    private val dateFormat: DateTimeFormatter by lazy { DateTimeFormatter.ofPattern("EEEE d MMMM", DISPLAY_LOCALE) }

    // ------------------------------------------------------------------------------------------
    // Public calls

    /**
     * The content type the guide is for: "LIVE_TV" (content type 6) or a content type number.
     * Loads that content's categories again when the view is already shown.
     */
    fun setContent(content: String?) {
        if (content == contentValue && categories != null) return
        contentValue = content
        categories = null
        selectedCategoryIndex = -1
        if (view != null) loadCategoriesAsync()
    }

    /** Shows [state] in the grid area. */
    fun setState(state: State) {
        currentState = state
        applyState()
    }

    /**
     * Replaces the grid: one row per channel of [newChannels], in that order, holding the
     * schedules of [newChannelEntries] under the channel's id that fall on [selectedDate] (in
     * [DISPLAY_TIMEZONE]), in time order. The lists are copied. The selection is cleared.
     */
    fun setData(
        newChannels: List<ProgramGuideChannel>,
        newChannelEntries: Map<String, List<ProgramGuideSchedule<T>>>,
        selectedDate: LocalDate
    ) {
        val zone = DISPLAY_TIMEZONE
        val start = selectedDate.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = selectedDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        guideDate = selectedDate
        dayStartMillis = start
        dayEndMillis = end
        rows = newChannels.map { channel ->
            val onDate = newChannelEntries[channel.id].orEmpty()
                .filter { it.startsAtMillis < end && (it.endsAtMillis > start || it.startsAtMillis >= start) }
                .sortedWith(compareBy<ProgramGuideSchedule<T>>({ it.startsAtMillis }, { it.endsAtMillis }))
            ChannelRow(channel, onDate)
        }
        hasData = true
        selectedSchedule = null
        scrollToNowPending = true
        if (view != null) applyData()
        onScheduleSelected(null)
    }

    /**
     * Call after the schedules were (re)loaded: the rows are redrawn with the current time, the
     * time line moves to the current time and, unless the user is choosing a category, the
     * programme on air in the first channel gets the focus.
     */
    fun onSchedulesUpdated() {
        if (view == null) return
        adapter?.notifyDataSetChanged()
        timelineScrollX = initialScrollX()
        scrollToNowPending = false
        syncStrips(null)
        refreshTopMenu()
        updateTimeIndicator()
        val keepFocusOnCategories = !focusGridOnUpdate && filterView?.hasFocus() == true
        focusGridOnUpdate = false
        if (elementsEnabled && !keepFocusOnCategories) focusCurrentSchedule(0)
    }

    /**
     * [enabled] false hides the guide (categories, top menu and grid) so a full screen player
     * shows and receives the keys; in phone mode the phone buttons show instead. True brings the
     * guide back and gives the focus back to the selected programme.
     */
    fun disabledElements(enabled: Boolean) {
        elementsEnabled = enabled
        applyElementsVisibility()
        if (enabled && view != null) {
            val target = selectedSchedule
            val rowIndex = if (target == null) -1 else rows.indexOfFirst { row -> row.schedules.any { it === target } }
            if (target != null && rowIndex >= 0) focusScheduleWhenLaidOut(rowIndex, target) else focusCurrentSchedule(0)
        }
    }

    /** Shows or hides the bottom metadata panel; hiding hides the 24/7 panel as well. */
    fun controlElementsMetadata(show: Boolean) {
        showMetadataPanels(show, false)
    }

    /** Shows or hides the bottom metadata panel of 24/7 channels; hiding hides the other as well. */
    fun controlElementsMetadata247(show: Boolean) {
        showMetadataPanels(false, show)
    }

    // ------------------------------------------------------------------------------------------
    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.programguide_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val res = resources
        val ctx = requireContext()
        minuteWidthPx = res.getDimension(R.dimen.epg_lib_minute_width)
        gapPx = res.getDimensionPixelSize(R.dimen.epg_lib_schedule_gap)
        indicatorWidthPx = res.getDimensionPixelSize(R.dimen.epg_lib_time_indicator_width)
        colorSchedule = ContextCompat.getColor(ctx, R.color.epg_lib_schedule)
        colorOnAir = ContextCompat.getColor(ctx, R.color.epg_lib_schedule_on_air)
        colorSelected = ContextCompat.getColor(ctx, R.color.epg_lib_schedule_selected)
        colorFocused = ContextCompat.getColor(ctx, R.color.epg_lib_schedule_focused)
        colorCategory = ContextCompat.getColor(ctx, R.color.epg_lib_category)
        colorCategorySelected = ContextCompat.getColor(ctx, R.color.epg_lib_category_selected)
        colorCategoryFocused = ContextCompat.getColor(ctx, R.color.epg_lib_category_focused)
        colorTextSecondary = ContextCompat.getColor(ctx, R.color.epg_lib_text_secondary)

        filterScroll = view.requireChild<HorizontalScrollView>(R.id.programguide_filter_scroll).apply {
            // A scroll view makes itself focusable; only the buttons inside should be.
            isFocusable = false
        }
        filterView = view.findViewById(R.id.programguide_time_of_day_filter)
        topMenu = view.findViewById(R.id.programguide_top_menu)
        topMenuDate = view.findViewById(R.id.programguide_top_menu_date)
        topMenuClock = view.findViewById(R.id.programguide_top_menu_clock)
        gridArea = view.findViewById(R.id.programguide_grid_area)
        gridContent = view.findViewById(R.id.programguide_grid_content)
        timelineScroll = view.requireChild<TimelineScrollView>(R.id.programguide_timeline_scroll).apply {
            onTimelineScrolled = stripScrolled
        }
        timelineView = view.findViewById(R.id.programguide_timeline)
        timeIndicator = view.findViewById(R.id.programguide_current_time_indicator)
        loadingView = view.findViewById(R.id.programguide_loading)
        messageView = view.findViewById(R.id.programguide_message)
        metadataPanel = view.findViewById(R.id.programguide_detail_metadata_container)
        metadataPanel247 = view.findViewById(R.id.programguide_detail_metadata_container_247)

        val rowAdapter = ChannelRowAdapter()
        adapter = rowAdapter
        grid = view.requireChild<RecyclerView>(R.id.programguide_grid).apply {
            layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
            itemAnimator = null
            setHasFixedSize(true)
            adapter = rowAdapter
        }

        applyState()
        applyElementsVisibility()
        refreshTopMenu()

        val known = categories
        if (known == null) {
            loadCategoriesAsync()
        } else {
            buildCategoryStrip(known)
            if (hasData) applyData()
        }
    }

    override fun onResume() {
        super.onResume()
        uiHandler.removeMessages(MSG_TICK)
        uiHandler.sendEmptyMessage(MSG_TICK)
        pendingCategories?.let { onCategoriesLoaded(it) }
    }

    override fun onPause() {
        super.onPause()
        uiHandler.removeMessages(MSG_TICK)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        uiHandler.removeMessages(MSG_TICK)
        grid?.adapter = null
        adapter = null
        filterScroll = null
        filterView = null
        topMenu = null
        topMenuDate = null
        topMenuClock = null
        gridArea = null
        gridContent = null
        grid = null
        timelineScroll = null
        timelineView = null
        timeIndicator = null
        loadingView = null
        messageView = null
        metadataPanel = null
        metadataPanel247 = null
    }

    // ------------------------------------------------------------------------------------------
    // Categories

    private fun contentTypeOf(content: String?): Long? {
        val value = content?.trim() ?: return null
        if (value.equals(CONTENT_LIVE_TV, ignoreCase = true)) return CONTENT_TYPE_LIVE_TV
        return value.toLongOrNull()
    }

    private fun loadCategoriesAsync() {
        val generation = ++categoryGeneration
        val typeContent = contentTypeOf(contentValue)
        if (typeContent == null) {
            categories = emptyList()
            buildCategoryStrip(emptyList())
            setState(State.Error(getString(R.string.epg_lib_unknown_content)))
            return
        }
        setState(State.Loading)
        Thread({
            val result = try {
                val array: JSONArray? = loadCategories(typeContent)
                parseCategories(array)
            } catch (e: Exception) {
                Log.e(TAG, "Categories of content type $typeContent could not be loaded", e)
                null
            }
            uiHandler.obtainMessage(MSG_CATEGORIES, CategoriesResult(generation, result)).sendToTarget()
        }, "program-guide-categories").start()
    }

    private fun parseCategories(array: JSONArray?): List<GuideCategory>? {
        if (array == null) return null
        val list = ArrayList<GuideCategory>()
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            if (row.isNull("cve")) continue
            val cve = row.optLong("cve", Long.MIN_VALUE)
            if (cve == Long.MIN_VALUE) continue
            val name = textOf(row, "categoria").ifBlank { textOf(row, "nombre") }.ifBlank { cve.toString() }
            list.add(GuideCategory(cve, name))
        }
        return list
    }

    private fun textOf(row: JSONObject, key: String): String = if (row.isNull(key)) "" else row.optString(key)

    private fun onCategoriesLoaded(result: CategoriesResult) {
        if (result.generation != categoryGeneration || view == null) return
        if (!isResumed) {
            // Asking the host for a category may start fragment transactions: wait for onResume.
            pendingCategories = result
            return
        }
        pendingCategories = null
        val loaded = result.categories
        if (loaded == null) {
            buildCategoryStrip(emptyList())
            setState(State.Error(getString(R.string.epg_lib_categories_error)))
            return
        }
        categories = loaded
        buildCategoryStrip(loaded)
        if (loaded.isEmpty()) {
            setState(State.Error(getString(R.string.epg_lib_no_categories)))
            return
        }
        // The guide opens on the first category, and its grid gets the focus once loaded.
        focusGridOnUpdate = true
        selectCategory(0)
        if (elementsEnabled && view?.findFocus() == null) filterView?.requestFocus()
    }

    private fun buildCategoryStrip(list: List<GuideCategory>) {
        val strip = filterView ?: return
        strip.removeAllViews()
        val inflater = LayoutInflater.from(strip.context)
        list.forEachIndexed { index, category ->
            val button = inflater.inflate(R.layout.programguide_item_category, strip, false) as TextView
            button.text = category.name
            button.background = stateBackground(colorCategoryFocused, colorCategorySelected, colorCategory)
            button.setOnClickListener {
                focusGridOnUpdate = false
                selectCategory(index)
            }
            strip.addView(button)
        }
        strip.selectedIndex = if (selectedCategoryIndex in list.indices) selectedCategoryIndex else -1
    }

    private fun selectCategory(index: Int) {
        val list = categories ?: return
        if (index !in list.indices) return
        selectedCategoryIndex = index
        filterView?.let { strip ->
            strip.selectedIndex = index
            // Bring the chosen button into view once the strip is laid out.
            strip.post {
                val button = strip.getChildAt(index) ?: return@post
                val scroll = filterScroll ?: return@post
                scroll.smoothScrollTo(maxOf(0, button.left - scroll.width / 3), 0)
            }
        }
        refreshTopMenu()
        requestingProgramGuideFor(list[index].cve)
    }

    // ------------------------------------------------------------------------------------------
    // Showing state, data and time

    private fun applyState() {
        val loading = loadingView ?: return
        val content = gridContent ?: return
        val message = messageView ?: return
        when (val state = currentState) {
            is State.Loading -> {
                loading.visibility = View.VISIBLE
                content.visibility = View.INVISIBLE
                message.visibility = View.GONE
            }
            is State.Content -> {
                loading.visibility = View.GONE
                content.visibility = View.VISIBLE
                if (hasData && rows.isEmpty()) {
                    message.setText(R.string.epg_lib_no_channels)
                    message.visibility = View.VISIBLE
                } else {
                    message.visibility = View.GONE
                }
            }
            is State.Error -> {
                loading.visibility = View.GONE
                content.visibility = View.INVISIBLE
                message.text = state.errorMessage ?: getString(R.string.epg_lib_categories_error)
                message.visibility = View.VISIBLE
            }
        }
        updateTimeIndicator()
    }

    private fun applyElementsVisibility() {
        val shown = if (elementsEnabled) View.VISIBLE else View.GONE
        filterScroll?.visibility = shown
        gridArea?.visibility = shown
        // The top detail too: in full screen only the player and the bottom panels show.
        view?.findViewById<View>(R.id.programguide_top_area)?.visibility = shown
        refreshTopMenu()
        activity?.findViewById<View>(R.id.programguide_mobile_controls)?.visibility =
            if (!elementsEnabled && isAdded && isMobileVersion()) View.VISIBLE else View.GONE
    }

    private fun showMetadataPanels(normal: Boolean, is247: Boolean) {
        metadataPanel?.visibility = if (normal) View.VISIBLE else View.GONE
        metadataPanel247?.visibility = if (is247) View.VISIBLE else View.GONE
    }

    private fun refreshTopMenu() {
        val menu = topMenu ?: return
        val shown = elementsEnabled && isAdded && isTopMenuVisible()
        menu.visibility = if (shown) View.VISIBLE else View.GONE
        if (!shown) return
        val zone = DISPLAY_TIMEZONE
        val date = (guideDate ?: LocalDate.now(zone)).format(dateFormat)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(DISPLAY_LOCALE) else it.toString() }
        val category = categories?.getOrNull(selectedCategoryIndex)?.name
        topMenuDate?.text = if (category.isNullOrBlank()) date else "$category  ·  $date"
        topMenuClock?.text = ZonedDateTime.now(zone).format(timeFormat)
    }

    private fun applyData() {
        buildTimeline()
        if (scrollToNowPending) {
            timelineScrollX = initialScrollX()
            scrollToNowPending = false
        }
        adapter?.notifyDataSetChanged()
        grid?.scrollToPosition(0)
        syncStrips(null)
        refreshTopMenu()
        applyState()
    }

    private fun px(offsetMillis: Long): Int = (offsetMillis / 60_000.0 * minuteWidthPx).roundToInt()

    private fun timelineWidthPx(): Int = px(dayEndMillis - dayStartMillis)

    /** Half an hour before now when now falls on the guide's day, else the day's start. */
    private fun initialScrollX(): Int {
        val now = System.currentTimeMillis()
        if (!hasData || now < dayStartMillis || now >= dayEndMillis) return 0
        return px(now - dayStartMillis - 30 * 60_000L).coerceAtLeast(0)
    }

    private fun formatTime(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(DISPLAY_TIMEZONE).format(timeFormat)

    /** The ruler above the rows: one label each half hour of the day. */
    private fun buildTimeline() {
        val ruler = timelineView ?: return
        ruler.removeAllViews()
        if (!hasData) return
        val ctx = ruler.context
        val padding = (6 * ctx.resources.displayMetrics.density).roundToInt()
        var t = dayStartMillis
        while (t < dayEndMillis) {
            val next = minOf(t + 30 * 60_000L, dayEndMillis)
            val label = TextView(ctx)
            label.text = formatTime(t)
            label.gravity = Gravity.CENTER_VERTICAL
            label.setPadding(padding, 0, 0, 0)
            label.setSingleLine(true)
            label.setTextColor(colorTextSecondary)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            ruler.addView(label, LinearLayout.LayoutParams(px(next - dayStartMillis) - px(t - dayStartMillis), ViewGroup.LayoutParams.MATCH_PARENT))
            t = next
        }
        ruler.minimumWidth = timelineWidthPx()
    }

    private val stripScrolled: (TimelineScrollView, Int) -> Unit = { source, x ->
        timelineScrollX = x
        syncStrips(source)
    }

    /** Moves the ruler and every shown row, except [source], to the shared offset. */
    private fun syncStrips(source: TimelineScrollView?) {
        val x = timelineScrollX
        timelineScroll?.let { if (it !== source) it.syncTo(x) }
        forEachRowHolder { holder -> if (holder.scroll !== source) holder.scroll.syncTo(x) }
        updateTimeIndicator()
    }

    private fun updateTimeIndicator() {
        val indicator = timeIndicator ?: return
        val now = System.currentTimeMillis()
        val shown = getDISPLAY_CURRENT_TIME_INDICATOR() && hasData && rows.isNotEmpty() &&
            currentState is State.Content && now >= dayStartMillis && now < dayEndMillis
        if (!shown) {
            indicator.visibility = View.GONE
            return
        }
        indicator.translationX = (px(now - dayStartMillis) - timelineScrollX - indicatorWidthPx / 2).toFloat()
        indicator.visibility = View.VISIBLE
    }

    private fun onTick() {
        if (view == null) return
        refreshTopMenu()
        updateTimeIndicator()
        val now = System.currentTimeMillis()
        forEachCell { cell, _ -> applyTimeState(cell, now) }
        // Next tick on the next minute.
        uiHandler.removeMessages(MSG_TICK)
        uiHandler.sendEmptyMessageDelayed(MSG_TICK, 60_000L - now % 60_000L + 50L)
    }

    // ------------------------------------------------------------------------------------------
    // Rows and programmes

    private class ChannelRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.requireChild(R.id.programguide_channel_image)
        val name: TextView = itemView.requireChild(R.id.programguide_channel_name)
        val scroll: TimelineScrollView = itemView.requireChild(R.id.programguide_channel_scroll)
        val strip: LinearLayout = itemView.requireChild(R.id.programguide_channel_schedules)
        val empty: TextView = itemView.requireChild(R.id.programguide_channel_empty)
    }

    /** Tag of a programme view. */
    private class CellTag(val schedule: ProgramGuideSchedule<*>) {
        var onAir: Boolean? = null
    }

    private inner class ChannelRowAdapter : RecyclerView.Adapter<ChannelRowHolder>() {
        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelRowHolder {
            val holder = ChannelRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.programguide_item_channel, parent, false))
            holder.scroll.onTimelineScrolled = stripScrolled
            return holder
        }

        override fun onBindViewHolder(holder: ChannelRowHolder, position: Int) {
            bindRow(holder, rows[position])
        }

        override fun onViewAttachedToWindow(holder: ChannelRowHolder) {
            super.onViewAttachedToWindow(holder)
            holder.scroll.syncTo(timelineScrollX)
        }
    }

    private fun bindRow(holder: ChannelRowHolder, row: ChannelRow) {
        holder.name.text = row.channel.name
        // The placeholder goes to Glide as a drawable: Glide's own lookup of a drawable id wants
        // androidx.appcompat, which this app does not ship.
        val placeholder = ContextCompat.getDrawable(holder.image.context, R.drawable.programguide_icon_placeholder)
        Glide.with(holder.image)
            .load(row.channel.imageUrl)
            .placeholder(placeholder)
            .error(placeholder?.constantState?.newDrawable())
            .fallback(placeholder?.constantState?.newDrawable())
            .into(holder.image)

        val strip = holder.strip
        strip.removeAllViews()
        strip.minimumWidth = timelineWidthPx()
        holder.empty.visibility = if (row.schedules.isEmpty()) View.VISIBLE else View.GONE

        val now = System.currentTimeMillis()
        var cursorMillis = dayStartMillis
        var cursorPx = 0
        for (schedule in row.schedules) {
            // Programmes are cut to the day and never overlap the one before.
            val start = maxOf(schedule.startsAtMillis, cursorMillis)
            val end = maxOf(minOf(schedule.endsAtMillis, dayEndMillis), start + MIN_CELL_MILLIS)
            val left = px(start - dayStartMillis)
            val right = px(end - dayStartMillis)
            if (left > cursorPx) {
                strip.addView(View(strip.context), LinearLayout.LayoutParams(left - cursorPx, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            val width = maxOf(1, right - maxOf(left, cursorPx))
            val params = LinearLayout.LayoutParams(maxOf(1, width - gapPx), ViewGroup.LayoutParams.MATCH_PARENT)
            params.rightMargin = width - params.width
            strip.addView(createCell(strip, schedule, now), params)
            cursorMillis = end
            cursorPx = maxOf(left, cursorPx) + width
        }
        holder.scroll.syncTo(timelineScrollX)
    }

    private fun createCell(parent: ViewGroup, schedule: ProgramGuideSchedule<T>, now: Long): View {
        val cell = LayoutInflater.from(parent.context).inflate(R.layout.programguide_item_schedule, parent, false)
        cell.tag = CellTag(schedule)
        val title = cell.requireChild<TextView>(R.id.programguide_schedule_title)
        title.text = schedule.displayTitle.orEmpty()
        if (!schedule.isClickable) title.setTextColor(colorTextSecondary)
        cell.requireChild<TextView>(R.id.programguide_schedule_time).text =
            formatTime(schedule.startsAtMillis) + " - " + formatTime(schedule.endsAtMillis)
        cell.isFocusable = true
        cell.isFocusableInTouchMode = false
        cell.isSelected = schedule === selectedSchedule
        cell.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectSchedule(schedule) }
        cell.setOnClickListener { v ->
            // A tap does not move the focus: it selects as well.
            if (!v.isFocused) selectSchedule(schedule)
            if (schedule.isClickable) onScheduleClicked(schedule)
        }
        cell.setOnLongClickListener { v ->
            if (!v.isFocused) selectSchedule(schedule)
            if (schedule.isClickable) onScheduleLongClicked(schedule)
            true
        }
        applyTimeState(cell, now)
        return cell
    }

    /** On-air colour, progress and the dimming of ended programmes, for the time [now]. */
    private fun applyTimeState(cell: View, now: Long) {
        val tag = cell.tag as? CellTag ?: return
        val schedule = tag.schedule
        val onAir = schedule.isOnAir(now)
        if (tag.onAir != onAir) {
            tag.onAir = onAir
            cell.background = stateBackground(colorFocused, colorSelected, if (onAir) colorOnAir else colorSchedule)
        }
        val progress = cell.requireChild<ProgressBar>(R.id.programguide_schedule_progress)
        val length = schedule.endsAtMillis - schedule.startsAtMillis
        if (onAir && length > 0 && getDISPLAY_SHOW_PROGRESS()) {
            progress.progress = ((now - schedule.startsAtMillis) * 1000L / length).toInt()
            progress.visibility = View.VISIBLE
        } else {
            progress.visibility = View.GONE
        }
        val alpha = if (schedule.endsAtMillis <= now) 0.5f else 1f
        cell.requireChild<View>(R.id.programguide_schedule_title).alpha = alpha
        cell.requireChild<View>(R.id.programguide_schedule_time).alpha = alpha
    }

    private fun selectSchedule(schedule: ProgramGuideSchedule<T>) {
        if (selectedSchedule !== schedule) {
            selectedSchedule = schedule
            forEachCell { cell, tag -> cell.isSelected = tag.schedule === schedule }
        }
        onScheduleSelected(schedule)
    }

    private fun stateBackground(focused: Int, selected: Int, normal: Int): Drawable {
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(focused))
        drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(focused))
        drawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(selected))
        drawable.addState(IntArray(0), ColorDrawable(normal))
        return drawable
    }

    private inline fun forEachRowHolder(action: (ChannelRowHolder) -> Unit) {
        val list = grid ?: return
        for (i in 0 until list.childCount) {
            val holder = list.getChildViewHolder(list.getChildAt(i)) as? ChannelRowHolder ?: continue
            action(holder)
        }
    }

    private inline fun forEachCell(action: (View, CellTag) -> Unit) {
        forEachRowHolder { holder ->
            val strip = holder.strip
            for (j in 0 until strip.childCount) {
                val cell = strip.getChildAt(j)
                val tag = cell.tag as? CellTag ?: continue
                action(cell, tag)
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Focus

    /** Focuses the programme on air (else the next, else the last) of the first row from [fromRow] that has one. */
    private fun focusCurrentSchedule(fromRow: Int) {
        if (rows.isEmpty()) return
        val now = System.currentTimeMillis()
        val order = (fromRow until rows.size) + (0 until minOf(fromRow, rows.size))
        for (index in order) {
            val schedules = rows[index].schedules
            if (schedules.isEmpty()) continue
            val target = schedules.firstOrNull { it.isOnAir(now) }
                ?: schedules.firstOrNull { it.startsAtMillis >= now }
                ?: schedules.last()
            focusScheduleWhenLaidOut(index, target)
            return
        }
    }

    private fun focusScheduleWhenLaidOut(rowIndex: Int, target: ProgramGuideSchedule<T>) {
        val list = grid ?: return
        list.scrollToPosition(rowIndex)
        list.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                list.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (grid !== list || !elementsEnabled) return
                val holder = list.findViewHolderForAdapterPosition(rowIndex) as? ChannelRowHolder ?: return
                val strip = holder.strip
                for (j in 0 until strip.childCount) {
                    val cell = strip.getChildAt(j)
                    if ((cell.tag as? CellTag)?.schedule === target) {
                        cell.requestFocus()
                        return
                    }
                }
            }
        })
        list.requestLayout()
    }

    // ------------------------------------------------------------------------------------------

    private class UiHandler(fragment: ProgramGuideFragment<*>) :
        WeakHandler<ProgramGuideFragment<*>>(Looper.getMainLooper(), fragment) {
        override fun handleMessage(msg: Message, referent: ProgramGuideFragment<*>) {
            when (msg.what) {
                MSG_CATEGORIES -> (msg.obj as? CategoriesResult)?.let { referent.onCategoriesLoaded(it) }
                MSG_TICK -> referent.onTick()
            }
        }
    }

    private companion object {
        private const val TAG = "ProgramGuideFragment"
        private const val CONTENT_LIVE_TV = "LIVE_TV"
        private const val CONTENT_TYPE_LIVE_TV = 6L
        private const val MIN_CELL_MILLIS = 60_000L
        private const val MSG_CATEGORIES = 1
        private const val MSG_TICK = 2
    }
}
