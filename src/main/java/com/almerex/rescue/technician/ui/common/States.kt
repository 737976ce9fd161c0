/*
 * Shared full-size placeholders for list screens: an empty hint, an error with a retry button, and
 * a loading spinner. Each one fills its parent, so callers bound them with a sized Box when
 * placing them inside a list item.
 */
package com.almerex.rescue.technician.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.textTertiary

/** 列表为空时的居中提示。 */
@Composable
fun EmptyState(text: String) {
    // Text is centred both by the Box alignment and by TextAlign, so multi-line hints stay centred
    // line by line.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textTertiary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** 加载失败：显示原因与重试按钮。 */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // spacedBy with CenterVertically centres the message and button as a group, with 12 dp between
    // them.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = dangerRed, fontSize = 14.sp, textAlign = TextAlign.Center)
        // onRetry is invoked as given; what reloading means is up to the caller.
        OutlinedButton(onClick = onRetry) { Text("重试") }
    }
}

/** 首次加载中的居中转圈。 */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = brandOrange)
    }
}
