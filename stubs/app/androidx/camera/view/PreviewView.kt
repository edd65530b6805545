// Stand-in for CameraX's androidx.camera.view.PreviewView (androidx.camera:camera-view), written for
// the JVM/Robolectric build. It is not the real library: only the members this app calls. It is a
// FrameLayout holding an ImageView that shows the pictures its surfaceProvider receives.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    private val picture = ImageView(context)

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            picture.scaleType =
                if (value == ScaleType.FILL_CENTER) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        }

    /** Pass to Preview.setSurfaceProvider; shows each picture (called on the main thread). */
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { picture.setImageBitmap(it) }

    init {
        addView(picture, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        scaleType = ScaleType.FILL_CENTER
    }
}
