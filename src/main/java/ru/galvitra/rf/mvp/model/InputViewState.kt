/*
 * Phases of the question input area: recording, recorded, or text input.
 */
package ru.galvitra.rf.mvp.model

enum class InputViewState {
    RECORDING,
    RECORDED,
    INPUT,
}
