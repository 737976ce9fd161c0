package com.almerex.rescue.technician.data.model

/** 字典项（code/name/amount） */
data class DictItem(
    val code: String = "",
    val name: String = "",
    val amount: Double = 0.0,
)
