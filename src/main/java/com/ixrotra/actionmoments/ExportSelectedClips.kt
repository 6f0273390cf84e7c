package com.ixrotra.actionmoments

import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import com.ixrotra.actionmoments.processing.runExportSelectionWorkflow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Resolves the video to export from, then exports the selected clips and shows the result message.
@Suppress("LongParameterList")

internal suspend fun exportSelectedClips(
    coordinator: RemoteDownloadCoordinator,
    video: Uri,
    activity: MainActivity,
    clips: SnapshotStateList<CandidateClip>,
    exportUseCase: ExportSelectionUseCase,
    exporting: MutableState<Boolean>,
    exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
    scope: CoroutineScope,
) {
    // Export below uses the returned Uri, not video. The lambda only shows a waiting toast.
    val exportVideo = coordinator.resolveExportUri(video) {
        android.widget.Toast.makeText(
            activity,
            R.string.toast_waiting_original_download,
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }
    // onBeforeExport and onAfterExport set state directly, but progress is written through scope.launch.
    // Progress is cleared to null both before and after the run.
    val msg = runExportSelectionWorkflow(
        context = activity,
        video = exportVideo,
        clips = clips,
        exportUseCase = exportUseCase,
        onBeforeExport = {
            exporting.value = true
            exportProgress.value = null
        },
        onProgress = { progress ->
            scope.launch { exportProgress.value = progress }
        },
        onAfterExport = {
            exporting.value = false
            exportProgress.value = null
        },
    )
    // Shows the workflow's returned message as a long toast.
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
}
