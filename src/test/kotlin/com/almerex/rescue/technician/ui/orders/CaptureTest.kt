/*
 * Tests photo, signature, voice and video capture for an order against TestBackend.stub, with
 * Robolectric shadows doing the system's part. The top-level helpers are internal and shared
 * within the package. capture writes a file into PhotoCapture.capturesDir and serves it through
 * the shadow content resolver. forgetFileProviderRoots empties FileProvider's static cache.
 * waitFor pumps the main looper. setUp signs in and clears that cache. Each test then builds an
 * order that has arrived on site through the repository. It either drives the screen through
 * MainActivity or calls the actions and OrderDetailViewModel directly, and checks upload counts
 * and order fields in the stub.
 */
package com.almerex.rescue.technician.ui.orders

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.IntSize
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.almerex.rescue.technician.MainActivity
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.util.AudioRecorder
import com.almerex.rescue.technician.util.PhotoCapture
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The system's part of a capture: the camera writes [write] into the file behind the app's
 * FileProvider uri, and the content resolver serves it back (Robolectric installs no FileProvider).
 */
internal fun capture(context: Context, uri: Uri, write: (File) -> Unit) {
    // The file is named after the uri's last segment, so the uri must point into capturesDir.
    // write runs first, so the file exists before the supplier is registered.
    val file = File(PhotoCapture.capturesDir(context), uri.lastPathSegment!!).also(write)
    // The supplier opens a new stream on every read, so the app can read the same capture more
    // than once.
    shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
}

/** What the system camera leaves behind after a photo: a JPEG. */
internal fun captureJpeg(context: Context, uri: Uri) = capture(context, uri) { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", it) }

/**
 * FileProvider keeps each authority's roots in a static cache, while every Robolectric test gets a
 * new data directory: drop an earlier test's roots.
 */
internal fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper (where the view-model's coroutines resume) until [done]. */
internal fun waitFor(done: () -> Boolean) {
    // The deadline is 20 seconds from the first call. Past it, check throws
    // IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle() runs everything already queued on the main looper. The 20 ms sleep gives work on
        // other threads time to post its results before done() is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Photos, signatures, voice and video of an order, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class CaptureTest {
    /**
     * An empty compose rule launches no activity: the photo test launches MainActivity itself, and
     * the others use no screen at all.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * A getter, so every read returns the current test's application.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val stub get() = TestBackend.stub

    @Before fun setUp() {
        TestBackend.signIn()
        // This must happen before any FileProvider.getUriForFile call in the test, or roots from
        // an earlier data directory are used.
        forgetFileProviderRoots()
    }

    /** A fresh onsite order of tech01, driven to the rescue point (signatures need an arrival). */
    private fun arrivedOrder(): String {
        // The order is in the "onsite" branch. It is accepted, gets a contact note, departs, then
        // arrives with the plate confirmed. getOrThrow fails the test at the first step the
        // backend refuses.
        val no = stub.dispatchNewOrder("tech01", "onsite")
        runBlocking {
            val repo = ServiceLocator.repository
            repo.reportEvent(no, WorkEventRequest("accept")).getOrThrow()
            repo.saveContact(no, "确认故障、位置，约二十分钟到").getOrThrow()
            repo.reportEvent(no, WorkEventRequest("depart")).getOrThrow()
            repo.reportEvent(no, WorkEventRequest("arrive", plateConfirmed = true)).getOrThrow()
        }
        return no
    }

    /**
     * bind starts loading. The view model is returned only once both order and photoReqs are
     * loaded, since the upload checks read them.
     */
    private fun detailOf(no: String) = OrderDetailViewModel(ServiceLocator.repository).apply {
        bind(no)
        waitFor { order != null && photoReqs != null }
    }

    @Test
    fun photoTakenForRequirementTurnsItDone() {
        val no = arrivedOrder()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // The push_order_no extra makes MainActivity open this order's detail directly.
        val scenario = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("push_order_no", no))
        rule.waitUntil(15_000) { rule.onAllNodesWithText("添加照片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("添加照片").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("车牌照片").fetchSemanticsNodes().isNotEmpty() }
        // The first 「添加」 cell is the plate's: step 1 comes first and plate is its first item.
        rule.onAllNodesWithText("添加")[0].performClick()

        // The order matters here. First the camera intent is read off the shadow, then the JPEG is
        // written to its EXTRA_OUTPUT uri, and only then is RESULT_OK delivered, so the file
        // exists when the app handles the result.
        scenario.onActivity { activity ->
            val camera = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
            @Suppress("DEPRECATION")
            captureJpeg(activity, camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("已拍").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one photo upload must have happened, and it is stored under photo_key "plate".
        assertEquals(1, stub.uploadCounts(no)["photo"])
        assertTrue(stub.order(no)!!.getAsJsonArray("photos").any { it.asJsonObject.get("photo_key")?.asString == "plate" })
        scenario.close()
    }

    @Test
    fun confirmedSignatureIsUploaded() {
        val vm = detailOf(arrivedOrder())
        val error = mutableStateOf<String?>(null)
        // One stroke of three points, all inside the 300×150 canvas given below.
        val strokes = mutableStateOf(listOf(listOf(Offset(10f, 20f), Offset(120f, 80f), Offset(260f, 30f))))
        // The confirm action is built and invoked at once; a non-null error would mean the
        // signature was rejected before upload.
        SignatureDialogConfirmAction(context, { vm.uploadSign(it, "owner_sign") }, strokes, mutableStateOf(IntSize(300, 150)), error)()
        assertNull(error.value)
        // After the owner signature uploads, only the technician's signature is still missing.
        waitFor { vm.missingSignatures() == listOf("技师签名") }
        assertEquals(1, stub.uploadCounts(vm.orderNo!!)["sign"])
    }

    @Test
    fun stoppedRecordingIsUploadedWithItsDuration() {
        val vm = detailOf(arrivedOrder())
        val recorder = AudioRecorder(context)
        // start() must succeed, or no output file is set up.
        assertTrue(recorder.start())
        // Robolectric's MediaRecorder writes no file: put the recorded AAC where the recorder writes.
        val out = AudioRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(recorder) as File
        // The file is 4096 bytes of 0..250 repeated.
        out.writeBytes(ByteArray(4096) { (it % 251).toByte() })
        // Advancing the main looper clock by 3 seconds is what yields the expected duration of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val error = mutableStateOf<String?>(null)
        // mutableStateOf(true) tells the action a recording is in progress.
        VoiceRecordStopAction(recorder, { file, seconds -> vm.uploadAudio(file, seconds) }, mutableStateOf(true), error)()
        assertNull(error.value)
        waitFor { vm.order?.audios?.size == 1 }
        assertEquals(3, vm.order!!.audios!![0].durationSec)
    }

    @Test
    fun videoOver48MbIsRefusedAndSmallOneUploaded() {
        val vm = detailOf(arrivedOrder())
        // The camera's recording, in a captures file like the one the screen hands to CaptureVideo.
        fun recorded(bytes: Long): Uri {
            val dir = PhotoCapture.capturesDir(context).apply { mkdirs() }
            return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(dir, "vid_$bytes.mp4"))
                .also { uri -> capture(context, uri) { file -> RandomAccessFile(file, "rw").use { it.setLength(bytes) } } }
        }
        // 49L shl 20 = 51,380,224 bytes (49 MiB). The upload is refused with a 「视频过大」 message, and
        // no video upload is counted.
        vm.uploadVideo(context, recorded(49L shl 20))
        waitFor { vm.message?.startsWith("视频过大") == true }
        assertNull(stub.uploadCounts(vm.orderNo!!)["video"])

        // 256 KiB = 262,144 bytes is under the limit and is uploaded once.
        vm.uploadVideo(context, recorded(256L * 1024))
        waitFor { vm.order?.videos?.size == 1 }
        assertEquals(1, stub.uploadCounts(vm.orderNo!!)["video"])
    }
}
