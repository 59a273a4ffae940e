package eightbitlab.com.blurview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Stand-in for BlurView, a renderer no registry serves: a plain overlay in the overlay colour that does not blur.
 */
class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setupWith(root: ViewGroup) = this
    fun setFrameClearDrawable(drawable: Drawable?) = this
    fun setBlurAlgorithm(algorithm: RenderScriptBlur) = this
    fun setBlurRadius(radius: Float) = this
    fun setOverlayColor(color: Int) = apply { setBackgroundColor(color) }
    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean) = this
}

/** Stand-in for BlurView's blur algorithm: it holds nothing and blurs nothing. */
class RenderScriptBlur(context: Context)
