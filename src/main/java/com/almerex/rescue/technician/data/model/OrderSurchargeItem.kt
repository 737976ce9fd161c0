/*
 * One surcharge line of an order: code, name and amount.
 */
package com.almerex.rescue.technician.data.model

data class OrderSurchargeItem(
    val code: String = "",
    val name: String = "",
    val amount: Double = 0.0
)
