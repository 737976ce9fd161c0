/*
 * Wraps the technician server API in suspend functions that each return a Kotlin Result, so
 * callers handle success and failure without catching exceptions. Calls go either through the
 * apiCall and apiCallUnit helpers or through runCatching around unwrap, where any exception thrown
 * becomes a failed Result. The TokenStore is shared with the API client built in create: login
 * writes the tokens and technician into it, refreshProfile updates the technician, and logout
 * clears it. Upload methods build multipart bodies with a file part named "file" and text/plain
 * parts, and leave out optional parts whose value is null or blank.
 */
package com.almerex.rescue.technician.data.repo

import com.almerex.rescue.technician.data.api.ApiClient
import com.almerex.rescue.technician.data.api.ContactLogRequest
import com.almerex.rescue.technician.data.api.ContactLogResult
import com.almerex.rescue.technician.data.api.DestinationRequest
import com.almerex.rescue.technician.data.api.EmptyRunRequest
import com.almerex.rescue.technician.data.api.EtaRequest
import com.almerex.rescue.technician.data.api.EtaResult
import com.almerex.rescue.technician.data.api.HeartbeatRequest
import com.almerex.rescue.technician.data.api.LoginRequest
import com.almerex.rescue.technician.data.api.MileageRequest
import com.almerex.rescue.technician.data.api.SettleRequest
import com.almerex.rescue.technician.data.api.SurchargeItemRequest
import com.almerex.rescue.technician.data.api.SurchargeRequest
import com.almerex.rescue.technician.data.api.TechnicianApi
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.data.api.apiCall
import com.almerex.rescue.technician.data.api.apiCallUnit
import com.almerex.rescue.technician.data.api.unwrap
import com.almerex.rescue.technician.data.local.TokenStore
import com.almerex.rescue.technician.data.model.AudioUploadResult
import com.almerex.rescue.technician.data.model.EleOrderResult
import com.almerex.rescue.technician.data.model.EventDicts
import com.almerex.rescue.technician.data.model.HeartbeatResult
import com.almerex.rescue.technician.data.model.MessagesData
import com.almerex.rescue.technician.data.model.MileageResult
import com.almerex.rescue.technician.data.model.MyStats
import com.almerex.rescue.technician.data.model.MyVehiclesData
import com.almerex.rescue.technician.data.model.OrderAudio
import com.almerex.rescue.technician.data.model.PageData
import com.almerex.rescue.technician.data.model.PhotoRequirements
import com.almerex.rescue.technician.data.model.PhotoUploadResult
import com.almerex.rescue.technician.data.model.PlaceSearchData
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.data.model.SettleResult
import com.almerex.rescue.technician.data.model.SurchargeResult
import com.almerex.rescue.technician.data.model.Technician
import com.almerex.rescue.technician.data.model.VehicleRecord
import com.almerex.rescue.technician.data.model.VehicleRecordRequest
import com.almerex.rescue.technician.data.model.VehicleRecordsData
import com.almerex.rescue.technician.data.model.VehicleRemindersData
import com.almerex.rescue.technician.data.model.VideoUploadResult
import com.almerex.rescue.technician.data.model.WorkEvent
import com.almerex.rescue.technician.data.model.WorkEventResult
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 技师端数据仓库。封装 API 调用与 Token 持久化。
 */
class TechnicianRepository(
    private val api: TechnicianApi,
    val session: TokenStore,
) {
    // ---- 鉴权 ----
    suspend fun login(username: String, password: String): Result<Technician> =
        runCatching {
            // Only the username is trimmed; the password is sent exactly as typed, so a leading or
            // trailing space still counts.
            val data = api.login(LoginRequest(username.trim(), password)).unwrap()
            // Reached only when unwrap returns normally, so a failed login leaves any existing
            // stored session unchanged; the tokens are saved before the technician is returned to
            // the caller.
            session.saveSession(data.accessToken, data.refreshToken, data.technician)
            data.technician
        }

    /**
     * Overwrites only the stored technician profile and leaves the saved tokens alone; on failure
     * nothing is written.
     */
    suspend fun refreshProfile(): Result<Technician> = runCatching {
        val me = api.me().unwrap()
        // Saving happens before returning, so readers of session see the same profile the caller
        // receives.
        session.saveTechnician(me)
        me
    }

    /**
     * Local sign-out does not depend on the server accepting the logout.
     */
    suspend fun logout(): Result<Unit> {
        // The server call runs first, while the stored token is still present.
        val r = apiCallUnit { api.logout() }
        // Runs whatever Result value the server call produced, so the session is cleared even when
        // r is a failure, and r is then passed back unchanged.
        session.clear()
        return r
    }

    // ---- 定位心跳 ----
    suspend fun heartbeat(
        lat: Double?, lng: Double?, speed: Double? = null, heading: Int? = null,
        busy: Boolean? = null, status: String? = null,
    ): Result<HeartbeatResult> = apiCall {
        // HeartbeatRequest is built by position, so the argument order here must match its
        // constructor; every field may be null, for example a call with only busy set.
        api.heartbeat(HeartbeatRequest(lat, lng, speed, heading, busy, status))
    }

    // ---- 派单 ----
    suspend fun myOrders(status: String = "active", page: Int = 1, pageSize: Int = 20): Result<PageData<RescueOrder>> =
        apiCall { api.myOrders(status, page, pageSize) }

    /**
     * The order number is passed straight into the API call and is not trimmed or checked here.
     */
    suspend fun orderDetail(orderNo: String): Result<RescueOrder> =
        apiCall { api.orderDetail(orderNo) }

    // ---- 工单事件链 ----
    suspend fun photoRequirements(orderNo: String): Result<PhotoRequirements> =
        apiCall { api.photoRequirements(orderNo) }

    /**
     * The request body is built by the caller and forwarded unchanged.
     */
    suspend fun reportEvent(orderNo: String, body: WorkEventRequest): Result<WorkEventResult> =
        apiCall { api.reportEvent(orderNo, body) }

    /** 技师自己最近的工单事件。 */
    suspend fun myWorkEvents(limit: Int = 50): Result<PageData<WorkEvent>> =
        apiCall { api.myWorkEvents(limit) }

    /**
     * Takes no arguments; the result comes only from the server.
     */
    suspend fun eventDicts(): Result<EventDicts> = apiCall { api.dicts() }

    // ---- 里程 ----
    suspend fun reportMileage(
        orderNo: String,
        mileageGo: Double? = null,
        mileageWork: Double? = null,
        mileageBack: Double? = null,
        wheelCount: Int? = null,
        undergroundFloor: Int? = null,
        remark: String? = null,
        mileageOther: Double? = null,
    ): Result<MileageResult> =
        apiCall {
            // MileageRequest takes mileageOther fourth, although it is the last parameter of this
            // method; the positional order here must follow the constructor, not the parameter
            // list.
            api.reportMileage(
                orderNo, MileageRequest(mileageGo, mileageWork, mileageBack, mileageOther, wheelCount, undergroundFloor, remark)
            )
        }

    // ---- 附加费 ----
    suspend fun reportSurcharge(
        orderNo: String,
        items: List<SurchargeItemRequest>,
        note: String? = null,
    ): Result<SurchargeResult> =
        apiCall { api.reportSurcharge(orderNo, SurchargeRequest(items, note)) }

    // ---- 收款登记 ----
    suspend fun settle(
        orderNo: String, settlementType: String,
        amount: Double? = null, skip: Boolean = false, remark: String? = null,
    ): Result<SettleResult> =
        apiCall { api.settle(orderNo, SettleRequest(settlementType, amount, skip, remark)) }

    // ---- ETA ----
    suspend fun saveEta(orderNo: String, etaMinutes: Int): Result<EtaResult> =
        apiCall { api.saveEta(orderNo, EtaRequest(etaMinutes)) }

    // ---- 标记白跑 ----
    suspend fun emptyRun(
        orderNo: String, emptyRunType: String = "onsite",
        reasonCode: String? = null, remark: String? = null,
        lat: Double? = null, lng: Double? = null, address: String? = null,
    ): Result<WorkEventResult> =
        apiCall { api.emptyRun(orderNo, EmptyRunRequest(emptyRunType, reasonCode, remark, lat, lng, address)) }

    // ---- 凭证 ----
    suspend fun uploadSign(
        orderNo: String, file: File, signType: String = "driver_sign",
        lat: Double? = null, lng: Double? = null,
    ): Result<PhotoUploadResult> = runCatching {
        // A PNG part named "file" that uses the file's own name as its filename.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/png".toMediaType()))
        // signType is always sent, "driver_sign" by default; lat and lng become text parts only
        // when non-null, for example 31.25 is sent as "31.25", and null leaves the part out.
        api.uploadSign(
            orderNo, part, signType.toRequestBody("text/plain".toMediaType()),
            lat?.toString()?.toRequestBody("text/plain".toMediaType()),
            lng?.toString()?.toRequestBody("text/plain".toMediaType()),
        ).unwrap()
    }

    // ---- 电子派工单 ----
    suspend fun generateEleOrder(orderNo: String): Result<EleOrderResult> =
        apiCall { api.generateEleOrder(orderNo) }

    // ---- 现场录音 ----
    /** 上传一段录音（multipart）。 */
    suspend fun uploadAudio(
        orderNo: String, file: File, durationSec: Int? = null,
        lat: Double? = null, lng: Double? = null, address: String? = null,
    ): Result<AudioUploadResult> = runCatching {
        // Audio is labelled audio/mp4 whatever the file's real format is.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("audio/mp4".toMediaType()))
        // Optional fields become text parts only when present: a duration of 95 is sent as "95",
        // and an address that is empty or only spaces is dropped like null.
        api.uploadAudio(
            orderNo, part,
            durationSec?.toString()?.toRequestBody("text/plain".toMediaType()),
            lat?.toString()?.toRequestBody("text/plain".toMediaType()),
            lng?.toString()?.toRequestBody("text/plain".toMediaType()),
            address?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType()),
        ).unwrap()
    }

    /**
     * Result.map keeps only the items list on success; a failure passes through unchanged.
     */
    suspend fun orderAudios(orderNo: String): Result<List<OrderAudio>> =
        apiCall { api.orderAudios(orderNo) }.map { it.items }

    // ---- 现场录像 ----
    /** 上传一段录像（multipart）。 */
    suspend fun uploadVideo(
        orderNo: String, file: File, durationSec: Int? = null,
        lat: Double? = null, lng: Double? = null, address: String? = null,
    ): Result<VideoUploadResult> = runCatching {
        // Same part layout as uploadAudio, but with the video/mp4 type.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("video/mp4".toMediaType()))
        // Field order matches uploadAudio; blank addresses are left out and null numbers produce
        // no part.
        api.uploadVideo(
            orderNo, part,
            durationSec?.toString()?.toRequestBody("text/plain".toMediaType()),
            lat?.toString()?.toRequestBody("text/plain".toMediaType()),
            lng?.toString()?.toRequestBody("text/plain".toMediaType()),
            address?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType()),
        ).unwrap()
    }

    // ---- 照片 ----
    suspend fun uploadPhoto(
        orderNo: String, file: File, photoType: String = "other", photoTypeName: String = "技师上传",
        photoKey: String? = null,
        lat: Double? = null, lng: Double? = null, address: String? = null,
        captureSource: String? = null,
    ): Result<PhotoUploadResult> = runCatching {
        // Photos are always labelled image/jpeg.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/jpeg".toMediaType()))
        // Unlike the other uploads, the order number goes in a form part and is not a separate
        // argument; photoType and photoTypeName are always sent with their defaults, while
        // photoKey, address and captureSource are dropped when blank.
        api.uploadPhoto(
            part,
            orderNo.toRequestBody("text/plain".toMediaType()),
            photoType.toRequestBody("text/plain".toMediaType()),
            photoTypeName.toRequestBody("text/plain".toMediaType()),
            photoKey?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType()),
            lat?.toString()?.toRequestBody("text/plain".toMediaType()),
            lng?.toString()?.toRequestBody("text/plain".toMediaType()),
            address?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType()),
            captureSource?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType()),
        ).unwrap()
    }

    // ---- 联系日志 ----
    suspend fun saveContact(orderNo: String, note: String): Result<ContactLogResult> =
        runCatching { api.saveContact(orderNo, ContactLogRequest(note.trim())).unwrap() }

    // ---- 更新目的地 ----
    suspend fun updateDestination(orderNo: String, address: String, lat: Double? = null, lng: Double? = null): Result<Unit> =
        apiCallUnit { api.updateDestination(orderNo, DestinationRequest(address, lat, lng)) }

    // ---- 删除照片 ----
    suspend fun deletePhoto(orderNo: String, photoId: Int): Result<Unit> =
        apiCallUnit { api.deletePhoto(orderNo, photoId) }

    // ---- 关键词找地点 ----
    suspend fun searchPlaces(keywords: String, city: String? = null): Result<PlaceSearchData> =
        apiCall { api.searchPlaces(keywords.trim(), city, 10) }

    // ---- 坐标逆解析地址（空白地址视为 null） ----
    suspend fun reversePlace(lat: Double, lng: Double): Result<String?> =
        apiCall { api.reversePlace(lat, lng) }.map { it.address?.takeIf { text -> text.isNotBlank() } }

    // ---- 工作消息 ----
    suspend fun messages(limit: Int = 50): Result<MessagesData> = apiCall { api.messages(limit) }

    // ---- 车辆档案、提醒与记录 ----
    suspend fun myVehicles(): Result<MyVehiclesData> = apiCall { api.myVehicles() }
    /**
     * Takes no parameters; the server decides which reminders apply.
     */
    suspend fun vehicleReminders(): Result<VehicleRemindersData> = apiCall { api.vehicleReminders() }
    /**
     * recordType null asks for records of every type, as far as the API call passes it on; limit
     * defaults to 50.
     */
    suspend fun vehicleRecords(unitId: Long, recordType: String? = null, limit: Int = 50): Result<VehicleRecordsData> =
        apiCall { api.vehicleRecords(unitId, recordType, limit) }
    /**
     * The body is forwarded as given and the created record comes back in the Result.
     */
    suspend fun createVehicleRecord(unitId: Long, body: VehicleRecordRequest): Result<VehicleRecord> =
        apiCall { api.createVehicleRecord(unitId, body) }
    /**
     * Both ids are needed, so a record is always deleted under the vehicle unit it belongs to.
     */
    suspend fun deleteVehicleRecord(unitId: Long, recordId: Long): Result<Unit> =
        apiCallUnit { api.deleteVehicleRecord(unitId, recordId) }

    // ---- 工作统计 ----
    suspend fun myStats(period: String = "day"): Result<MyStats> = apiCall { api.myStats(period) }

    // ---- 上传车辆照片 ----
    suspend fun uploadVehiclePhoto(file: File): Result<String> = runCatching {
        // Same JPEG part as uploadPhoto, but no order or location fields are sent.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/jpeg".toMediaType()))
        // Only the url from the response is returned and the rest of the upload result is dropped.
        api.uploadVehiclePhoto(part).unwrap().url
    }

    /**
     * Builds the repository and its API client around the same TokenStore.
     */
    companion object {
        /**
         * Passing one session to both means tokens saved by login are the ones the client built by
         * ApiClient.create is given, and logout clears that same store.
         */
        fun create(session: TokenStore): TechnicianRepository =
            TechnicianRepository(ApiClient.create(session), session)
    }
}
