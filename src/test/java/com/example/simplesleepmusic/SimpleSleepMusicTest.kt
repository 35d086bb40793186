/*
 * Drives MainActivity and MusicPlaybackService together under Robolectric, and checks the screen
 * text, the saved volume, PlaybackStateStore, the shadow MediaPlayer and the service's foreground
 * and stop flags. Each test launches the activity and clicks its buttons. The helpers then hand
 * any service intent that a click started to a service controller, call onStartCommand and drain
 * the main looper, standing in for the system. PlaybackStateStore is process-wide, so setUp resets
 * it before each test. Shadow hooks give every loaded source a fixed track length and record the
 * newest player, so the tests can inspect it.
 */
package com.example.simplesleepmusic

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SimpleSleepMusicTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Null until the first delivery; deliver() drops it once the service has stopped itself, so
     * the next intent builds a fresh instance.
     */
    private var service: ServiceController<MusicPlaybackService>? = null
    /**
     * Shadow of the most recently created MediaPlayer; it stays null in a test that never creates
     * one, because JUnit makes a new test instance per method.
     */
    private var player: ShadowMediaPlayer? = null

    @Before
    fun setUp() {
        // The store outlives each test, so without this a state left by an earlier test would show
        // up in the next launch.
        PlaybackStateStore.updateState(PlaybackStateStore.State.STOPPED)
        // Every data source loads as a TRACK_MS-long track unless a test swaps the provider.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(TRACK_MS, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        // Runs any main-looper work still pending, so no callback from the reset reaches the
        // test's own listeners.
        idle()
    }

    @Test
    fun openShowsStoppedAndSavedVolume() {
        // Saved before launch so the activity reads 35 on creation rather than a value set
        // afterwards.
        VolumePreferenceStore.saveVolumePercent(app, 35)
        launch()
        assertEquals("Stopped", text(R.id.textStatus))
        assertEquals("Play", text(R.id.btnPlayPause))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textError).visibility)
        assertEquals("Volume: 35%", text(R.id.textVolume))
        assertEquals(35, activity.findViewById<SeekBar>(R.id.seekBarVolume).progress)
    }

    @Test
    fun playPauseAndResume() {
        launch()
        click(R.id.btnPlayPause)
        assertEquals(PlaybackStateStore.State.PLAYING, PlaybackStateStore.currentState)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("simple_sleep_music_playback", notification.channelId)
        assertEquals(R.drawable.ic_notification_music, notification.smallIcon.resId)
        assertEquals("Playing", text(R.id.textStatus))
        assertEquals("Pause", text(R.id.btnPlayPause))

        // Advancing the clock 2 s moves the player past position 0, so the pause check below can
        // see progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        click(R.id.btnPlayPause)
        assertEquals(PlaybackStateStore.State.PAUSED, PlaybackStateStore.currentState)
        assertEquals("Play", text(R.id.btnPlayPause))
        val pausedPlayer = player!!
        val position = pausedPlayer.currentPositionRaw
        assertTrue(position > 0)

        click(R.id.btnPlayPause)
        assertEquals(PlaybackStateStore.State.PLAYING, PlaybackStateStore.currentState)
        // Resuming must reuse the paused player rather than build a new one, and keep at least the
        // same position.
        assertSame(pausedPlayer, player)
        assertEquals(ShadowMediaPlayer.State.STARTED, pausedPlayer.state)
        assertTrue(pausedPlayer.currentPositionRaw >= position)
    }

    @Test
    fun volumeIsClampedSavedShownAndSentOnlyWhilePlaying() {
        // Starting at 98: one step down shows 93. Back up gives 98 again, then up while playing
        // gives 103, clamped to 100.
        VolumePreferenceStore.saveVolumePercent(app, 98)
        launch()
        click(R.id.btnVolumeDown)
        assertEquals("Volume: 93%", text(R.id.textVolume))
        assertEquals(93, VolumePreferenceStore.loadVolumePercent(app))
        // While stopped the volume change is only saved; no service is started.
        assertNull(shadowOf(app).nextStartedService)
        click(R.id.btnVolumeUp)

        click(R.id.btnPlayPause)
        click(R.id.btnVolumeUp)
        assertEquals("Volume: 100%", text(R.id.textVolume))
        assertEquals(100, VolumePreferenceStore.loadVolumePercent(app))
        // 100% maps to full gain 1.0 on the player.
        assertEquals(1.0f, player!!.leftVolume, 0f)

        val seekBar = activity.findViewById<SeekBar>(R.id.seekBarVolume)
        // Calls the listener directly, with fromUser true, as a drag to 50 would.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 50, true)
        handOn()
        // 50% becomes gain 0.25 rather than 0.5, the same curve volumeStoreClampsAndCurvesGain
        // checks.
        assertEquals(0.25f, player!!.leftVolume, 0f)
    }

    @Test
    fun exitAndEndOfTrackStopTheServiceAndCloseTheScreen() {
        launch()
        click(R.id.btnPlayPause)
        val exitingPlayer = player!!
        click(R.id.btnExit)
        val shadowService = shadowOf(service!!.get())
        assertTrue(shadowService.isStoppedBySelf)
        assertTrue(shadowService.isForegroundStopped)
        assertEquals(ShadowMediaPlayer.State.END, exitingPlayer.state)
        assertTrue(activity.isFinishing)

        // Relaunches after exit; deliver() builds a new service because the old one stopped
        // itself.
        launch()
        click(R.id.btnPlayPause)
        // Idles one second past the 5000 ms track so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1000L))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(PlaybackStateStore.State.STOPPED, PlaybackStateStore.currentState)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorFocusLossAndPlayerErrorReachTheScreen() {
        // With no media info the source fails to load, which drives the ERROR state.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        launch()
        click(R.id.btnPlayPause)
        assertEquals(PlaybackStateStore.State.ERROR, PlaybackStateStore.currentState)
        assertEquals("Error", text(R.id.textStatus))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textError).visibility)
        assertEquals(app.getString(R.string.error_load_audio), text(R.id.textError))
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)

        // Restores a loadable track so the second play succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(TRACK_MS, 0) }
        click(R.id.btnPlayPause)
        val audioManager = app.getSystemService(AudioManager::class.java)
        // Fires the focus listener from the last focus request with a transient loss, as the
        // system would.
        shadowOf(audioManager).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idle()
        assertEquals(PlaybackStateStore.State.PAUSED, PlaybackStateStore.currentState)
        assertEquals("Paused", text(R.id.textStatus))

        click(R.id.btnPlayPause)
        // Simulates a player error; the screen must show the playback error text, not the load
        // one.
        player!!.invokeErrorListener(1, 0)
        idle()
        assertEquals(app.getString(R.string.error_playback), text(R.id.textError))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun refusedFocusReportsPausedAndKeepsNoPlayer() {
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        launch()
        click(R.id.btnPlayPause)
        assertEquals(PlaybackStateStore.State.PAUSED, PlaybackStateStore.currentState)
        assertNull(player)
    }

    @Test
    fun volumeStoreClampsAndCurvesGain() {
        assertTrue(VolumePreferenceStore.saveVolumePercent(app, -5))
        assertEquals(0, VolumePreferenceStore.loadVolumePercent(app))
        VolumePreferenceStore.saveVolumePercent(app, 140)
        assertEquals(100, VolumePreferenceStore.loadVolumePercent(app))
        // Writes an out-of-range value straight into the preferences file and key this test relies
        // on, so loading must clamp it too.
        app.getSharedPreferences("simple_sleep_music_prefs", Context.MODE_PRIVATE).edit()
            .putInt("volume_percent", 250).commit()
        assertEquals(100, VolumePreferenceStore.loadVolumePercent(app))

        // The asserted gains fit a squared curve: 50 gives 0.25 and 10 gives 0.01. Out-of-range
        // input pins to 0 or 1.
        assertEquals(0.25f, VolumePreferenceStore.percentToGain(50), 1e-6f)
        assertEquals(0.01f, VolumePreferenceStore.percentToGain(10), 1e-6f)
        assertEquals(0f, VolumePreferenceStore.percentToGain(-5), 0f)
        assertEquals(1f, VolumePreferenceStore.percentToGain(140), 0f)
    }

    @Test
    fun stateStoreReplaysToNewListenersAndSkipsRemovedOnes() {
        // The error is set before any listener exists, so "kept" can only see it through the
        // replay it gets on add.
        PlaybackStateStore.updateError("boom")
        idle()
        val seen = mutableListOf<String>()
        val kept = listener { state, message -> seen += "kept $state $message" }
        val removed = listener { state, _ -> seen += "removed $state" }
        PlaybackStateStore.addListener(kept)
        PlaybackStateStore.addListener(removed)
        // "removed" leaves before idle(), so the replay is delivered later and skipped for removed
        // listeners.
        PlaybackStateStore.removeListener(removed)
        idle()
        PlaybackStateStore.updateState(PlaybackStateStore.State.PAUSED)
        idle()
        PlaybackStateStore.removeListener(kept)
        assertEquals(listOf("kept ERROR boom", "kept PAUSED null"), seen)
    }

    @Test
    fun setVolumeWithoutExtraFallsBackToSavedPercent() {
        launch()
        click(R.id.btnPlayPause)
        VolumePreferenceStore.saveVolumePercent(app, 60)
        // With no volume extra the service falls back to the saved 60%, giving gain 0.36.
        command(MusicPlaybackService.ACTION_SET_VOLUME)
        assertEquals(0.36f, player!!.leftVolume, 1e-6f)
    }

    @Test
    fun nullOrUnknownActionStopsOnlyWhenStopped() {
        // A fresh service in the STOPPED state stops itself on a null action.
        command(null)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)

        launch()
        click(R.id.btnPlayPause)
        // While playing, an unknown action must leave the service running.
        command("unknown")
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** Clicks the view, then hands what it started to the service, as the system would. */
    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        handOn()
    }

    private fun handOn() {
        // If the click started no service, this only drains the looper.
        val intent = shadowOf(app).nextStartedService ?: return idle()
        deliver(intent)
    }

    private fun command(action: String?) {
        deliver(Intent(app, MusicPlaybackService::class.java).setAction(action))
    }

    /** Like the host, a service that stopped itself is destroyed and the next intent creates one. */
    private fun deliver(intent: Intent) {
        // Destroys a self-stopped service and clears the controller. Otherwise the controller is
        // reused, so repeated intents reach the same instance.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.destroy()?.also { service = null }
        val controller = service
            ?: Robolectric.buildService(MusicPlaybackService::class.java, intent).create()
        service = controller
        // Called directly, with flags 0 and start id 1, since the controller does not route the
        // intent itself.
        controller.get().onStartCommand(intent, 0, 1)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun listener(onState: (PlaybackStateStore.State, String?) -> Unit) =
        object : PlaybackStateStore.Listener {
            override fun onStateChanged(state: PlaybackStateStore.State, errorMessage: String?) =
                onState(state, errorMessage)

            override fun onAppExitRequested() = Unit
        }

    private companion object {
        /**
         * Track length in milliseconds reported for every loaded source.
         */
        const val TRACK_MS = 5000
    }
}
