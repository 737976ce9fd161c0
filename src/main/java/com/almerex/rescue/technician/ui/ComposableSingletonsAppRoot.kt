/*
 * Holds the vehicles tab content for AppRoot's Routes.VEHICLES destination as one lambda kept in
 * an object.
 */
package com.almerex.rescue.technician.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.almerex.rescue.technician.ui.vehicles.VehiclesScreen

/**
 * 收纳 [AppRoot] 里车辆页 `composable(Routes.VEHICLES) { VehiclesScreen() }` 的 lambda。
 */
@Suppress("ClassName", "FunctionName")
internal object ComposableSingletonsAppRoot {
    /**
     * Created once with the object and reused on every visit; the back stack entry is ignored.
     */
    val vehiclesContent: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        VehiclesScreen()
    }
}
