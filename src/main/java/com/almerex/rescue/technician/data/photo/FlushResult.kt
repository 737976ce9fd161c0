package com.almerex.rescue.technician.data.photo

/**
 * flush 一轮的统计。有上传成功或失败时 [didSomething] 为 true。
 */
data class FlushResult(val uploaded: Int, val failed: Int) {
    /**
     * False only when both counts are zero, so a round that touched nothing reports no work.
     */
    val didSomething: Boolean get() = uploaded > 0 || failed > 0
}
