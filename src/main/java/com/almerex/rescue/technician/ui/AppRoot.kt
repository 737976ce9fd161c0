/*
 * Builds the app's single navigation graph and the scaffold around it. The start route is chosen
 * once from the session. The bottom bar appears only on top-level routes and switches tabs through
 * selectTab, which keeps each tab's back stack. Screens receive navigation lambdas instead of the
 * controller, and openOrder is shared by home, the order list and messages. An order number from a
 * notification waits in a LaunchedEffect until a non-login route is showing and the session is
 * logged in; it then opens the detail and reports back through onPendingConsumed.
 */
package com.almerex.rescue.technician.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.ui.home.HomeScreen
import com.almerex.rescue.technician.ui.login.LoginScreen
import com.almerex.rescue.technician.ui.map.MapScreen
import com.almerex.rescue.technician.ui.map.MapTabScreen
import com.almerex.rescue.technician.ui.messages.MessagesScreen
import com.almerex.rescue.technician.ui.orders.OrderDetailScreen
import com.almerex.rescue.technician.ui.orders.OrderListScreen
import com.almerex.rescue.technician.ui.profile.ProfileScreen
import com.almerex.rescue.technician.ui.profile.SettingsScreen
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.brandOrangeSoft

/** 底栏 Tab；只列出已有页面的路由，免得点到不存在的页面。 */
private val bottomTabs = listOf(
    BottomTab(Routes.HOME, "首页", Icons.Filled.Home),
    BottomTab(Routes.ORDERS, "订单", Icons.AutoMirrored.Filled.Assignment),
    BottomTab(Routes.VEHICLES, "车辆", Icons.Filled.LocalShipping),
    BottomTab(Routes.MAP_TAB, "地图", Icons.Filled.Map),
    BottomTab(Routes.SETTINGS, "我的", Icons.Filled.Person),
)

/**
 * 应用导航根：未登录从登录页开始，否则从首页开始；一级页显示底栏。
 * [pendingOrderNo] 为通知点击带来的订单号：已登录时打开该订单详情，随后 [onPendingConsumed]。
 */
@Composable
fun AppRoot(pendingOrderNo: String?, onPendingConsumed: () -> Unit) {
    val nav = rememberNavController()
    // MainActivity 恢复会话后才组合这里，所以起点只需判定一次。
    val start = remember { if (ServiceLocator.session.isLoggedIn()) Routes.HOME else Routes.LOGIN }
    // Read as state, so the bottom bar and the pending-order effect recompose whenever the
    // destination changes; it is null before the NavHost has set its graph.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // A plain navigate pushes the detail on top of whatever is showing, so Back returns to the
    // screen that opened it.
    val openOrder: (String) -> Unit = { no -> nav.navigate(Routes.orderDetail(no)) }

    // The bottom bar is emitted only when the current route is in Routes.topLevel, so detail, map,
    // messages and profile screens get the full height.
    Scaffold(
        bottomBar = {
            if (route in Routes.topLevel) NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                bottomTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = { nav.selectTab(tab.route) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = brandOrange,
                            selectedTextColor = brandOrange,
                            indicatorColor = brandOrangeSoft,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = start, modifier = Modifier.padding(padding)) {
            // On success the push client is started and the login entry is popped inclusively, so
            // Back from home leaves the app instead of returning to login.
            composable(Routes.LOGIN) {
                LoginScreen(onLoggedIn = {
                    OrderPushClient.start()
                    nav.navigate(Routes.HOME) { popUpTo(Routes.LOGIN) { inclusive = true } }
                })
            }
            composable(Routes.HOME) {
                // onOpenOrders goes through selectTab, so it behaves like tapping the Orders tab
                // rather than stacking a second list on top of home.
                HomeScreen(
                    onOpenOrder = openOrder,
                    onOpenOrders = { nav.selectTab(Routes.ORDERS) },
                    onOpenMessages = { nav.navigate(Routes.MESSAGES) },
                )
            }
            composable(Routes.ORDERS) { OrderListScreen(onOpenOrder = openOrder) }
            composable(Routes.VEHICLES, content = ComposableSingletonsAppRoot.vehiclesContent)
            composable(Routes.MAP_TAB) { MapTabScreen() }
            // 坐标按 Double.toString 写进路由，这里按字符串取回。
            composable(Routes.MAP) { entry ->
                val args = entry.arguments
                // A missing or unparsable coordinate becomes 0.0 and a missing name becomes an
                // empty string; MapScreen receives these values as they are.
                MapScreen(
                    lat = args?.getString("lat")?.toDoubleOrNull() ?: 0.0,
                    lng = args?.getString("lng")?.toDoubleOrNull() ?: 0.0,
                    name = args?.getString("name").orEmpty(),
                    onBack = { nav.popBackStack() },
                )
            }
            composable(Routes.MESSAGES) {
                MessagesScreen(onBack = { nav.popBackStack() }, onOpenOrder = openOrder)
            }
            // An absent orderNo argument reaches the detail screen as an empty string.
            composable(Routes.ORDER_DETAIL) { entry ->
                OrderDetailScreen(
                    orderNo = entry.arguments?.getString("orderNo").orEmpty(),
                    onBack = { nav.popBackStack() },
                    onOpenMap = { lat, lng, name -> nav.navigate(Routes.map(lat, lng, name)) },
                )
            }
            composable(Routes.SETTINGS) {
                SettingsScreen(
                    onOpenProfile = { nav.navigate(Routes.PROFILE) },
                    onOpenMessages = { nav.navigate(Routes.MESSAGES) },
                    // 退出后清空返回栈，只留登录页。
                    onLoggedOut = { nav.navigate(Routes.LOGIN) { popUpTo(nav.graph.id) { inclusive = true } } },
                )
            }
            composable(Routes.PROFILE) { ProfileScreen(onBack = { nav.popBackStack() }) }
        }
    }

    // 通知点击：已登录（不在登录页）时打开订单，再交还给 MainActivity 清空；未登录则等登录后再开。
    LaunchedEffect(pendingOrderNo, route) {
        val no = pendingOrderNo ?: return@LaunchedEffect
        // Returning early leaves pendingOrderNo untouched. Because route is a key, the effect runs
        // again after login navigates to HOME, and the order is opened then.
        if (route == null || route == Routes.LOGIN || !ServiceLocator.session.isLoggedIn()) return@LaunchedEffect
        openOrder(no)
        // Called only after the navigate request, so the number is cleared once the detail has
        // been pushed.
        onPendingConsumed()
    }
}

/** 切换一级页：回到首页之上再进入，保留并恢复各 Tab 的状态。 */
private fun NavHostController.selectTab(route: String) = navigate(route) {
    // Popping to HOME with saveState stores the back stack of the tab being left. For example,
    // Orders with an open detail is saved when Vehicles is tapped, and restoreState brings that
    // detail back when Orders is tapped again. launchSingleTop stops a repeated tap from stacking
    // a duplicate.
    popUpTo(Routes.HOME) { saveState = true }
    launchSingleTop = true
    restoreState = true
}
