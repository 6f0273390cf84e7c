/*
 * Starts an export of the selected clips as a UI callback. On each call it reads the selected
 * video and launches a coroutine on the given scope. That coroutine passes exportSelectedClips the
 * download coordinator, the activity, the clip list, the use case, the exporting and progress
 * states, and the same scope.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.RemoteDownloadCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportSelectionAction(
    private val selectedVideo: MutableState<Uri?>,
    private val scope: CoroutineScope,
    private val downloadCoordinator: RemoteDownloadCoordinator,
    private val activity: MainActivity,
    private val clips: SnapshotStateList<CandidateClip>,
    private val exportUseCase: ExportSelectionUseCase,
    private val exporting: MutableState<Boolean>,
    private val exportProgress: MutableState<ExportSelectionUseCase.Progress?>,
) : () -> Unit {
    override operator fun invoke() {
        // When no video is selected, the call does nothing. The video is read when the callback
        // runs, not when it is built.
        selectedVideo.value?.let { source ->
            scope.launch {
                exportSelectedClips(
                    coordinator = downloadCoordinator,
                    video = source,
                    activity = activity,
                    clips = clips,
                    exportUseCase = exportUseCase,
                    exporting = exporting,
                    exportProgress = exportProgress,
                    scope = scope,
                )
            }
        }
    }
}
