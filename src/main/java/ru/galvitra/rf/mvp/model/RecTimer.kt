package ru.galvitra.rf.mvp.model

class RecTimer {
    var millisecondTime: Long = 0
    var startTime: Long = 0
    var timeBuff: Long = 0
    var updateTime: Long = 0
    var seconds: Int = 0
    var minutes: Int = 0
    var milliSeconds: Int = 0
    var isRunning: Boolean = false

    /**
     * Zeroes every counter and clears isRunning, returning the timer to its initial state.
     */
    fun reset() {
        millisecondTime = 0
        startTime = 0
        timeBuff = 0
        updateTime = 0
        seconds = 0
        minutes = 0
        milliSeconds = 0
        isRunning = false
    }
}
