package com.almerex.rescue.technician.ui.map

/**
 * The tile imagery style. Both road and satellite use Amap's xyz tiles; the `{s}` token in
 * each template is rotated across hosts 1–4 by [url].
 */
enum class TileStyle private constructor(
    val label: String,
    private val template: String
) {
    /** 标准 – Amap road tiles. */
    ROAD(
        "标准",
        "https://webrd0{s}.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8&x={x}&y={y}&z={z}"
    ) ,

    /** 卫星 – Amap satellite imagery. */
    SATELLITE(
        "卫星",
        "https://webst0{s}.is.autonavi.com/appmaptile?style=6&x={x}&y={y}&z={z}"
    );

    /**
     * Fills each token in the template. A template without a token is returned unchanged for that
     * token.
     */
    fun url(z: Int, x: Int, y: Int): String {
        // The same tile always goes to the same host. For example, x=5 and y=6 give 11 % 4 + 1 =
        // host 4.
        val s = ((x + y) % 4) + 1
        return template
            .replace("{s}", s.toString())
            .replace("{z}", z.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
    }

}
