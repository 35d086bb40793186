/*
 * Shows the music player's controls and keeps them in step with the shared PlaybackStateStore and
 * the saved volume. The activity reads the store's state and error when it is created and resumed.
 * Between onStart and onStop it also receives pushes from the store as a listener. User actions
 * become intents for MusicPlaybackService, which is started normally or as a foreground service.
 * Volume changes are clamped and saved through VolumePreferenceStore, shown in the UI, and
 * forwarded to the service while playback is PLAYING or PAUSED.
 */
package com.example.simplesleepmusic

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

class MainActivity : Activity(), PlaybackStateStore.Listener {

    private lateinit var textStatus: TextView
    private lateinit var textError: TextView
    private lateinit var btnPlayPause: Button
    private lateinit var textVolume: TextView
    private lateinit var seekBarVolume: SeekBar
    private lateinit var btnVolumeDown: Button
    private lateinit var btnVolumeUp: Button
    private lateinit var btnExit: Button

    /**
     * Holds the 50 default only until onCreate loads the stored value; the step buttons add or
     * subtract from this field, so it has to match the last value that was applied.
     */
    private var currentVolumePercent: Int = VolumePreferenceStore.DEFAULT_VOLUME_PERCENT
    /**
     * Set only while updateVolumeUi writes the seek bar, so onProgressChanged can tell its own
     * writes apart from user drags and skip them.
     */
    private var isUpdatingSeekBarProgrammatically: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applySystemBarInsets()
        bindViews()
        setupListeners()

        // The volume is loaded and drawn before the first render, so the seek bar never shows the
        // 50 default.
        currentVolumePercent = VolumePreferenceStore.loadVolumePercent(this)
        updateVolumeUi(currentVolumePercent)

        // Rendered by hand because the listener is not registered until onStart, so any state set
        // before then would otherwise be missed.
        renderPlaybackState(PlaybackStateStore.currentState, PlaybackStateStore.lastErrorMessage)
    }

    override fun onStart() {
        super.onStart()
        // This is paired with removeListener in onStop, so the store only calls back while the
        // activity is visible.
        PlaybackStateStore.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The store's listener carries only playback state, not volume, so both are re-read on
        // every resume to catch changes made while the activity was away.
        currentVolumePercent = VolumePreferenceStore.loadVolumePercent(this)
        updateVolumeUi(currentVolumePercent)
        renderPlaybackState(PlaybackStateStore.currentState, PlaybackStateStore.lastErrorMessage)
    }

    override fun onStop() {
        PlaybackStateStore.removeListener(this)
        super.onStop()
    }

    override fun onStateChanged(state: PlaybackStateStore.State, errorMessage: String?) {
        renderPlaybackState(state, errorMessage)
    }

    override fun onAppExitRequested() {
        // Fully close the app task when the user requests exit
        finishAndRemoveTask()
    }

    // -----------------------------------------------------------------------
    // System bar insets
    // -----------------------------------------------------------------------

    private fun applySystemBarInsets() {
        val container = findViewById<LinearLayout>(R.id.contentContainer)
        // The layout's own padding is captured once so each insets pass adds to the base instead
        // of piling up. With a base top of 16 and a 24px status bar, every pass sets 40, never 64.
        val basePaddingLeft = container.paddingLeft
        val basePaddingTop = container.paddingTop
        val basePaddingRight = container.paddingRight
        val basePaddingBottom = container.paddingBottom

        container.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later the system bar sizes come from the typed insets API.
                val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(
                    basePaddingLeft + systemBars.left,
                    basePaddingTop + systemBars.top,
                    basePaddingRight + systemBars.right,
                    basePaddingBottom + systemBars.bottom
                )
            } else {
                // Older releases only expose the system window insets fields, which later became
                // deprecated.
                @Suppress("DEPRECATION")
                view.setPadding(
                    basePaddingLeft + insets.systemWindowInsetLeft,
                    basePaddingTop + insets.systemWindowInsetTop,
                    basePaddingRight + insets.systemWindowInsetRight,
                    basePaddingBottom + insets.systemWindowInsetBottom
                )
            }
            // The insets are returned unconsumed, so child views still see them.
            insets
        }
    }

    // -----------------------------------------------------------------------
    // View binding
    // -----------------------------------------------------------------------

    private fun bindViews() {
        textStatus = findViewById(R.id.textStatus)
        textError = findViewById(R.id.textError)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        textVolume = findViewById(R.id.textVolume)
        seekBarVolume = findViewById(R.id.seekBarVolume)
        btnVolumeDown = findViewById(R.id.btnVolumeDown)
        btnVolumeUp = findViewById(R.id.btnVolumeUp)
        btnExit = findViewById(R.id.btnExit)
    }

    // -----------------------------------------------------------------------
    // Button listeners
    // -----------------------------------------------------------------------

    private fun setupListeners() {
        btnPlayPause.setOnClickListener {
            // The toggle trusts the store's state: PLAYING sends PAUSE, and every other state
            // (PAUSED, STOPPED, ERROR) sends PLAY_OR_RESUME as a foreground start.
            val state = PlaybackStateStore.currentState
            if (state == PlaybackStateStore.State.PLAYING) {
                sendServiceCommand(MusicPlaybackService.ACTION_PAUSE, startForeground = false)
            } else {
                sendServiceCommand(MusicPlaybackService.ACTION_PLAY_OR_RESUME, startForeground = true)
            }
        }

        btnVolumeDown.setOnClickListener {
            // Steps are 5 percent and applyNewVolume clamps them, so 3 minus 5 gives 0 rather than
            // -2.
            applyNewVolume(currentVolumePercent - VolumePreferenceStore.VOLUME_STEP_PERCENT)
        }

        btnVolumeUp.setOnClickListener {
            applyNewVolume(currentVolumePercent + VolumePreferenceStore.VOLUME_STEP_PERCENT)
        }

        seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The user's drag progress is already between 0 and 100 and goes through the same
                // save and forward path as the buttons.
                if (!isUpdatingSeekBarProgrammatically && fromUser) {
                    applyNewVolume(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        btnExit.setOnClickListener {
            handleExitClicked()
        }
    }

    // -----------------------------------------------------------------------
    // Volume
    // -----------------------------------------------------------------------

    private fun applyNewVolume(newPercent: Int) {
        // The value is clamped before it is stored, saved or displayed, so 98 plus 5 becomes 100
        // everywhere.
        val clamped = newPercent.coerceIn(
            VolumePreferenceStore.MIN_VOLUME_PERCENT,
            VolumePreferenceStore.MAX_VOLUME_PERCENT
        )
        currentVolumePercent = clamped
        VolumePreferenceStore.saveVolumePercent(this, clamped)
        updateVolumeUi(clamped)

        // Only push to the service when playback is active
        val state = PlaybackStateStore.currentState
        // In STOPPED or ERROR the new volume is only saved and shown; no intent is sent.
        if (state == PlaybackStateStore.State.PLAYING || state == PlaybackStateStore.State.PAUSED) {
            val intent = Intent(this, MusicPlaybackService::class.java).apply {
                action = MusicPlaybackService.ACTION_SET_VOLUME
                putExtra(MusicPlaybackService.EXTRA_VOLUME_PERCENT, clamped)
            }
            // A failed start is ignored here, unlike in sendServiceCommand, so a volume change
            // never raises the error message.
            try {
                startService(intent)
            } catch (_: Exception) {
            }
        }
    }

    // -----------------------------------------------------------------------
    // Exit
    // -----------------------------------------------------------------------

    private fun handleExitClicked() {
        val state = PlaybackStateStore.currentState
        // STOP_AND_EXIT goes out only when the service is PLAYING or PAUSED, but the task is
        // closed in every state.
        if (state == PlaybackStateStore.State.PLAYING || state == PlaybackStateStore.State.PAUSED) {
            // Tell the service to stop before we close the task
            sendServiceCommand(MusicPlaybackService.ACTION_STOP_AND_EXIT, startForeground = false)
        }
        // Close the full app task
        finishAndRemoveTask()
    }

    // -----------------------------------------------------------------------
    // Service commands
    // -----------------------------------------------------------------------

    private fun sendServiceCommand(action: String, startForeground: Boolean) {
        val intent = Intent(this, MusicPlaybackService::class.java).apply {
            this.action = action
        }
        // Any exception from starting the service is reported through
        // PlaybackStateStore.updateError instead of being thrown out of the click handler.
        try {
            if (startForeground) {
                // Android expects a service started this way to call startForeground soon, which
                // is why only the play command takes this path.
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (_: Exception) {
            // Show user-facing error — do not crash
            PlaybackStateStore.updateError(getString(R.string.error_playback))
        }
    }

    // -----------------------------------------------------------------------
    // UI rendering
    // -----------------------------------------------------------------------

    private fun updateVolumeUi(percent: Int) {
        // Values loaded from storage are clamped again here, so out-of-range data can never reach
        // the label or the seek bar.
        val clamped = percent.coerceIn(
            VolumePreferenceStore.MIN_VOLUME_PERCENT,
            VolumePreferenceStore.MAX_VOLUME_PERCENT
        )
        textVolume.text = getString(R.string.label_volume_format, clamped)
        // Writing progress fires onProgressChanged, and the flag around the write stops that
        // callback from saving and forwarding the value a second time.
        isUpdatingSeekBarProgrammatically = true
        seekBarVolume.progress = clamped
        isUpdatingSeekBarProgrammatically = false
    }

    private fun renderPlaybackState(
        state: PlaybackStateStore.State,
        errorMessage: String?
    ) {
        // The error text is shown only in ERROR, where a null message falls back to the generic
        // playback error string. Every other state hides it and sets the button label and
        // background to match.
        when (state) {
            PlaybackStateStore.State.PLAYING -> {
                textStatus.text = getString(R.string.status_playing)
                btnPlayPause.text = getString(R.string.btn_pause)
                btnPlayPause.setBackgroundResource(R.drawable.bg_button_pause)
                textError.visibility = View.GONE
            }
            PlaybackStateStore.State.PAUSED -> {
                textStatus.text = getString(R.string.status_paused)
                btnPlayPause.text = getString(R.string.btn_play)
                btnPlayPause.setBackgroundResource(R.drawable.bg_button_play)
                textError.visibility = View.GONE
            }
            PlaybackStateStore.State.ERROR -> {
                textStatus.text = getString(R.string.status_error)
                btnPlayPause.text = getString(R.string.btn_play)
                btnPlayPause.setBackgroundResource(R.drawable.bg_button_play)
                textError.text = errorMessage ?: getString(R.string.error_playback)
                textError.visibility = View.VISIBLE
            }
            PlaybackStateStore.State.STOPPED -> {
                textStatus.text = getString(R.string.status_stopped)
                btnPlayPause.text = getString(R.string.btn_play)
                btnPlayPause.setBackgroundResource(R.drawable.bg_button_play)
                textError.visibility = View.GONE
            }
        }
    }
}
