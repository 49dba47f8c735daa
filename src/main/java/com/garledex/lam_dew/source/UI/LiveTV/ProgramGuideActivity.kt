/*
 * Hosts the full-screen program guide. On creation it builds the EPG fragment and its player
 * fragment, links the two, and shows both in one transaction. The player is shared state that the
 * touch handlers reach through epgFragment, so onCreate must run before them. Key presses go
 * straight to the fragment. On mobile, touches toggle the player between the minimized and
 * full-screen layouts and step between channels.
 */
package com.garledex.lam_dew.source.UI.LiveTV

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import com.jakewharton.threetenabp.AndroidThreeTen
import com.garledex.lam_dew.R
import com.garledex.lam_dew.source.ExoPlayer.ExoFragment
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones

class ProgramGuideActivity : FragmentActivity() {
    private var epgFragment: EpgFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads the ThreeTen time-zone data before the fragment is created, so any date-time code
        // it runs later already has that data.
        AndroidThreeTen.init(this)
        setContentView(R.layout.activity_programm_guide)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        epgFragment = EpgFragment()
        // The player is attached to the fragment before setContent and the transaction, so the
        // fragment already holds it when it is added.
        epgFragment?.exoplayer = ExoFragment(this)
        epgFragment?.exoplayer!!.setMobile(Configuraciones.getIsMobile(this))
        epgFragment!!.setContent(intent.getStringExtra("TypeContent"))
        // One transaction places the guide in fragment_container and the player in player_epg. The
        // commit is asynchronous, which is why the touch code looks up views later rather than
        // here.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, epgFragment!!)
            .replace(R.id.player_epg, epgFragment?.exoplayer!!)
            .commit()
    }

    /**
     * Two-state toggle driven by the player's fullscreen flag. If a player exists and is
     * minimized, it goes full screen and shows the 24/7 or regular metadata according to
     * is247Global. If it is already full screen, it hides the top detail and shows the details
     * info. With no player and no fullscreen, nothing happens.
     */
    private fun setEventTouchPlayer(): Boolean {
        if (epgFragment?.exoplayer!!.player != null && !epgFragment?.exoplayer!!.isFullscreen) {
            epgFragment?.exoplayer?.setFullScreen()
            epgFragment?.disabledElements(false)
            epgFragment?.setCurrentSchedule()
            if (epgFragment!!.is247Global) epgFragment?.controlElementsMetadata247(true) else epgFragment?.controlElementsMetadata(true)
        } else if (epgFragment?.exoplayer!!.isFullscreen) {
            if (epgFragment!!.is247Global) {
                epgFragment?.disableTopDetail247()
            } else {
                epgFragment?.disableTopDetail()
            }
            epgFragment?.showDetailsInfo()
        }
        // Returning false leaves the touch unconsumed, so the player view still handles it itself.
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The fragment sees every key code first, and super still runs afterwards, so default keys
        // such as back keep working.
        epgFragment?.keyDownEvent(keyCode)
        return super.onKeyDown(keyCode, event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Listeners are set only on mobile, by each touch before the views get it, so the first
        // touch on the player or a button already works. Each touch sets them again, replacing the
        // previous ones.
        if (Configuraciones.getIsMobile(this)) {
            val btnPrevChannel = findViewById<ImageButton>(R.id.btn_prev)
            val btnNextChannel = findViewById<ImageButton>(R.id.btn_next)
            val btnCloseFullScreen = findViewById<ImageButton>(R.id.btnCloseFullScreen)
            epgFragment?.exoplayer!!.playerView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    return setEventTouchPlayer()
                }
            })
            btnPrevChannel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    epgFragment?.previousChannel()
                    epgFragment?.showMovedChannelPanel()
                }
            })
            btnNextChannel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    epgFragment?.nextChannel()
                    epgFragment?.showMovedChannelPanel()
                }
            })
            // Closing reverses the entry path: elements are disabled, the player is minimized, the
            // bottom details flag is cleared and the metadata is hidden. Then the top detail that
            // matches the current 24/7 mode is restored.
            btnCloseFullScreen.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    epgFragment?.disabledElements(true)
                    epgFragment?.exoplayer!!.minimize()
                    epgFragment?.showDetailsBottom = false
                    epgFragment?.controlElementsMetadata(false)
                    if (epgFragment!!.is247Global) {
                        epgFragment!!.enableTopDetail247()
                    } else {
                        epgFragment!!.enableTopDetail()
                    }
                }
            })
        }
        // Calling super after wiring the listeners lets this same touch reach the views with the
        // new listeners already in place.
        return super.dispatchTouchEvent(event)
    }
}
