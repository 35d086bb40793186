/*
 * Plays one bundled audio asset as a foreground media-playback service that is driven only by
 * intent actions arriving in onStartCommand, since binding returns null. A play request enters the
 * foreground first, then requests audio focus, then resumes the existing MediaPlayer or builds and
 * prepares a new one. Pause, focus loss, track completion and player errors all lead to pausing or
 * to releasing the player, giving up focus and leaving the foreground. Every outcome is reported
 * to PlaybackStateStore, and the rest of the app learns the service state only from there. Volume
 * is kept as a percent in currentVolumePercent, reloaded from VolumePreferenceStore on create and
 * on each play, and turned into player gain by applyCurrentVolume.
 */
package com.example.simplesleepmusic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class MusicPlaybackService : Service() {
    /**
     * Null whenever no player is loaded; releaseMediaPlayer clears it before stopping the old
     * instance, so a throwing stop or release cannot leave a stale reference behind.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * True only after the system granted the last request; requestAudioFocus returns early on it,
     * and abandonAudioFocus resets it.
     */
    private var hasAudioFocus = false
    private var currentVolumePercent = VolumePreferenceStore.DEFAULT_VOLUME_PERCENT

    /**
     * Every kind of focus loss, including the duckable one, pauses and gives focus up, so a later
     * focus gain does nothing and playback resumes only on a new play action.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> pausePlayback(abandonFocus = true)
            AudioManager.AUDIOFOCUS_GAIN -> Unit
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A null manager makes requestAudioFocus report success without asking, so playback still
        // works without focus handling.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        currentVolumePercent = VolumePreferenceStore.loadVolumePercent(this)
        ensureNotificationChannel()
    }

    /**
     * Each intent carries one action; START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY_OR_RESUME -> {
                // Foreground is entered before focus and player work; the player-failure paths in
                // startOrResumePlayback call exitForegroundIfNeeded, but a refused focus request
                // leaves the service in the foreground.
                enterForeground()
                startOrResumePlayback()
            }
            ACTION_PAUSE -> pausePlayback(abandonFocus = true)
            ACTION_STOP_AND_EXIT -> stopAllAndExit(notifyActivityExit = true)
            ACTION_SET_VOLUME -> {
                // A missing extra falls back to the stored percent, and any value is clamped, e.g.
                // 140 becomes 100. It is not saved here, so the reload at the next play replaces
                // it with the stored value.
                currentVolumePercent = intent.getIntExtra(
                    EXTRA_VOLUME_PERCENT,
                    VolumePreferenceStore.loadVolumePercent(this)
                ).coerceIn(
                    VolumePreferenceStore.MIN_VOLUME_PERCENT,
                    VolumePreferenceStore.MAX_VOLUME_PERCENT
                )
                applyCurrentVolume()
            }
            else -> {
                // Null or unknown actions stop the service only when nothing is playing or paused.
                if (PlaybackStateStore.currentState == PlaybackStateStore.State.STOPPED) {
                    stopSelf()
                }
            }
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        releasePlaybackResources()
        exitForegroundIfNeeded()
        super.onDestroy()
    }

    private fun startOrResumePlayback() {
        // Reloaded here, so a volume sent through ACTION_SET_VOLUME but never saved to preferences
        // is overwritten on each play.
        currentVolumePercent = VolumePreferenceStore.loadVolumePercent(this)

        // Refused focus leaves any player untouched and reports PAUSED.
        if (!requestAudioFocus()) {
            PlaybackStateStore.updateState(PlaybackStateStore.State.PAUSED)
            return
        }

        // Resume path: an existing player keeps its position; if volume or start throws, it is
        // released and a fresh player starts the asset from the beginning.
        val existingPlayer = mediaPlayer
        if (existingPlayer != null) {
            try {
                applyCurrentVolume()
                if (!existingPlayer.isPlaying) {
                    existingPlayer.start()
                }
                PlaybackStateStore.updateState(PlaybackStateStore.State.PLAYING)
                return
            } catch (_: Exception) {
                releaseMediaPlayer()
            }
        }

        val newPlayer = createPreparedMediaPlayer()
        // Focus is dropped and the foreground notification removed before the error is reported,
        // so nothing stays behind after stopSelf.
        if (newPlayer == null) {
            abandonAudioFocus()
            exitForegroundIfNeeded()
            PlaybackStateStore.updateError(getString(R.string.error_load_audio))
            stopSelf()
            return
        }

        // Assigned before applyCurrentVolume because that method reads the field.
        mediaPlayer = newPlayer
        applyCurrentVolume()
        try {
            newPlayer.start()
            PlaybackStateStore.updateState(PlaybackStateStore.State.PLAYING)
        } catch (_: Exception) {
            releasePlaybackResources()
            exitForegroundIfNeeded()
            PlaybackStateStore.updateError(getString(R.string.error_playback))
            stopSelf()
        }
    }

    /**
     * Shared by the PAUSE action and focus loss; the reported state depends on whether a player
     * exists: PAUSED when one is held, STOPPED when none was created or it was already released.
     */
    private fun pausePlayback(abandonFocus: Boolean) {
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
            if (abandonFocus) {
                abandonAudioFocus()
            }
            if (mediaPlayer != null) {
                PlaybackStateStore.updateState(PlaybackStateStore.State.PAUSED)
            } else {
                PlaybackStateStore.updateState(PlaybackStateStore.State.STOPPED)
            }
        } catch (_: Exception) {
            releasePlaybackResources()
            exitForegroundIfNeeded()
            PlaybackStateStore.updateError(getString(R.string.error_playback))
            stopSelf()
        }
    }

    /**
     * notifyAppExitRequested also sets the stored state to STOPPED, so the flag only chooses
     * whether listeners get the exit callback or a STOPPED state change.
     */
    private fun stopAllAndExit(notifyActivityExit: Boolean) {
        releasePlaybackResources()
        exitForegroundIfNeeded()
        if (notifyActivityExit) {
            PlaybackStateStore.notifyAppExitRequested()
        } else {
            PlaybackStateStore.updateState(PlaybackStateStore.State.STOPPED)
        }
        stopSelf()
    }

    /**
     * Builds and synchronously prepares the player; on any exception the half-built player is
     * released and null returned, so callers get either a ready player or null.
     */
    private fun createPreparedMediaPlayer(): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(buildAudioAttributes())
            // Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
            // permission.
            player.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            // Without looping, the completion listener fires when the track ends.
            player.isLooping = false

            // use closes the asset descriptor after setDataSource; the offset and length select
            // the asset's bytes inside the package file.
            assets.openFd(ASSET_AUDIO_FILE).use { afd ->
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }

            // The end of the track shuts the service down and asks the app to exit, exactly like
            // ACTION_STOP_AND_EXIT.
            player.setOnCompletionListener {
                stopAllAndExit(notifyActivityExit = true)
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards.
            player.setOnErrorListener { _, _, _ ->
                releasePlaybackResources()
                exitForegroundIfNeeded()
                PlaybackStateStore.updateError(getString(R.string.error_playback))
                stopSelf()
                true
            }
            // Blocks the calling thread until the data source is ready to play.
            player.prepare()
            player
        } catch (_: Exception) {
            try {
                player.release()
            } catch (_: Exception) {
            }
            null
        }
    }

    /**
     * Gain follows the squared curve, e.g. 50 percent gives 0.25; with no player this does
     * nothing, and the percent is applied once a player exists.
     */
    private fun applyCurrentVolume() {
        val volume = VolumePreferenceStore.percentToGain(currentVolumePercent)
        try {
            mediaPlayer?.setVolume(volume, volume)
        } catch (_: Exception) {
        }
    }

    private fun buildAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
    }

    private fun requestAudioFocus(): Boolean {
        if (hasAudioFocus) {
            return true
        }

        // Without an AudioManager, focus is treated as granted.
        val manager = audioManager ?: return true
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(buildAudioAttributes())
            .setAcceptsDelayedFocusGain(false)
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build()
        val result = manager.requestAudioFocus(request)
        // Stored even when refused, so abandonAudioFocus can still release the request.
        audioFocusRequest = request
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return hasAudioFocus
    }

    /**
     * Local focus state is always cleared, even if the manager call throws or no request was
     * stored.
     */
    private fun abandonAudioFocus() {
        val manager = audioManager
        val request = audioFocusRequest
        if (manager != null && request != null) {
            try {
                manager.abandonAudioFocusRequest(request)
            } catch (_: Exception) {
            }
        }

        hasAudioFocus = false
        audioFocusRequest = null
    }

    /**
     * Player first, then focus, so no audio plays after focus is given back.
     */
    private fun releasePlaybackResources() {
        releaseMediaPlayer()
        abandonAudioFocus()
    }

    private fun releaseMediaPlayer() {
        val player = mediaPlayer
        mediaPlayer = null
        if (player != null) {
            try {
                if (player.isPlaying) {
                    player.stop()
                }
            } catch (_: Exception) {
            }
            try {
                player.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Low importance with no sound, vibration, lights or badge keeps the ongoing playback
     * notification silent.
     */
    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun enterForeground() {
        // Repeated play actions do not rebuild or repost the notification.
        if (isInForeground) {
            return
        }

        val notification = buildMinimalNotification()
        // The overload taking a foreground service type exists from Android Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        isInForeground = true
    }

    private fun exitForegroundIfNeeded() {
        if (isInForeground) {
            // STOP_FOREGROUND_REMOVE also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            isInForeground = false
        }
    }

    private fun buildMinimalNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_music)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(contentPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Tracks whether startForeground is in effect, so enterForeground and exitForegroundIfNeeded
     * can be called any number of times.
     */
    private var isInForeground = false

    companion object {
        /**
         * Actions that other components put in intents for onStartCommand.
         */
        const val ACTION_PLAY_OR_RESUME = "com.example.simplesleepmusic.action.PLAY_OR_RESUME"
        const val ACTION_PAUSE = "com.example.simplesleepmusic.action.PAUSE"
        const val ACTION_STOP_AND_EXIT = "com.example.simplesleepmusic.action.STOP_AND_EXIT"
        const val ACTION_SET_VOLUME = "com.example.simplesleepmusic.action.SET_VOLUME"
        const val EXTRA_VOLUME_PERCENT = "extra_volume_percent"

        private const val ASSET_AUDIO_FILE = "001.mp3"
        private const val NOTIFICATION_CHANNEL_ID = "simple_sleep_music_playback"
        private const val NOTIFICATION_ID = 1001
    }
}
