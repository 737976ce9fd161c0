/*
 * Holds the login form state as Compose state and runs one login request at a time in
 * viewModelScope.
 */
package com.almerex.rescue.technician.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.almerex.rescue.technician.data.api.friendlyMessage
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import kotlinx.coroutines.launch

/** 登录页：账号密码输入、提交与失败原因。会话由 [TechnicianRepository.login] 保存。 */
class LoginViewModel(private val repo: TechnicianRepository) : ViewModel() {

    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /** 提交登录；成功后回调 [onSuccess]。空白输入在发请求前就被拒绝。 */
    fun submit(onSuccess: () -> Unit) {
        // 防重复提交。
        if (busy) return
        // The account is checked before the password, so with both blank only the account message
        // shows; no request is made.
        when {
            username.isBlank() -> { error = "请输入账号"; return }
            password.isBlank() -> { error = "请输入密码"; return }
        }
        viewModelScope.launch {
            // viewModelScope runs on the immediate main dispatcher, so busy is set before submit
            // returns and a second tap is rejected.
            busy = true
            error = null
            repo.login(username, password)
                .onSuccess { onSuccess() }
                .onFailure { error = it.friendlyMessage() }
            // Reset after either outcome, including after onSuccess has already run.
            busy = false
        }
    }
}
