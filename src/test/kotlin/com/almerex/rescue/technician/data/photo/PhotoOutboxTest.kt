package com.almerex.rescue.technician.data.photo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.almerex.rescue.technician.TestBackend
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.api.ApiException
import com.almerex.rescue.technician.data.api.TechnicianApi
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import com.almerex.rescue.technician.ui.orders.OrderDetailViewModel
import com.almerex.rescue.technician.ui.orders.forgetFileProviderRoots
import com.almerex.rescue.technician.ui.orders.waitFor
import com.almerex.rescue.technician.ui.orders.captureJpeg
import com.almerex.rescue.technician.util.PhotoCapture
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The offline outbox. The phone without a connection is the app's own API and repository
 * aimed at a closed local port: every call fails to connect (ConnectException, as with no signal),
 * while the stand-in keeps its state. The backend being back is the app's repository on the stub.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class PhotoOutboxTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        TestBackend.signIn()
        forgetFileProviderRoots()
    }

    private fun offlineRepository(): TechnicianRepository {
        val closedPort = ServerSocket(0).use { it.localPort }
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/api/v1/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(TechnicianApi::class.java)
        return TechnicianRepository(api, ServiceLocator.session)
    }

    /** A fresh order of tech01, accepted (the backend takes uploads only after the accept). */
    private fun acceptedOrder(): String = TestBackend.stub.dispatchNewOrder("tech01", "onsite").also { no ->
        runBlocking { ServiceLocator.repository.reportEvent(no, WorkEventRequest("accept")).getOrThrow() }
    }

    private fun photoKeysOf(no: String) =
        TestBackend.stub.order(no)!!.getAsJsonArray("photos").mapNotNull { it.asJsonObject.get("photo_key")?.takeIf { k -> !k.isJsonNull }?.asString }

    @Test
    fun photoTakenWithoutConnectionIsQueuedAndGoesUpLater() {
        val no = acceptedOrder()
        val vm = OrderDetailViewModel(offlineRepository()).apply { bind(no) }
        val uri = PhotoCapture.createCaptureUri(context).also { captureJpeg(context, it) }
        vm.uploadPhoto(context, uri, "plate", "车牌照片")
        waitFor { vm.pendingPhotoCount == 1 }
        assertEquals(setOf("plate"), vm.queuedPhotoKeys)
        assertTrue(vm.message!!.startsWith("当前没信号"))

        // The location service's minute loop, once the backend answers again.
        assertEquals(FlushResult(1, 0), runBlocking { PhotoOutboxFlusher.flush(context, ServiceLocator.repository) })
        assertEquals(0, PhotoOutbox.count(context))
        assertTrue("plate" in photoKeysOf(no))
    }

    @Test
    fun failedFlushBacksOffUntilForcedAndRefusedItemIsQuarantined() {
        val no = acceptedOrder()
        fun queue(orderNo: String) = assertTrue(PhotoOutbox.enqueue(
            context, File(context.cacheDir, "q_${System.nanoTime()}.jpg").apply { writeBytes(ByteArray(512) { 7 }) },
            orderNo, "fault", "故障点照片", "fault", null, null, null, "camera",
        ))
        queue(no)
        assertEquals(FlushResult(0, 1), runBlocking { PhotoOutboxFlusher.flush(context, offlineRepository()) })
        assertEquals(1, PhotoOutbox.list(context).single().attempts)
        // Backing off after one failure (30 s): the minute loop waits, the stage gate's forced flush does not.
        assertEquals(FlushResult(0, 0), runBlocking { PhotoOutboxFlusher.flush(context, ServiceLocator.repository) })
        assertEquals(FlushResult(1, 0), runBlocking { PhotoOutboxFlusher.flush(context, ServiceLocator.repository, force = true) })
        assertTrue("fault" in photoKeysOf(no))

        // An order that is not this technician's: the backend refuses, so the item leaves the queue but its file is kept.
        queue("RO_NOT_MINE")
        assertEquals(FlushResult(0, 1), runBlocking { PhotoOutboxFlusher.flush(context, ServiceLocator.repository) })
        assertEquals(0, PhotoOutbox.count(context))
        assertTrue(File(context.filesDir, "photo_outbox").list()!!.any { it.endsWith(".jpg.failed") })
    }

    @Test
    fun noConnectionServerErrorsTimeoutAndThrottlingAreRetryableRefusalsAreNot() {
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        listOf(IOException("no route"), ApiException(500, "x"), ApiException(408, "x"), ApiException(429, "x"), http(502))
            .forEach { assertTrue(it.toString(), it.isRetryableUploadError()) }
        listOf(ApiException(409, "x"), ApiException(400, "x"), http(404), IllegalStateException("x"))
            .forEach { assertFalse(it.toString(), it.isRetryableUploadError()) }
    }
}
