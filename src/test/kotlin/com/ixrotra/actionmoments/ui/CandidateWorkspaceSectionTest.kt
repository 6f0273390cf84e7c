/*
 * Renders the candidate workspace composables in a real ComponentActivity under Robolectric and
 * checks what taps do. Row taps must reach the right callbacks, the playback mode and the lock
 * change what a tap does, and the analysis key's enablement follows the analysis stage. The empty
 * compose rule starts no activity; launch() builds one and sets its content, and tearDown destroys
 * it and drains the main looper. Callbacks append strings to events so the order of calls can be
 * asserted. The time formatter prints whole seconds, so rows are found by text such as "2s - 6s".
 */
package com.ixrotra.actionmoments.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.theme.AppTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * A tall 400x1400 dp screen qualifier leaves room for the list, so the rows checked with
 * assertIsDisplayed can be on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CandidateWorkspaceSectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Two candidates at 2–6 s and 10–14 s, shown as "2s - 6s" and "10s - 14s".
     */
    private val clips = listOf(
        CandidateClip(id = "c1", startMs = 2_000, endMs = 6_000, reason = ClipReasonIds.PERSON_ACTION, score = 80),
        CandidateClip(id = "c2", startMs = 10_000, endMs = 14_000, reason = ClipReasonIds.CAMERA_MOTION, score = 60),
    )
    /**
     * The near-miss row at 20–23 s appears because state() sets nearMissExpanded to true.
     */
    private val nearMiss = CandidateClip(id = "n1", startMs = 20_000, endMs = 23_000, reason = ClipReasonIds.AUDIO_JUMP, score = 40)
    /**
     * Each recording callback appends one string here, in call order, so each test compares the
     * whole sequence.
     */
    private val events = mutableListOf<String>()
    /**
     * Kept so that tearDown can take the activity through its lifecycle; it stays null until
     * launch runs.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    /**
     * Builds a completed 30 s workspace with every clip selected; only playMode, activeClipId,
     * playing and locked vary, and activeClipId also fills resolvedClipPlaybackId.
     */
    private fun state(playMode: PlayMode = PlayMode.FULL, activeClipId: String? = null, playing: Boolean = false, locked: Boolean = false) =
        CandidateWorkspaceUiState(
            currentPositionMs = 0L, totalMs = 30_000L, sourceVideoInfo = emptyList(), activeRange = null,
            clips = clips, nearMissClips = listOf(nearMiss), scanning = false,
            timelineScanSegments = emptyList(), samplingDensityBins = emptyList(), denseWindowRatios = emptyList(),
            nearMissExpanded = true, timelineNearMissSegments = emptyList(), timelineSelectedSegments = emptyList(),
            selectedTemplateLabel = "", selectedTemplate = PreferenceTemplateEngine.Template.NEUTRAL,
            summaryPrimaryText = "", analysisStage = AnalysisStage.COMPLETED, hasSelectedVideo = true, allSelected = true,
            exporting = false, exportProgress = null, exportEnabled = true, playbackLocked = locked, playMode = playMode,
            activeClipId = activeClipId, resolvedClipPlaybackId = activeClipId, timelineFocusClipId = null,
            isPlayerPlaying = playing,
        )

    private fun show(uiState: CandidateWorkspaceUiState) {
        // Only the play, pause, check and promote callbacks record anything; the others do
        // nothing, and isReasonGroupSelected always answers false.
        val callbacks = CandidateWorkspaceCallbacks(
            onToggleNearMissExpanded = {}, onTemplateSelect = {}, onAnalysisAction = {}, onDepthChange = {},
            onToggleAll = {}, isReasonGroupSelected = { false }, onToggleReasonGroup = {},
            onChooseClipAndPlay = { events += "play ${it.id}" }, onPausePlayer = { events += "pause" },
            onClipCheckedChange = { id, checked -> events += "check $id $checked" },
            onPromoteNearMiss = { events += "promote ${it.id}" }, onExportSelected = {},
        )
        // Integer division by 1000 gives whole seconds, for example 23 000 becomes "23s".
        launch { CandidateWorkspaceSection(uiState, callbacks, CandidateWorkspaceFormatters { "${it / 1000}s" }) }
    }

    private fun launch(content: @Composable ColumnScope.() -> Unit) {
        // setup() drives the activity to the resumed state before the content is set.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also {
            it.get().setContent { AppTheme { Column(Modifier.fillMaxSize(), content = content) } }
        }
    }

    @After
    fun tearDown() {
        // Pauses, stops and destroys the activity in lifecycle order, then idles the main looper
        // so that queued work runs before the next test.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsBothClipsAndTheNearMissAndPassesRowTapsToTheCallbacks() {
        show(state())
        compose.onNodeWithText("2s - 6s").assertIsDisplayed()
        compose.onNodeWithText("10s - 14s").assertIsDisplayed()
        val context = controller!!.get()
        compose.onNodeWithText(context.getString(R.string.near_miss_section_title, 1)).assertIsDisplayed()
        compose.onNodeWithText("20s - 23s").assertIsDisplayed()

        // The header's select-all box comes first, then one box per candidate; near-misses have none.
        compose.onAllNodes(isToggleable()).assertCountEquals(3)
        // Index 1 is c1's box; all clips start selected, so the tap reports c1 as unchecked.
        compose.onAllNodes(isToggleable())[1].performClick()
        // In full mode, tapping a row plays that clip.
        compose.onNodeWithText("10s - 14s").performClick()
        compose.onNodeWithText(context.getString(R.string.near_miss_action_promote)).performClick()
        assertEquals(listOf("check c1 false", "play c2", "promote n1"), events)
    }

    @Test
    fun tappingTheClipPlayingInClipModePausesAndALockedPlayerIgnoresTaps() {
        // Clip mode with c1 active and the player running.
        show(state(playMode = PlayMode.CLIP, activeClipId = "c1", playing = true))
        // Tapping the clip that is already playing pauses it instead of replaying it, while
        // tapping another row plays that clip.
        compose.onNodeWithText("2s - 6s").performClick()
        compose.onNodeWithText("10s - 14s").performClick()
        assertEquals(listOf("pause", "play c2"), events)
        // Closes the first activity so that the second show() starts its own.
        tearDown()

        events.clear()
        // A locked player turns the row tap into nothing, so events stays empty.
        show(state(locked = true))
        compose.onNodeWithText("10s - 14s").performClick()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun analysisKeyStopsARunIsDisabledWhenCompletedAndRestartsAfterAnAbort() {
        // stage is Compose state, so each assignment below recomposes the card with a new key
        // label.
        var stage by mutableStateOf(AnalysisStage.ANALYZING)
        var actions = 0
        launch {
            AnalysisPanelCard(
                selectedTemplate = PreferenceTemplateEngine.Template.NEUTRAL, onTemplateSelect = {},
                sourceVideoInfo = emptyList(), analysisStage = stage, totalMs = 0L, activeRange = null,
                clipRanges = emptyList(), timelineScanSegments = emptyList(), samplingDensityBins = emptyList(),
                nearMissExpanded = false, timelineNearMissSegments = emptyList(), timelineSelectedSegments = emptyList(),
                hasSelectedVideo = true, onAnalysisAction = { actions++ },
            )
        }
        val context = controller!!.get()
        // Tapping stop while analysing counts as the first action.
        compose.onNodeWithText(context.getString(R.string.analysis_action_stop)).performClick()
        stage = AnalysisStage.COMPLETED
        // Once the stage is completed, the done key is disabled, so clicking it adds nothing.
        compose.onNodeWithText(context.getString(R.string.analysis_action_done)).assertIsNotEnabled().performClick()
        stage = AnalysisStage.ABORTED
        // After an abort, the analyse key works again and makes the second action, so the total is
        // 2.
        compose.onNodeWithText(context.getString(R.string.analysis_action_analyze)).performClick()
        assertEquals(2, actions)
    }
}
