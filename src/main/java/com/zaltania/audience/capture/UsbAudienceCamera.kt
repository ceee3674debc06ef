/*
 * Drives a USB UVC webcam from authorization through NV21 preview frames, runs on-device face
 * detection on a sampled subset of those frames and reports face boxes, normalized to 0..1, to a
 * Listener. Each start builds a Run that holds the detector, the camera helper and the timing
 * state. Every helper callback, timer and detection result first checks that its Run is still the
 * active one, so events from a released session are dropped. Control moves from start to device
 * selection, device open, size negotiation and beginFrames, then to receive for each frame, with
 * detection results handled on the main thread. Failures and timeouts go through fail, which
 * releases the Run and calls onUnavailable only while that Run is current.
 */
package com.zaltania.audience.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.herohan.uvcapp.CameraException
import com.herohan.uvcapp.CameraHelper
import com.herohan.uvcapp.ICameraHelper
import com.serenegiant.usb.Size
import com.serenegiant.utils.UVCUtils
import com.zaltania.audience.core.CapturedFaces
import com.zaltania.audience.core.FaceObservation
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.math.abs

/**
 * Owns the complete USB life cycle: device authorization, UVC session, frame callback,
 * local detection and release of all native/ML resources.
 */
class UsbAudienceCamera(
    context: Context,
    private val listener: Listener,
    private val sampleIntervalMs: Long = 500L,
    private val rotationDegrees: Int = 0,
) {
    /**
     * onFaces is delivered on the main thread through mainExecutor. onUnavailable means the Run
     * has already been released, so measuring again needs a new start.
     */
    interface Listener {
        fun onStatus(message: String)
        fun onFaces(frame: CapturedFaces)
        fun onUnavailable(message: String)
    }

    /**
     * The interval limits detection to at most one frame per interval, so 200 ms allows five
     * frames per second at most. Rotation must be a right angle because it is passed to InputImage
     * and decides whether width and height swap.
     */
    init {
        require(sampleIntervalMs >= 200L) { "sampleIntervalMs must be at least 200" }
        require(rotationDegrees in setOf(0, 90, 180, 270)) { "Invalid camera rotation" }
    }

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Adapts the handler so detector task listeners run on the main thread, where fail and the
     * Run's timestamps are handled.
     */
    private val mainExecutor = Executor { command -> main.post(command) }
    /**
     * Only this Run's callbacks are honored. It is volatile because receive reads it through
     * isCurrent on the frame callback thread.
     */
    @Volatile private var active: Run? = null

    /**
     * All checks run before anything is created, so an early return leaves nothing to release. A
     * second start while a Run is active does nothing.
     */
    fun start() = onMain {
        if (active != null) return@onMain
        // retiringDetector lives in the companion object, so this blocks start on every instance
        // while any released Run still has a detection in flight.
        if (retiringDetector != null) {
            listener.onUnavailable("O detector anterior ainda está encerrando. Aguarde; se persistir, feche e reabra o aplicativo.")
            return@onMain
        }
        if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            listener.onUnavailable("O Android deste aparelho não informa suporte a USB Host.")
            return@onMain
        }
        if (appContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.onUnavailable("Conceda a permissão de câmera na tela do aplicativo.")
            return@onMain
        }

        try {
            UVCUtils.init(appContext)
            // Tracking is enabled so trackingId stays stable across sampled frames. A minimum size
            // of 0.08 skips faces narrower than about 51 px on a 640-wide image.
            val fastDetector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .setMinFaceSize(0.08f)
                    .enableTracking()
                    .build(),
            )
            // The Run becomes active before the helper is built, so callbacks fired during setup
            // pass isCurrent and both catch branches can release it.
            val run = Run(fastDetector)
            active = run
            val camera = CameraHelper()
            run.helper = camera
            camera.videoCaptureConfig = camera.videoCaptureConfig.setAudioCaptureEnable(false)
            camera.setStateCallback(stateCallback(run))
            listener.onStatus("Aguardando webcam USB UVC. Autorize o acesso USB quando solicitado.")
            // Selects a video device that is already attached. Otherwise onAttach selects one
            // later, and select ignores every device after the first.
            camera.deviceList?.firstOrNull(::isVideoDevice)?.let { select(run, it) }
        } catch (unsupported: LinkageError) {
            active?.let(::release)
            listener.onUnavailable("Biblioteca USB incompatível com a arquitetura deste Android.")
        } catch (failure: Exception) {
            active?.let(::release)
            listener.onUnavailable("Não foi possível iniciar a câmera e o detector local.")
        }
    }

    fun stop() = onMain {
        active?.let(::release)
    }

    /**
     * Bound to a single Run. Each handler filters by currentDevice, so events from other USB
     * devices or from older Runs have no effect.
     */
    private fun stateCallback(run: Run) = object : ICameraHelper.StateCallback {
        override fun onAttach(device: UsbDevice) {
            if (isVideoDevice(device)) select(run, device)
        }

        override fun onDeviceOpen(device: UsbDevice, isFirstOpen: Boolean) {
            if (!currentDevice(run, device)) return
            // Starts the clock the watchdog uses until frames become ready.
            run.openedAtMs = SystemClock.elapsedRealtime()
            // Initial request: frame type 7 (MJPEG), 640x480 at 30 fps
            run.helper?.openCamera(Size(7, 640, 480, 30, arrayListOf(30)))
            // The watchdog starts only once the device is open, so the wait for USB authorization
            // is not timed.
            scheduleWatchdog(run)
        }

        override fun onCameraOpen(device: UsbDevice) {
            if (!currentDevice(run, device)) return
            val camera = run.helper ?: return
            val initialSize = camera.previewSize
            if (initialSize == null) {
                fail(run, "A webcam não informou uma resolução válida.")
                return
            }
            // If no listed size passes safeSize, the size the camera reports is kept, but it must
            // still pass the check below.
            val selectedSize = chooseSize(camera.supportedSizeList.orEmpty()) ?: initialSize
            if (!safeSize(selectedSize)) {
                fail(run, "A webcam não oferece uma resolução adequada ao processamento local.")
                return
            }
            // A changed size is polled through awaitSize instead of being assumed to have taken
            // effect.
            if (!sameSize(initialSize, selectedSize)) {
                camera.previewSize = selectedSize
                awaitSize(run, selectedSize, SystemClock.elapsedRealtime())
            } else {
                beginFrames(run, initialSize)
            }
        }

        // Each closing, detaching, cancelled or error event for the selected device ends the Run
        // with its own message.
        override fun onCameraClose(device: UsbDevice) {
            if (currentDevice(run, device)) fail(run, "A câmera foi fechada. Inicie novamente para medir.")
        }

        override fun onDeviceClose(device: UsbDevice) {
            if (currentDevice(run, device)) fail(run, "A conexão com a webcam foi interrompida.")
        }

        override fun onDetach(device: UsbDevice) {
            if (currentDevice(run, device)) fail(run, "Webcam USB desconectada. A medição foi encerrada.")
        }

        override fun onCancel(device: UsbDevice) {
            if (currentDevice(run, device)) fail(run, "A autorização de acesso à webcam USB foi negada.")
        }

        override fun onError(device: UsbDevice, error: CameraException) {
            if (currentDevice(run, device)) {
                fail(run, "Não foi possível abrir a webcam. Verifique a conexão e o uso por outro aplicativo.")
            }
        }
    }

    /**
     * Only the first device per Run is used. Its id is recorded so currentDevice can match later
     * callbacks.
     */
    private fun select(run: Run, device: UsbDevice) {
        if (!isCurrent(run) || run.selectedDeviceId != null) return
        run.selectedDeviceId = device.deviceId
        listener.onStatus("Webcam encontrada. Aguardando autorização USB e abertura.")
        run.helper?.selectDevice(device)
    }

    /**
     * Polls on main every 100 ms with a fixed startedAt. If polling begins at 10,000 ms and the
     * size still differs at 13,000 ms, the Run fails.
     */
    private fun awaitSize(run: Run, requested: Size, startedAt: Long) {
        if (!isCurrent(run)) return
        val current = run.helper?.previewSize
        when {
            current == null -> fail(run, "A webcam recusou a configuração de captura.")
            sameSize(current, requested) -> beginFrames(run, current)
            SystemClock.elapsedRealtime() - startedAt >= CONFIG_TIMEOUT_MS -> {
                fail(run, "A webcam não confirmou a resolução solicitada.")
            }
            else -> main.postDelayed({ awaitSize(run, requested, startedAt) }, 100L)
        }
    }

    private fun beginFrames(run: Run, size: Size) {
        // The ready guard keeps a repeated call from registering a second frame callback.
        if (!isCurrent(run) || run.ready) return
        if (!safeSize(size)) {
            fail(run, "A resolução negociada pela webcam é incompatível.")
            return
        }
        // Width and height are written before the volatile ready flag, so receive sees the
        // dimensions once it sees ready.
        run.width = size.width
        run.height = size.height
        run.ready = true
        // Both timestamps are reset so the watchdog measures from preview start, not from device
        // open.
        run.lastNativeFrameMs = SystemClock.elapsedRealtime()
        run.lastDetectionMs = run.lastNativeFrameMs
        // Pixel format 3: NV21 frames
        run.helper?.setFrameCallback({ frame -> receive(run, frame) }, 3)
        run.helper?.startPreview()
        listener.onStatus("Captura local ativa: ${size.width} × ${size.height}, sem salvar imagens.")
    }

    /**
     * Failures here are posted to main rather than called directly, so release and listener calls
     * stay on the main thread.
     */
    private fun receive(run: Run, nativeBuffer: ByteBuffer) {
        val now = SystemClock.elapsedRealtime()
        val wallTime = System.currentTimeMillis()
        if (!isCurrent(run) || !run.ready) return
        // NV21 uses 12 bits per pixel. At 640×480 that is 307,200 luma bytes plus 153,600 chroma
        // bytes, giving 460,800.
        val expectedBytes = run.width * run.height * 3 / 2
        if (nativeBuffer.remaining() != expectedBytes) {
            main.post { fail(run, "A webcam retornou um quadro incompatível com a resolução NV21 negociada.") }
            return
        }
        // Updated for every valid frame, sampled or not, so the watchdog can tell a stalled camera
        // from a busy detector.
        run.lastNativeFrameMs = now
        // Allows one detection at a time, spaced by the interval. With 500 ms and the last sample
        // at 1,000 ms, a frame at 1,400 is skipped and one at 1,500 is taken. The initial
        // lastSampleMs of -1,000,000 lets the first frame through.
        synchronized(run.lock) {
            if (run.stopped || run.inFlight || now - run.lastSampleMs < sampleIntervalMs) return
            run.inFlight = true
            run.lastSampleMs = now
        }

        // Detection finishes after this callback returns, so it gets its own copy. duplicate()
        // leaves the native buffer's position untouched.
        val privateFrame = ByteArray(expectedBytes)
        try {
            nativeBuffer.duplicate().get(privateFrame)
            val image = InputImage.fromByteArray(
                privateFrame,
                run.width,
                run.height,
                rotationDegrees,
                InputImage.IMAGE_FORMAT_NV21,
            )
            run.detector.process(image)
                .addOnCompleteListener(mainExecutor) { task ->
                    val delivered = try {
                        // A failed task reports only while the Run is current. A stale Run just
                        // falls through to the cleanup in finally.
                        if (!task.isSuccessful || !isCurrent(run)) {
                            if (isCurrent(run)) fail(run, "O detector local falhou. A medição foi encerrada.")
                            return@addOnCompleteListener
                        }
                        // At 90 or 270 degrees, boxes are in the rotated frame. A 640×480 frame at
                        // 90 is therefore normalized by 480 wide and 640 high.
                        val width = if (rotationDegrees == 90 || rotationDegrees == 270) run.height else run.width
                        val height = if (rotationDegrees == 90 || rotationDegrees == 270) run.width else run.height
                        CapturedFaces(
                            elapsedMs = now,
                            wallMs = wallTime,
                            faces = task.result.map { face ->
                                val box = face.boundingBox
                                FaceObservation(
                                    trackingId = face.trackingId,
                                    centerX = (box.exactCenterX() / width).coerceIn(0f, 1f),
                                    centerY = (box.exactCenterY() / height).coerceIn(0f, 1f),
                                    width = (box.width().toFloat() / width).coerceIn(0f, 1f),
                                    height = (box.height().toFloat() / height).coerceIn(0f, 1f),
                                    yaw = face.headEulerAngleY,
                                    pitch = face.headEulerAngleX,
                                )
                            },
                        ).also { run.lastDetectionMs = SystemClock.elapsedRealtime() }
                    } catch (resultFailure: Exception) {
                        fail(run, "Não foi possível interpretar o resultado do detector local.")
                        null
                    } finally {
                        // Runs on every path, including the early return: the copy is zeroed and
                        // the detection slot is freed.
                        privateFrame.fill(0)
                        finishFrame(run)
                    }
                    // Rechecked because fail or stop may have released the Run while the result
                    // was being built.
                    if (delivered != null && isCurrent(run)) listener.onFaces(delivered)
                }
        } catch (processingFailure: Exception) {
            privateFrame.fill(0)
            finishFrame(run)
            main.post { fail(run, "Falha ao preparar o quadro para o detector local.") }
        }
    }

    /**
     * If release happened while a frame was in flight, the detector was left open. It is closed
     * here, and clearing retiringDetector lets start proceed again.
     */
    private fun finishFrame(run: Run) = synchronized(run.lock) {
        run.inFlight = false
        if (run.stopped) {
            closeDetector(run)
            if (retiringDetector === run.detector) retiringDetector = null
        }
    }

    /**
     * Runs every second on main and reschedules itself until the Run stops or one of three
     * 15-second timeouts ends it: open to ready, no native frames, or no detection results.
     */
    private fun scheduleWatchdog(run: Run) {
        main.postDelayed({
            if (!isCurrent(run)) return@postDelayed
            val now = SystemClock.elapsedRealtime()
            when {
                !run.ready && now - run.openedAtMs >= FRAME_TIMEOUT_MS ->
                    fail(run, "A webcam não iniciou a captura. Verifique a compatibilidade USB UVC.")
                run.ready && now - run.lastNativeFrameMs >= FRAME_TIMEOUT_MS ->
                    fail(run, "A webcam parou de enviar quadros. A medição foi encerrada.")
                run.ready && now - run.lastDetectionMs >= FRAME_TIMEOUT_MS ->
                    fail(run, "O detector local parou de responder. A medição foi encerrada.")
                else -> scheduleWatchdog(run)
            }
        }, 1_000L)
    }

    /**
     * The first failure for the current Run wins. After release, isCurrent is false and later
     * calls return at once.
     */
    private fun fail(run: Run, message: String) {
        if (!isCurrent(run)) return
        release(run)
        listener.onUnavailable(message)
    }

    /**
     * stopped is set under the lock so receive cannot start new work. The detector is closed now
     * or, if a frame is in flight, handed to finishFrame. Each helper step is wrapped separately
     * so one throw does not skip the rest.
     */
    private fun release(run: Run) {
        if (active === run) active = null
        synchronized(run.lock) {
            run.stopped = true
            if (!run.inFlight) closeDetector(run) else retiringDetector = run.detector
        }
        run.helper?.let { camera ->
            runCatching { camera.setFrameCallback(null, 3) }
            runCatching { camera.stopPreview() }
            runCatching { camera.release() }
        }
        run.helper = null
    }

    /**
     * Idempotent through detectorClosed. It is always reached under run.lock, from either release
     * or finishFrame.
     */
    private fun closeDetector(run: Run) {
        if (!run.detectorClosed) {
            run.detectorClosed = true
            run.detector.close()
        }
    }

    private fun isCurrent(run: Run) = active === run && !run.stopped

    private fun currentDevice(run: Run, device: UsbDevice) =
        isCurrent(run) && run.selectedDeviceId == device.deviceId

    /**
     * Lets start and stop be called from any thread. Off the main thread, the block runs later,
     * not before the call returns.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /**
     * lastSampleMs, inFlight and detectorClosed are guarded by lock. The volatile fields are read
     * across the frame and main threads.
     */
    private class Run(val detector: FaceDetector) {
        val lock = Any()
        var helper: ICameraHelper? = null
        var selectedDeviceId: Int? = null
        var openedAtMs = 0L
        var detectorClosed = false
        @Volatile var stopped = false
        @Volatile var ready = false
        @Volatile var width = 0
        @Volatile var height = 0
        var lastSampleMs = -1_000_000L
        var inFlight = false
        @Volatile var lastNativeFrameMs = 0L
        @Volatile var lastDetectionMs = 0L
    }

    companion object {
        private const val CONFIG_TIMEOUT_MS = 3_000L
        private const val FRAME_TIMEOUT_MS = 15_000L
        /**
         * Shared by all instances of the class, not per Run.
         */
        @Volatile private var retiringDetector: FaceDetector? = null

        /**
         * Also checks each interface, for devices whose device-level class is not video.
         */
        private fun isVideoDevice(device: UsbDevice): Boolean {
            if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO) return true
            return (0 until device.interfaceCount).any {
                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO
            }
        }

        /**
         * Even dimensions are required by NV21's 2×2 chroma subsampling. The pixel cap admits
         * 1920×1080, which equals 2,073,600 exactly, but rejects 2560×1440.
         */
        private fun safeSize(size: Size) = size.width >= 320 && size.height >= 240 &&
            size.width % 2 == 0 && size.height % 2 == 0 &&
            size.width.toLong() * size.height <= 2_073_600L

        /**
         * Type and frame rate are compared too, so a mode differing only in fps still counts as a
         * change.
         */
        private fun sameSize(a: Size, b: Size) = a.width == b.width && a.height == b.height &&
            a.type == b.type && a.fps == b.fps

        /**
         * With no 640×480 entries, 800×600 (off by 172,800 pixels) beats 1280×720 (off by
         * 614,400), since both rank 2. Ties on pixel count prefer type 7.
         */
        private fun chooseSize(sizes: List<Size>): Size? {
            val compatible = sizes.filter(::safeSize)
            // Prefer 640x480 with frame type 7, then sizes closest to 640x480
            val best = compatible.minWithOrNull(
                compareBy<Size> { size ->
                    when {
                        size.width == 640 && size.height == 480 && size.type == 7 -> 0
                        size.width == 640 && size.height == 480 -> 1
                        size.width >= 480 && size.height >= 360 -> 2
                        else -> 3
                    }
                }.thenBy { size -> abs(size.width.toLong() * size.height - 640L * 480L) }
                    .thenBy { size -> if (size.type == 7) 0 else 1 },
            ) ?: return null
            // Takes the highest listed rate within 1..30, so [15, 30, 60] gives 30. An empty list
            // falls back to the size's own fps.
            val supportedRate = best.fpsList.orEmpty()
                .filter { it in 1..30 }
                .maxOrNull() ?: best.fps
            return Size(best.type, best.width, best.height, supportedRate, ArrayList(best.fpsList.orEmpty()))
        }
    }
}
