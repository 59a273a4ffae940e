/*
 * Smooth scrolling goes through a LinearSmoothScroller that takes MILLISECONDS_PER_INCH per inch,
 * so the time per pixel is 5 / densityDpi. At 440 dpi that is about 0.011 ms per pixel.
 */
package ru.galvitra.rf.mvp.utils

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager whose smooth scroll runs faster than the default one.
 */
class SpeedyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    companion object {
        /**
         * This is the time in milliseconds to scroll one inch. A lower value scrolls faster.
         */
        private const val MILLISECONDS_PER_INCH = 5f
    }
}
