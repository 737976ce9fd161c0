/*
 * Holds one page of a paged list of items, with the total count, page number and page size.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class PageData<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)
