/*
 * Shows a very large photo in a full-screen, zoomable, tiled dialog and suspends the caller until
 * the user picks one of the offered copy sizes or closes the dialog. The layout stacks a toolbar
 * holding Done and a size line, an explanatory note and a row of copy buttons, then an image frame
 * that fills the remaining height. Copy buttons record their index and dismiss the dialog. The
 * dismiss listener is the single point that resumes the coroutine, with that index or −1. EXIF
 * orientation drives the displayed dimensions, the view's rotation and its mirroring.
 */
package com.syritor

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syritor.core.LargePhoto
import com.syritor.core.PhotoCopy
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.davemorrissey.labs.subscaleview.decoder.CompatDecoderFactory
import com.davemorrissey.labs.subscaleview.decoder.SkiaImageRegionDecoder
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Viewer for pictures too large to edit whole. */
object LargePhotoViewer {
    /** Shows [photo] and returns the index of the copy selected, or −1 when dismissed. */
    suspend fun show(activity: Activity, uri: Uri, photo: LargePhoto): Int =
        suspendCancellableCoroutine { continuation ->
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.BLACK)
            }
            val toolbar = LinearLayout(activity).apply { gravityCenterVertical() }
            // EXIF orientations 5–8 swap the stored width and height.
            val sensorRotated = photo.orientation in 5..8
            val displayWidth = if (sensorRotated) photo.height else photo.width
            val displayHeight = if (sensorRotated) photo.width else photo.height
            val dimensions = "$displayWidth × $displayHeight"
            // Rounds to one decimal place. For example, 4000 × 3000 = 12,000,000, divided by 1e5
            // gives 120, then 12.0 MP. Widening to Long keeps the product from overflowing Int,
            // and rotation does not change it.
            val megapixels = Math.round(photo.width.toLong() * photo.height / 1e5) / 10.0
            val status = TextView(activity).apply {
                text = "Original $dimensions · $megapixels MP"
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            }
            val photoView = SubsamplingScaleImageView(activity).apply {
                contentDescription = "Original photo, $dimensions pixels"
                setRegionDecoderFactory(
                    CompatDecoderFactory(SkiaImageRegionDecoder::class.java, Bitmap.Config.ARGB_8888),
                )
                // Caps each decoded tile at 1024 px a side, which bounds the memory used by any
                // one tile.
                setMaxTileSize(1024)
                maxScale = 4f
                // Double-tap goes to scale 1, the same actual-pixels target as the 1:1 toggle
                // below.
                setDoubleTapZoomScale(1f)
            }
            toolbar.addView(
                Button(activity).apply {
                    text = "Done"
                    setOnClickListener { dialog.dismiss() }
                },
            )
            toolbar.addView(
                status,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            root.addView(
                toolbar,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            val notePadding = (12f * activity.resources.displayMetrics.density).toInt()
            // Each mirrored orientation shares the rotation of its unmirrored partner, for example
            // 6 and 5 both give 90. The horizontal flip is applied separately just below.
            photoView.orientation = when (photo.orientation) {
                6, 5 -> SubsamplingScaleImageView.ORIENTATION_90
                3, 4 -> SubsamplingScaleImageView.ORIENTATION_180
                8, 7 -> SubsamplingScaleImageView.ORIENTATION_270
                else -> SubsamplingScaleImageView.ORIENTATION_0
            }
            // Mirrored EXIF orientations are flipped horizontally.
            if (photo.orientation in listOf(2, 4, 5, 7)) photoView.scaleX = -1f

            // Stays −1 unless a copy button sets it before dismissing. The dismiss listener reads
            // it.
            var selectedCopy = -1
            val note = TextView(activity).apply {
                text =
                    "Larger than Cabin Photos edits whole on this device " +
                        "(${photo.wholePixels / 1_000_000} MP, 16,384 px a side). " +
                        "Choose a copy to edit; the original file is not changed."
                setTextColor(Color.WHITE)
                setPadding(notePadding, 0, notePadding, notePadding / 2)
            }
            root.addView(
                note,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            val exportActions = LinearLayout(activity).apply {
                setPadding(notePadding / 2, 0, notePadding / 2, 0)
            }
            // Adds one equal-width button per entry in copySizes. The returned index is a position
            // in that list, so an empty list leaves no buttons and the result is always −1.
            photo.copySizes.forEachIndexed { index, edge ->
                exportActions.addView(
                    Button(activity).apply {
                        text = "Edit ${PhotoCopy.words(edge)} copy"
                        isAllCaps = false
                        // Derives the tag from the index so each button can be looked up by its
                        // position.
                        tag = "large-photo-copy-$index"
                        setOnClickListener {
                            // Assigned before dismiss() because dismissing runs the listener that
                            // resumes with this value.
                            selectedCopy = index
                            dialog.dismiss()
                        }
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
            root.addView(
                exportActions,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )

            val frame = FrameLayout(activity)
            frame.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Toggles between actual pixels (1:1) and fitting the photo.
            val scaleToggle = Button(activity).apply {
                text = "1:1"
                contentDescription = "Zoom to actual pixels"
                setOnClickListener {
                    // The 0.99 threshold absorbs float error near scale 1. Below it, the view
                    // zooms to actual pixels around the current centre. Otherwise it resets to
                    // fit.
                    if (photoView.scale < 0.99f) {
                        photoView.setScaleAndCenter(1f, photoView.center)
                        text = "Fit"; contentDescription = "Fit photo"
                    } else {
                        photoView.resetScaleAndCenter()
                        text = "1:1"; contentDescription = "Zoom to actual pixels"
                    }
                }
            }
            // Keeps the toggle's label in step when the scale changes by pinch or double-tap,
            // using the same 0.99 threshold.
            photoView.setOnStateChangedListener(object : SubsamplingScaleImageView.DefaultOnStateChangedListener() {
                override fun onScaleChanged(newScale: Float, origin: Int) {
                    scaleToggle.text = if (newScale < 0.99f) "1:1" else "Fit"
                    scaleToggle.contentDescription =
                        if (newScale < 0.99f) "Zoom to actual pixels" else "Fit photo"
                }
            })
            frame.addView(scaleToggle, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.BOTTOM,
            ))
            // A zero height with weight 1 gives the frame all the height left after the other
            // rows.
            root.addView(frame, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
            ))

            dialog.setContentView(root)
            // Every close path comes through here: Done, a copy button, back or cancellation. The
            // isActive check prevents a second resume, and a resume after the coroutine was
            // cancelled.
            dialog.setOnDismissListener {
                photoView.recycle()
                if (continuation.isActive) continuation.resume(selectedCopy)
            }
            photoView.setOnImageEventListener(object : SubsamplingScaleImageView.DefaultOnImageEventListener() {
                // Load errors only change the status text. The dialog stays open until the user
                // dismisses it.
                override fun onImageLoadError(e: Exception) {
                    status.text = "Could not display photo"
                }

                override fun onTileLoadError(e: Exception) {
                    status.text = "Could not load photo detail"
                }
            })
            dialog.show()
            // Called after show() so the full-screen size applies to the created window.
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Tiled decoding loads only the visible regions.
            photoView.setImage(ImageSource.uri(uri).tiling(true))
            // Cancellation handlers may run off the main thread, so dismissal is posted to the UI
            // thread. The dismiss listener then recycles the view but skips resuming.
            continuation.invokeOnCancellation { activity.runOnUiThread { dialog.dismiss() } }
        }

    private fun LinearLayout.gravityCenterVertical() {
        gravity = Gravity.CENTER_VERTICAL
    }
}
