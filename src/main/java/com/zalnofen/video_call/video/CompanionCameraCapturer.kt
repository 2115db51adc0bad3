/*
 * Picks one front and one back camera that can output ImageFormat.PRIVATE frames, then wraps a
 * Camera2Capturer that starts on the front one and toggles between the two. The init block must
 * run in this order: the camera service is fetched first because the support check reads it,
 * enumeration then sets the ids, and only then is the capturer built. The capturer is built last
 * because currentCameraId falls back to frontCameraId while the capturer is still null. Capturer
 * events are only written to the integrator's logs.
 */
package com.zalnofen.video_call.video

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import com.zalnofen.video_call.integration.TelehealthIntegrator.appendErrorLog
import com.zalnofen.video_call.integration.TelehealthIntegrator.appendInfoLog
import com.twilio.video.Camera2Capturer
import com.twilio.video.VideoCapturer
import tvi.webrtc.Camera2Enumerator

private val TAG = CompanionCameraCapturer::class.java.name

class CompanionCameraCapturer(context: Context) {

    private var backCameraId: String? = null
    private var frontCameraId: String? = null

    private val camera2Listener = object : Camera2Capturer.Listener {

        override fun onFirstFrameAvailable() {
            appendInfoLog(TAG, "onFirstFrameAvailable")
        }

        override fun onCameraSwitched(newCameraId: String) {
            appendInfoLog(
                TAG,
                "onCameraSwitched: newCameraId = $newCameraId"
            )
        }

        override fun onError(camera2CapturerException: Camera2Capturer.Exception) {
            appendErrorLog(TAG, camera2CapturerException.toString())
        }
    }

    private var cameraManager: CameraManager? = null
    private var camera2Capturer: Camera2Capturer? = null

    init {
        this.cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
        this.enumerateCameras(context)
        this.camera2Capturer = Camera2Capturer(context, this.currentCameraId, this.camera2Listener)
    }

    /**
     * Before the capturer exists this returns the front id, so a device with no supported front
     * camera fails here during construction.
     */
    val currentCameraId: String
        get() = if (this.camera2Capturer == null) {
            this.frontCameraId!!
        } else
            this.camera2Capturer!!.cameraId

    val videoCapturer: VideoCapturer
        get() = this.camera2Capturer!!

    fun isUsingFrontCamera() = this.currentCameraId == this.frontCameraId

    /**
     * Toggles by comparing against frontCameraId; if no supported back camera was found, the first
     * switch from the front throws on backCameraId!!.
     */
    fun switchCamera() {
        if (this.isUsingFrontCamera()) {
            camera2Capturer!!.switchCamera(backCameraId!!)
        } else {
            camera2Capturer!!.switchCamera(frontCameraId!!)
        }
    }

    /**
     * If several ids face the same way, the last one listed wins, since each match overwrites the
     * stored id.
     */
    private fun enumerateCameras(context: Context) {
        val camera2Enumerator = Camera2Enumerator(context)
        for (cameraId in camera2Enumerator.deviceNames) {
            appendInfoLog(TAG,"cameraId: $cameraId")
            if (!isCameraIdSupported(cameraId)) {
                appendInfoLog(TAG,"cameraId not supported: $cameraId")
            } else {
                if (camera2Enumerator.isFrontFacing(cameraId)) {
                    appendInfoLog(TAG,"front-facing cameraId: $cameraId")
                    this.frontCameraId = cameraId
                }
                if (camera2Enumerator.isBackFacing(cameraId)) {
                    appendInfoLog(TAG,"back-facing cameraId: $cameraId")
                    this.backCameraId = cameraId
                }
            }
        }
    }

    /**
     * A lookup failure, a missing manager or a missing stream map all count as unsupported instead
     * of propagating an error.
     */
    private fun isCameraIdSupported(cameraId: String): Boolean {
        val cameraCharacteristics: CameraCharacteristics?
        try {
            cameraCharacteristics = cameraManager?.getCameraCharacteristics(cameraId)
        } catch (e: Exception) {
            appendErrorLog(TAG, e.message)
            e.printStackTrace()
            return false
        }

        val streamConfigurationMap: StreamConfigurationMap? =
            cameraCharacteristics?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

        return streamConfigurationMap?.isOutputSupportedFor(ImageFormat.PRIVATE) ?: false
    }
}
