/*
 * Persists the chosen volume as a 0 to 100 percent in private shared preferences and converts a
 * percent to MediaPlayer gain. Reads and writes clamp out-of-range values and return the default
 * or false instead of throwing.
 */
package com.example.simplesleepmusic

import android.content.Context

object VolumePreferenceStore {
    const val MIN_VOLUME_PERCENT = 0
    const val MAX_VOLUME_PERCENT = 100
    const val VOLUME_STEP_PERCENT = 5
    const val DEFAULT_VOLUME_PERCENT = 50

    private const val PREF_NAME = "simple_sleep_music_prefs"
    private const val KEY_VOLUME_PERCENT = "volume_percent"

    fun loadVolumePercent(context: Context): Int {
        return try {
            context.applicationContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_VOLUME_PERCENT, DEFAULT_VOLUME_PERCENT)
                .coerceIn(MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT)
        } catch (_: Exception) {
            DEFAULT_VOLUME_PERCENT
        }
    }

    /**
     * commit writes synchronously and returns whether it succeeded, so the caller blocks on disk;
     * e.g. -5 is stored as 0.
     */
    fun saveVolumePercent(context: Context, percent: Int): Boolean {
        val safeValue = percent.coerceIn(MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT)
        return try {
            context.applicationContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_VOLUME_PERCENT, safeValue)
                .commit()
        } catch (_: Exception) {
            false
        }
    }

    // Squared curve so low percentages give finer control over quiet levels.
    fun percentToGain(percent: Int): Float {
        // Worked values: 50 gives 0.5 squared, 0.25; 10 gives 0.01; 100 gives 1.0.
        val normalized = percent.coerceIn(MIN_VOLUME_PERCENT, MAX_VOLUME_PERCENT) / 100f
        return normalized * normalized
    }
}
