@file:JvmName("RequirementNames")

package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.MissingMileage
import com.almerex.rescue.technician.data.model.MissingPhoto
import com.almerex.rescue.technician.data.model.PhotoRequirementItem

/** 缺拍项的展示名：后端给的中文名，缺省时用 key。 */
fun MissingPhoto.displayName(): String = name.ifBlank { key }

/** 必传项的展示名：后端给的中文名，缺省时用 key。 */
fun PhotoRequirementItem.displayName(): String = name.ifBlank { key }

/** 缺填里程项的展示名：后端给的中文名，缺省时按字段取里程输入框的叫法。 */
fun MissingMileage.mileageItemName(): String = name.ifBlank {
    when (field) {
        "mileage_go" -> "前往距离"
        "mileage_work" -> "拖移距离"
        "mileage_back" -> "返回距离"
        "mileage_other" -> "其他里程"
        else -> field
    }
}
