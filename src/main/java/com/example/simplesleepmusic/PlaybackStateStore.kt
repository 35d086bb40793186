/*
 * Holds the process-wide playback state that the service writes and listeners observe. Writers may
 * run on any thread: the fields are volatile, and every callback is posted to the main looper, so
 * listeners run on the main thread in post order. Each new listener gets the current state
 * replayed once.
 */
package com.example.simplesleepmusic

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

object PlaybackStateStore {
    enum class State {
        STOPPED,
        PLAYING,
        PAUSED,
        ERROR
    }

    interface Listener {
        fun onStateChanged(state: State, errorMessage: String?)
        fun onAppExitRequested()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets listeners remove themselves during forEach and ignores duplicate adds.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile
    var currentState: State = State.STOPPED
        private set

    @Volatile
    var lastErrorMessage: String? = null
        private set

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // The state is read when the replay runs, so a write posted before it can't be followed by
        // an older snapshot; the contains check skips it if the listener was removed first.
        mainHandler.post {
            if (listeners.contains(listener)) {
                listener.onStateChanged(currentState, lastErrorMessage)
            }
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun updateState(newState: State) {
        currentState = newState
        lastErrorMessage = null
        dispatchState(newState, null)
    }

    fun updateError(message: String) {
        currentState = State.ERROR
        lastErrorMessage = message
        dispatchState(State.ERROR, message)
    }

    fun notifyAppExitRequested() {
        // Sets STOPPED without calling onStateChanged; listeners only receive onAppExitRequested.
        currentState = State.STOPPED
        lastErrorMessage = null
        mainHandler.post {
            listeners.forEach { it.onAppExitRequested() }
        }
    }

    private fun dispatchState(state: State, errorMessage: String?) {
        mainHandler.post {
            listeners.forEach { it.onStateChanged(state, errorMessage) }
        }
    }
}
