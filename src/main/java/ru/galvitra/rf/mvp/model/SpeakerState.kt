/*
 * Lists the playback states a speaker can be in, plus a request state.
 */
package ru.galvitra.rf.mvp.model

enum class SpeakerState {
	STOPPED,
	PLAYED,
	PAUSED,
	REQUEST,
}
