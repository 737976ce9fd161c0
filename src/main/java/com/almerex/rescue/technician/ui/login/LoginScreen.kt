/*
 * Draws the login form from LoginViewModel state and hands submission to it. The two text fields
 * write straight into the view model's username and password. The keyboard Done action and the
 * button both call the same submit with onLoggedIn, so validation and the busy check live in one
 * place. While busy, the fields and button are disabled and the button label becomes a spinner. An
 * error string from the view model appears under the password field. Titles and labels come from
 * string resources.
 */
package com.almerex.rescue.technician.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.almerex.rescue.technician.R
import com.almerex.rescue.technician.ui.AppViewModelFactory
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary

/**
 * 登录页：标志 + 标题 + 账号/密码卡片 + 登录按钮。
 * 登录成功后回调 [onLoggedIn]（由 AppRoot 启动推送并进入首页）。
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    vm: LoginViewModel = viewModel(factory = AppViewModelFactory),
) {
    // Arrangement.Center centres the logo, titles and form card vertically as one block.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.ic_login_logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.login_title), color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.login_subtitle), color = textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))

        Column(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) {
            // Editing is disabled while a request runs, so the fields keep showing the values that
            // were submitted.
            OutlinedTextField(
                value = vm.username,
                onValueChange = { vm.username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_username)) },
                singleLine = true,
                enabled = !vm.busy,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            Spacer(Modifier.height(10.dp))
            // Input is masked. The Done key submits without a button tap, and the busy guard in
            // submit ignores it while a request is pending.
            OutlinedTextField(
                value = vm.password,
                onValueChange = { vm.password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                enabled = !vm.busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { vm.submit(onLoggedIn) }),
            )
            // 失败原因：空白输入的提示或服务端给出的原因。
            vm.error?.let {
                // The spacer sits inside the let block, so no gap is added when there is no error.
                Spacer(Modifier.height(8.dp))
                Text(it, color = dangerRed, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            // Disabled while busy; submit also returns early when busy, which covers a Done press
            // at the same moment.
            Button(
                onClick = { vm.submit(onLoggedIn) },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !vm.busy,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandOrange),
            ) {
                // The spinner replaces the label inside the button, so the button keeps its fixed
                // 46 dp height.
                if (vm.busy) CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp, color = Color.White,
                ) else Text(stringResource(R.string.login_submit), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
