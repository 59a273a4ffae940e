package ru.galvitra.rf.mvp.model

class RecTimer {
    var MillisecondTime: Long = 0
    var StartTime: Long = 0
    var TimeBuff: Long = 0
    var UpdateTime: Long = 0
    var Seconds: Int = 0
    var Minutes: Int = 0
    var MilliSeconds: Int = 0
    var flag: Boolean = false

    /**
     * Zeroes every counter and clears flag, returning the timer to its initial state.
     */
    fun reset() {
        MillisecondTime = 0
        StartTime = 0
        TimeBuff = 0
        UpdateTime = 0
        Seconds = 0
        Minutes = 0
        MilliSeconds = 0
        flag = false
    }
}
