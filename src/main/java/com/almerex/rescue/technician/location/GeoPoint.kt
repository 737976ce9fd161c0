package com.almerex.rescue.technician.location

/**
 * 一个经纬度点（度）。坐标系由调用方约定，上报与导航用 GCJ-02。
 */
data class GeoPoint(val lat: Double, val lng: Double) {
    /**
     * True for finite coordinates within ±90 / ±180. The point (0, 0) counts as invalid, because
     * that is what a missing fix usually turns into.
     */
    val isValid: Boolean
        get() = lat.isFinite() && lng.isFinite() &&
            lat in -90.0..90.0 && lng in -180.0..180.0 &&
            !(lat == 0.0 && lng == 0.0)
}
