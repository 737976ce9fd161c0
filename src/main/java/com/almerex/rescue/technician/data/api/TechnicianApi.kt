/*
 * Retrofit interface for every HTTP call the technician client makes: sign-in, profile and stats,
 * order lists and details, work events, surcharges, settlement, media uploads, messages,
 * heartbeat, map lookups and vehicle records. Every method is a suspend function that returns an
 * ApiEnvelope around a typed payload, or around Any? when the payload isn't used. Calls about one
 * order take the order number as the {order_no} path segment. The request body classes in this
 * package are serialized as JSON bodies, and the uploads are sent as multipart forms whose text
 * fields arrive as RequestBody parts.
 */
package com.almerex.rescue.technician.data.api

import com.almerex.rescue.technician.data.model.ApiEnvelope
import com.almerex.rescue.technician.data.model.AudioUploadResult
import com.almerex.rescue.technician.data.model.EleOrderResult
import com.almerex.rescue.technician.data.model.EventDicts
import com.almerex.rescue.technician.data.model.HeartbeatResult
import com.almerex.rescue.technician.data.model.LoginResponse
import com.almerex.rescue.technician.data.model.MessagesData
import com.almerex.rescue.technician.data.model.MileageResult
import com.almerex.rescue.technician.data.model.MyStats
import com.almerex.rescue.technician.data.model.MyVehiclesData
import com.almerex.rescue.technician.data.model.OrderAudio
import com.almerex.rescue.technician.data.model.PageData
import com.almerex.rescue.technician.data.model.PhotoRequirements
import com.almerex.rescue.technician.data.model.PhotoUploadResult
import com.almerex.rescue.technician.data.model.PlaceReverseData
import com.almerex.rescue.technician.data.model.PlaceSearchData
import com.almerex.rescue.technician.data.model.RefreshResponse
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.data.model.SettleResult
import com.almerex.rescue.technician.data.model.SurchargeResult
import com.almerex.rescue.technician.data.model.Technician
import com.almerex.rescue.technician.data.model.VehiclePhotoResult
import com.almerex.rescue.technician.data.model.VehicleRecord
import com.almerex.rescue.technician.data.model.VehicleRecordRequest
import com.almerex.rescue.technician.data.model.VehicleRecordsData
import com.almerex.rescue.technician.data.model.VehicleRemindersData
import com.almerex.rescue.technician.data.model.VideoUploadResult
import com.almerex.rescue.technician.data.model.WorkEvent
import com.almerex.rescue.technician.data.model.WorkEventResult

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime, and the relative paths resolve against its base
 * URL. As suspend functions these must be called from a coroutine, and a non-2xx response throws
 * rather than returning an envelope.
 */
interface TechnicianApi {
    /**
     * The LoginRequest is serialized by the configured converter and sent as the JSON body.
     */
    @POST("technician/login")
    suspend fun login(@Body body: LoginRequest): ApiEnvelope<LoginResponse>

    /**
     * Posts the RefreshRequest body to get a RefreshResponse.
     */
    @POST("technician/refresh")
    suspend fun refresh(@Body body: RefreshRequest): ApiEnvelope<RefreshResponse>

    /**
     * Sends no body, and the payload is typed Any?, so callers can only look at the envelope
     * itself.
     */
    @POST("technician/logout")
    suspend fun logout(): ApiEnvelope<Any?>

    /**
     * Fetches the signed-in technician's profile with no parameters.
     */
    @GET("technician/me")
    suspend fun me(): ApiEnvelope<Technician>

    /**
     * The period is sent as a query, so a call with no argument requests
     * technician/stats?period=day.
     */
    @GET("technician/stats")
    suspend fun myStats(
        @Query("period") period: String = "day"
    ): ApiEnvelope<MyStats>

    /**
     * With the defaults, myOrders() requests technician/orders?status=active&page=1&page_size=20,
     * and callers page forward by passing page=2 and so on.
     */
    @GET("technician/orders")
    suspend fun myOrders(
        @Query("status")    status: String = "active",
        @Query("page")      page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiEnvelope<PageData<RescueOrder>>

    /**
     * Retrofit substitutes the order number into the path and URL-encodes it, so a value with a
     * slash can't split the segment.
     */
    @GET("technician/orders/{order_no}")
    suspend fun orderDetail(@Path("order_no") orderNo: String): ApiEnvelope<RescueOrder>

    /**
     * Fetches the photo requirements of a single order, keyed by its number in the path.
     */
    @GET("technician/orders/{order_no}/photo-requirements")
    suspend fun photoRequirements(@Path("order_no") orderNo: String): ApiEnvelope<PhotoRequirements>

    // ── 工单快捷字典 ──
    @GET("technician/dicts")
    suspend fun dicts(): ApiEnvelope<EventDicts>

    // ── 工作事件 ────────────────────────────────────────────────
    @POST("technician/orders/{order_no}/events")
    suspend fun reportEvent(
        @Path("order_no") orderNo: String,
        @Body body: WorkEventRequest
    ): ApiEnvelope<WorkEventResult>

    /**
     * Only a limit is sent, 50 by default, even though the result comes back in PageData.
     */
    @GET("technician/work-events")
    suspend fun myWorkEvents(
        @Query("limit") limit: Int = 50
    ): ApiEnvelope<PageData<WorkEvent>>

    // ── 附加费 ──────────────────────────────────────────────────
    @POST("technician/orders/{order_no}/surcharges")
    suspend fun reportSurcharge(
        @Path("order_no") orderNo: String,
        @Body body: SurchargeRequest
    ): ApiEnvelope<SurchargeResult>

    // ── 结算 ────────────────────────────────────────────────────
    @POST("technician/orders/{order_no}/settle")
    suspend fun settle(
        @Path("order_no") orderNo: String,
        @Body body: SettleRequest
    ): ApiEnvelope<SettleResult>

    // ── 上传凭证 ────────────────────────────────────────────────
    @Multipart
    @POST("technician/photos")
    suspend fun uploadPhoto(
        @Part file: MultipartBody.Part,
        @Part("order_no")        orderNo: RequestBody,
        @Part("photo_type")      photoType: RequestBody,
        @Part("photo_type_name") photoTypeName: RequestBody,
        @Part("photo_key")       photoKey: RequestBody?,
        @Part("lat")             lat: RequestBody?,
        @Part("lng")             lng: RequestBody?,
        @Part("address")         address: RequestBody?,
        @Part("capture_source")  captureSource: RequestBody?
    ): ApiEnvelope<PhotoUploadResult>

    /**
     * The signature PNG goes to its own endpoint, with the order number in the path as for audio.
     * A null part is left out of the request.
     */
    @Multipart
    @POST("technician/orders/{order_no}/sign")
    suspend fun uploadSign(
        @Path("order_no") orderNo: String,
        @Part file: MultipartBody.Part,
        @Part("sign_type") signType: RequestBody,
        @Part("lat")       lat: RequestBody?,
        @Part("lng")       lng: RequestBody?
    ): ApiEnvelope<PhotoUploadResult>

    @Multipart
    @POST("technician/orders/{order_no}/audio")
    suspend fun uploadAudio(
        @Path("order_no") orderNo: String,
        @Part file: MultipartBody.Part,
        @Part("duration_sec") durationSec: RequestBody?,
        @Part("lat")          lat: RequestBody?,
        @Part("lng")          lng: RequestBody?,
        @Part("address")      address: RequestBody?
    ): ApiEnvelope<AudioUploadResult>

    /**
     * Same form as uploadAudio, except it goes to the video path and returns a VideoUploadResult.
     */
    @Multipart
    @POST("technician/orders/{order_no}/video")
    suspend fun uploadVideo(
        @Path("order_no") orderNo: String,
        @Part file: MultipartBody.Part,
        @Part("duration_sec") durationSec: RequestBody?,
        @Part("lat")          lat: RequestBody?,
        @Part("lng")          lng: RequestBody?,
        @Part("address")      address: RequestBody?
    ): ApiEnvelope<VideoUploadResult>

    /** 拉本工单已上传音频列表 */
    @GET("technician/orders/{order_no}/audios")
    suspend fun orderAudios(
        @Path("order_no") orderNo: String
    ): ApiEnvelope<PageData<OrderAudio>>

    /**
     * Asks for at most limit messages, 50 by default.
     */
    @GET("technician/messages")
    suspend fun messages(
        @Query("limit") limit: Int = 50
    ): ApiEnvelope<MessagesData>

    /**
     * The HeartbeatRequest is sent as the JSON body, and the reply is a HeartbeatResult.
     */
    @POST("technician/heartbeat")
    suspend fun heartbeat(
        @Body body: HeartbeatRequest
    ): ApiEnvelope<HeartbeatResult>

    // ── 工单详情补强 ──────────────────────────────────────────────
    @POST("technician/orders/{order_no}/eta")
    suspend fun saveEta(
        @Path("order_no") orderNo: String,
        @Body body: EtaRequest
    ): ApiEnvelope<EtaResult>

    /**
     * Posts a MileageRequest for the order named in the path.
     */
    @POST("technician/orders/{order_no}/mileage")
    suspend fun reportMileage(
        @Path("order_no") orderNo: String,
        @Body body: MileageRequest
    ): ApiEnvelope<MileageResult>

    /**
     * A POST with no body, so the order is identified only by its path segment.
     */
    @POST("technician/orders/{order_no}/ele-order")
    suspend fun generateEleOrder(
        @Path("order_no") orderNo: String
    ): ApiEnvelope<EleOrderResult>

    /**
     * Posts a ContactLogRequest for the order and returns a ContactLogResult.
     */
    @POST("technician/orders/{order_no}/contact")
    suspend fun saveContact(
        @Path("order_no") orderNo: String,
        @Body body: ContactLogRequest
    ): ApiEnvelope<ContactLogResult>

    /**
     * Both IDs are path segments, and this photo ID is an Int while the vehicle record IDs below
     * are Long.
     */
    @DELETE("technician/orders/{order_no}/photos/{photo_id}")
    suspend fun deletePhoto(
        @Path("order_no") orderNo: String,
        @Path("photo_id") photoId: Int
    ): ApiEnvelope<Any?>

    // ── 地图功能 ────────────────────────────────────────────────
    @GET("technician/place/search")
    suspend fun searchPlaces(
        @Query("keywords") keywords: String,
        @Query("city")     city: String? = null,
        @Query("limit")    limit: Int = 10
    ): ApiEnvelope<PlaceSearchData>

    /**
     * Both coordinates are required, and each Double is written into the query through its string
     * form.
     */
    @GET("technician/place/reverse")
    suspend fun reversePlace(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): ApiEnvelope<PlaceReverseData>

    /**
     * The payload is Any?, so the caller learns the result only from the envelope.
     */
    @POST("technician/orders/{order_no}/destination")
    suspend fun updateDestination(
        @Path("order_no") orderNo: String,
        @Body body: DestinationRequest
    ): ApiEnvelope<Any?>

    /**
     * Returns the same WorkEventResult type as reportEvent, though its body is an EmptyRunRequest.
     */
    @POST("technician/orders/{order_no}/empty-run")
    suspend fun emptyRun(
        @Path("order_no") orderNo: String,
        @Body body: EmptyRunRequest
    ): ApiEnvelope<WorkEventResult>

    // ── 车辆健康档案 ───────────────────────────────────
    /** 车辆照片归档上传 */
    @Multipart
    @POST("technician/vehicle-photos")
    suspend fun uploadVehiclePhoto(
        @Part file: MultipartBody.Part
    ): ApiEnvelope<VehiclePhotoResult>

    /** 车辆档案记录列表，可按 record_type 过滤 */
    @GET("technician/vehicles/{unit_id}/records")
    suspend fun vehicleRecords(
        @Path("unit_id") unitId: Long,
        @Query("record_type") recordType: String? = null,
        @Query("limit") limit: Int = 50
    ): ApiEnvelope<VehicleRecordsData>

    /** 新增人工档案条 */
    @POST("technician/vehicles/{unit_id}/records")
    suspend fun createVehicleRecord(
        @Path("unit_id") unitId: Long,
        @Body body: VehicleRecordRequest
    ): ApiEnvelope<VehicleRecord>

    /** 删除单条档案记录 */
    @DELETE("technician/vehicles/{unit_id}/records/{record_id}")
    suspend fun deleteVehicleRecord(
        @Path("unit_id") unitId: Long,
        @Path("record_id") recordId: Long
    ): ApiEnvelope<Any?>

    /** 我登记的车辆台账 */
    @GET("technician/vehicles")
    suspend fun myVehicles(): ApiEnvelope<MyVehiclesData>

    /** 车辆到期提醒 */
    @GET("technician/vehicles/reminders")
    suspend fun vehicleReminders(): ApiEnvelope<VehicleRemindersData>
}
