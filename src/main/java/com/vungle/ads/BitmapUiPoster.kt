package com.vungle.ads

import android.graphics.Bitmap
import android.widget.ImageView

import com.telsavia.obsdroidcam.UiThreadUtil

/**
 * Sets the received bitmap on the image view, on the UI thread.
 */
class BitmapUiPoster(private val imageView: ImageView?) : (Bitmap) -> Unit {
    override operator fun invoke(bitmapDrawable: Bitmap) {
        // With no view, the call does nothing and the bitmap is dropped.
        if (imageView != null) {
            // The image view is updated only on the UI thread.
            UiThreadUtil.runOnUiThread {
                imageView.setImageBitmap(bitmapDrawable)
            }
        }
    }
}
