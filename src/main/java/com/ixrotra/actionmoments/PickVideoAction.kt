package com.ixrotra.actionmoments

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

/**
 * 返回触发视频选择的回调。
 */
internal fun pickVideoAction(
    mediaPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    videoPickerInFlight: MutableState<Boolean>,
): () -> Unit = {
    MainActivity.pickVideo(mediaPicker, videoPickerInFlight)
}
