/*
 * Builds one ViewModelProvider.Factory that picks an initializer by the requested ViewModel class.
 * Each initializer passes in the repository held by ServiceLocator, and MessagesViewModel also
 * gets ServiceLocator.messageReads.
 */
package com.almerex.rescue.technician.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.ui.home.HomeViewModel
import com.almerex.rescue.technician.ui.login.LoginViewModel
import com.almerex.rescue.technician.ui.messages.MessagesViewModel
import com.almerex.rescue.technician.ui.orders.OrderDetailViewModel
import com.almerex.rescue.technician.ui.orders.OrderListViewModel

/**
 * 共享工厂：直接从 ServiceLocator 装配依赖，让各 ViewModel 复用同一个仓库。
 * 页面用 `viewModel(factory = AppViewModelFactory)` 获取。
 */
val AppViewModelFactory: ViewModelProvider.Factory = viewModelFactory {
    // ServiceLocator is read only when a ViewModel is created, not when this factory is built.
    initializer { LoginViewModel(ServiceLocator.repository) }
    initializer { HomeViewModel(ServiceLocator.repository) }
    initializer { OrderListViewModel(ServiceLocator.repository) }
    initializer { OrderDetailViewModel(ServiceLocator.repository) }
    // Only this ViewModel takes a second dependency.
    initializer { MessagesViewModel(ServiceLocator.repository, ServiceLocator.messageReads) }
}
