/*
 * Playback states of an audio clip: played, paused or stopped.
 */
package ru.galvitra.rf.mvp.model

enum class PlayingState {
    PLAYED,
    PAUSED,
    STOPPED
}
