/*
 * Defines route names, query templates for pages that take arguments, and builders that fill those
 * templates.
 */
package com.almerex.rescue.technician.ui

import android.net.Uri

/** 路由表。 */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val ORDERS = "orders"
    const val VEHICLES = "vehicles"
    const val MAP_TAB = "maptab"

    /** 非底栏二级页。 */
    const val ORDER_DETAIL = "order?orderNo={orderNo}"
    /**
     * Placeholder keys must match what map() writes.
     */
    const val MAP = "map?lat={lat}&lng={lng}&name={name}"
    const val PROFILE = "profile"
    const val MESSAGES = "messages"

    const val SETTINGS = "settings"

    /** 底栏可见的 5 个一级页。 */
    val topLevel = setOf(HOME, ORDERS, VEHICLES, MAP_TAB, SETTINGS)

    /**
     * Encoding keeps characters such as & out of the query: "A&B" becomes "A%26B".
     */
    fun orderDetail(orderNo: String) = "order?orderNo=${Uri.encode(orderNo)}"

    /**
     * Coordinates are written as plain Double text; only name is encoded.
     */
    fun map(lat: Double, lng: Double, name: String) = "map?lat=$lat&lng=$lng&name=${Uri.encode(name)}"
}
