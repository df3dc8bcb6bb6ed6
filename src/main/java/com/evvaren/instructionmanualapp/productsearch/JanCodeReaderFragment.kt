/*
 * Shows a rear-camera preview on a SurfaceView and scans EAN-13, EAN-8 and UPC-A barcodes with the
 * Play Services vision detector. Each surface change rebuilds and starts the camera source. Frames
 * go to a processor that accepts a code only if it sits in a central band. The processor then
 * switches itself off and posts the code and box to the main thread, where the overlay draws the
 * box and onDetectJanCode receives the value. Callers must call startDetection to resume after
 * each hit, and a value already reported is skipped for ten seconds of active detection time.
 */
package com.evvaren.instructionmanualapp.productsearch

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.evvaren.instructionmanualapp.R
import kotlin.math.max
import kotlin.math.min

class JanCodeReaderFragment : Fragment() {
    companion object {
        fun newInstance() = JanCodeReaderFragment()
    }

    var onCloseReader: (() -> Unit)? = null
    var onDetectJanCode: ((String) -> Unit)? = null

    private var cameraSource: CameraSource? = null
    /**
     * Detections arrive off the main thread, so the overlay update and the callback are posted to
     * the main looper before touching views.
     */
    private val janCodeDetectProcessor = JanCodeDetectProcessor { code, box, metaData ->
        Handler(Looper.getMainLooper()).post {
            boundingBoxView?.showBoundingBox(box, metaData)
            onDetectJanCode?.invoke(code)
        }
    }
    private var boundingBoxView: BoundingBoxView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_jancode_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val surfaceView = view.findViewById<SurfaceView>(R.id.surface_view)
        // The preview starts from surfaceChanged rather than surfaceCreated, so it runs only once
        // the surface has a size, and again on every later change.
        surfaceView.holder.addCallback(SurfaceCallback(::startPreview))

        // The overlay fills preview_frame, so its width and height are the targets that
        // showBoundingBox scales frame coordinates to.
        val boundingBoxView = BoundingBoxView(context)
        view.findViewById<FrameLayout>(R.id.preview_frame).addView(boundingBoxView,
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        this.boundingBoxView = boundingBoxView
    }

    /**
     * Releasing here frees the camera when the fragment leaves its host.
     */
    override fun onDetach() {
        super.onDetach()
        cameraSource?.release()
        cameraSource = null
    }

    private fun startPreview() {
        // Any earlier source is released first so a rebuilt one does not compete with it for the
        // camera.
        cameraSource?.release()
        createCameraSource()
        view?.findViewById<SurfaceView>(R.id.surface_view)?.let { surfaceView ->
            cameraSource?.start(surfaceView.holder)
        }
    }

    fun startDetection() {
        boundingBoxView?.hideBoundingBox()
        janCodeDetectProcessor.detectionStart()
    }
    fun stopDetection() {
        janCodeDetectProcessor.detectionStop()
    }

    private fun createCameraSource() {
        val barcodeDetector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.EAN_13 or Barcode.EAN_8 or Barcode.UPC_A)
            .build()

        // An unusable detector is reported through onCloseReader, but setup still continues below.
        if (!barcodeDetector.isOperational) {
            onCloseReader?.invoke()
        }
        barcodeDetector.setProcessor(janCodeDetectProcessor)

        // The back camera is requested at 1920x1080 and 2 frames per second, so the processor sees
        // about two frames a second.
        val cameraSourceBuilder = CameraSource.Builder(context, barcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setAutoFocusEnabled(true)
            .setRequestedPreviewSize(previewSize.long, previewSize.short)
            .setRequestedFps(2.0f)

        cameraSource = cameraSourceBuilder.build()
    }

    private val previewSize: PreviewSize
        get() = PreviewSize(1920, 1080)

    private data class PreviewSize(val long: Int, val short: Int)

    private class SurfaceCallback(val startPreview: () -> Unit) : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // Do Nothing
        }
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            startPreview()
        }
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Do Nothing
        }
    }

    private class JanCodeDetectProcessor(val process: (String, Rect, Frame.Metadata) -> Unit) : Detector.Processor<Barcode> {
        private enum class DetectorState(val state: Boolean) { ON(true), OFF(false) }
        private data class ScannedBarcodeData(val expiringTime: Long, val barcode: String)

        private var detectorState = DetectorState.ON

        /**
         * lastMillis and currentTime form a clock that only advances while detection is on, since
         * detectionStart resets lastMillis.
         */
        private var lastMillis: Long = 0
        private var currentTime: Long = 0
        private var scannedList: List<ScannedBarcodeData> = listOf()

        override fun release() {
            // Do Nothing
        }
        override fun receiveDetections(detector: Detector.Detections<Barcode>) {
            if (detectorState == DetectorState.OFF) {
                return
            }

            val nowMillis = System.currentTimeMillis()
            // Time spent stopped is excluded. If detection stops at 5000 and restarts at 9000, the
            // next frame adds only the time since 9000.
            currentTime += (nowMillis - lastMillis)
            lastMillis = nowMillis

            // Entries whose expiry is not yet past stay, including one expiring exactly at
            // currentTime.
            scannedList = scannedList.filter { it.expiringTime >= currentTime }

            detector.detectedItems.size().let {
                for (index in 0 until it) {
                    val barcode: Barcode = detector.detectedItems.valueAt(index)
                    if (!existInDetectionArea(barcode, detector.frameMetadata)) {
                        continue
                    }
                    if (scannedList.any { it.barcode == barcode.rawValue }) {
                        continue
                    }

                    // Detection is switched off before reporting, so frames are ignored until
                    // startDetection. The break means at most one barcode is reported per frame.
                    detectionStop()
                    process(barcode.rawValue, barcode.boundingBox, detector.frameMetadata)
                    // A value seen at currentTime 3000 stays blocked until currentTime passes
                    // 13000.
                    scannedList = scannedList.plus(ScannedBarcodeData(currentTime + 10000, barcode.rawValue))
                    break
                }
            }
        }

        fun detectionStart() {
            detectorState = DetectorState.ON
            lastMillis = System.currentTimeMillis()
        }
        fun detectionStop() {
            detectorState = DetectorState.OFF
        }

        // The barcode must lie inside the central detection area and cross its horizontal center line.
        private fun existInDetectionArea(barcode: Barcode, frameMetadata: Frame.Metadata): Boolean {
            // Example for a 1080x1920 frame: centerX 540, centerY 960, sizeX 864, sizeY 640. The
            // box needs left > 108, right < 972, top > 640 and bottom < 1280, and it must span y =
            // 960.
            val centerX = min(frameMetadata.width, frameMetadata.height) / 2
            val centerY = max(frameMetadata.width, frameMetadata.height) / 2
            val sizeX = min(frameMetadata.width, frameMetadata.height) * 4 / 5
            val sizeY = max(frameMetadata.width, frameMetadata.height) / 3

            val rect = barcode.boundingBox

            return centerX - sizeX / 2 < rect.left && rect.right < centerX + sizeX / 2
                    && centerY - sizeY / 2 < rect.top && rect.bottom < centerY + sizeY / 2
                    && rect.top < centerY && centerY < rect.bottom
        }
    }

    private class BoundingBoxView(context: Context?) : View(context) {
        private var boundingBox: Rect? = null
        private val paint = Paint().apply {
            // Translucent red, with alpha 70 of 255, so the preview stays visible under the box.
            color = Color.argb(70, 255, 0, 0)
            style = Paint.Style.FILL_AND_STROKE
        }

        /**
         * Nothing is drawn while boundingBox is null, which is the state after hideBoundingBox.
         */
        override fun onDraw(canvas: Canvas?) {
            boundingBox?.let { canvas?.drawRect(it, paint) }
        }

        fun showBoundingBox(barcodeBox: Rect, frameMetadata: Frame.Metadata) {
            // Frame coordinates are scaled to view size with integer division. With a frame width
            // of 1080 and a view width of 720, a left edge of 300 maps to 200.
            boundingBox = Rect(
                barcodeBox.left * width / frameMetadata.width,
                barcodeBox.top * height / frameMetadata.height,
                barcodeBox.right * width / frameMetadata.width,
                barcodeBox.bottom * height / frameMetadata.height
            )
            invalidate()
        }

        fun hideBoundingBox() {
            boundingBox = null
            invalidate()
        }
    }

}
