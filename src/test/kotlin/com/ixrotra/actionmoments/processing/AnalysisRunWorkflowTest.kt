/*
 * Tests the helpers that drive one analysis run, calling them as plain functions with lambdas in
 * place of UI state setters. The helpers covered are the cache key and snapshot restore, the
 * dropping of updates from a superseded request, the merge behind re-ranking, and the dispatch on
 * a template change. Each test fills mutable lists, records what the lambdas receive, and asserts
 * on what the helper wrote or called. The shared video is 20 000 ms long. So the strong clip at 2
 * 000–4 000 ms maps to timeline fraction 0.1–0.2, and the weak one at 10 000–12 000 ms maps to
 * 0.5–0.6.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisRunWorkflowTest {
    private val video = Uri.parse("file:///sdcard/DCIM/ride.mp4")
    /**
     * Scores 80 and 50 put the two clips on opposite sides of the primary/near-miss split under
     * the NEUTRAL template, as the restore test expects.
     */
    private val strong = CandidateClip(id = "s", startMs = 2_000L, endMs = 4_000L, reason = "luma_jump", score = 80)
    private val weak = CandidateClip(id = "w", startMs = 10_000L, endMs = 12_000L, reason = "audio_jump", score = 50)
    private val empty = ClipRecallEngine.PipelineDiagnostics.EMPTY

    /**
     * The non-streaming scan returns nothing and the duration is fixed at 20 000 ms. The streaming
     * scan defaults to returning no clips, so a test only passes one when it needs partial
     * results.
     */
    private fun useCase(streaming: (Uri, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip> = { _, _ -> emptyList() }) =
        ScanVideoUseCase({ _, _ -> emptyList() }, { 20_000L }, streaming)

    @Test
    fun secondAnalysisOfTheSameVideoAndDepthRestoresTheCachedSnapshot() {
        val cache = mutableMapOf<AnalysisResultCacheKey, CompletedAnalysisSnapshot>()
        cache[buildAnalysisResultCacheKey(video, AnalysisDepth.STANDARD, "audio-on:v1")] =
            CompletedAnalysisSnapshot(listOf(strong, weak), empty, analysisDurationMs = 1_234L, videoDurationMs = 20_000L)

        assertNull(cache[buildAnalysisResultCacheKey(video, AnalysisDepth.FAST, "audio-on:v1")])
        assertNull(cache[buildAnalysisResultCacheKey(video, AnalysisDepth.STANDARD, "audio-on:v2")])
        // A Uri parsed again from the same text still hits, so the lookup depends on the Uri's
        // value and not on the instance.
        val cached = cache[buildAnalysisResultCacheKey(Uri.parse(video.toString()), AnalysisDepth.STANDARD, "audio-on:v1")]!!

        // The lists are seeded with stale entries (an "old" clip, a promoted id, a scanned
        // segment) to prove that restore replaces or clears them.
        val clips = mutableListOf(weak.copy(id = "old"))
        val nearMiss = mutableListOf<CandidateClip>()
        val promoted = mutableListOf("old")
        val base = mutableListOf<CandidateClip>()
        val scan = mutableListOf(0f to 0.5f)
        val nearMissSegments = mutableListOf<Pair<Float, Float>>()
        val selectedSegments = mutableListOf<Pair<Float, Float>>()
        val state = mutableMapOf<String, Any?>()
        // Each setter lambda stores its argument under a name in state, so the assertions can read
        // what restore pushed to the UI.
        restoreCompletedAnalysisSnapshot(
            cached, PreferenceTemplateEngine.Template.NEUTRAL, useCase(), clips, nearMiss, promoted, base, scan,
            nearMissSegments, selectedSegments, MergeCandidateClipsUseCase(), MergeOverlappingClipsUseCase(),
            { state["expanded"] = it }, { state["active"] = it }, { state["focus"] = it }, { state["export"] = it },
            { state["exporting"] = it }, { state["scanning"] = it }, { state["progress"] = it }, { state["diag"] = it },
            { state["stage"] = it }, { state["analysisMs"] = it }, { state["videoMs"] = it },
        )

        assertEquals(listOf(strong, weak), base)
        assertEquals(listOf(strong), clips)
        assertEquals(listOf(weak), nearMiss)
        assertTrue(promoted.isEmpty() && scan.isEmpty())
        assertEquals(listOf(0.1f to 0.2f), selectedSegments)
        assertEquals(listOf(0.5f to 0.6f), nearMissSegments)
        assertEquals(AnalysisStage.COMPLETED, state["stage"])
        assertEquals(1_234L, state["analysisMs"])
        assertEquals(1f, state["progress"])
        // Both restored clips are counted as visible even though only one becomes primary.
        assertEquals(2, (state["diag"] as ClipRecallEngine.PipelineDiagnostics).templateVisibleClips)
    }

    @Test
    fun aResultFromASupersededRunIsDropped() {
        // The validator is built for request 7 and reads the current id through a lambda. Changing
        // currentRequestId later therefore makes isActive() return false.
        var currentRequestId = 7L
        val isActive = buildAnalysisRequestValidator(7L, { currentRequestId }, { video }, video)
        val updates = mutableListOf<AnalysisPartialUiUpdate>()
        val firstApplied = CountDownLatch(1)
        // The fake scan emits a partial at 0.4 and waits until the UI callback has applied it. It
        // then switches to request 8 before emitting the final partial, which must be dropped.
        val scanUseCase = useCase { _, onPartial ->
            onPartial(ClipRecallEngine.PartialRecall(0.4f, listOf(strong), empty))
            // Without this wait, the request id could change before the first partial is applied,
            // and the count of one update would not be reliable.
            firstApplied.await(5, TimeUnit.SECONDS)
            currentRequestId = 8L // a newer analysis starts while this scan still runs
            onPartial(ClipRecallEngine.PartialRecall(1f, listOf(strong, weak), empty))
            listOf(strong, weak)
        }

        val result = runBlocking {
            runFirstPassStreamingAnalysis(
                this, video, scanUseCase, AnalysisDepth.STANDARD, ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE,
                { PreferenceTemplateEngine.Template.NEUTRAL }, { 20_000L }, isActive,
            ) { updates += it; firstApplied.countDown() }
        }

        assertEquals(1, updates.size)
        // A scan progress of 0.4 shows up as a single scanned segment from 0 to 0.4.
        assertEquals(listOf(0f to 0.4f), updates[0].scanSegments)
        assertEquals(listOf(0.1f to 0.2f), updates[0].timelineSegments.selectedSegments)
        val touched = mutableListOf<String>()
        // isActive() is already false here, so neither the base callback nor the finalize callback
        // may run.
        finalizeAnalysisResultIfActive(isActive(), result, { touched += "base" }, { touched += "finalize" })
        cleanupAnalysisProgressIfLatestRequest(7L, currentRequestId, { touched += "scanning" }, { touched += "segments" })
        assertTrue(touched.isEmpty())
        // Only the latest request id cleans up: scanning is reset to false first, then the
        // segments are cleared.
        cleanupAnalysisProgressIfLatestRequest(8L, currentRequestId, { touched += "scanning=$it" }, { touched += "segments" })
        assertEquals(listOf("scanning=false", "segments"), touched)
    }

    @Test
    fun reRankKeepsPromotedNearMissesAndTheUsersChoices() {
        // The user has deselected "s", and "p" stands for a near miss that was promoted earlier.
        val clips = mutableListOf(strong.copy(selected = false), weak.copy(id = "p"))
        val nearMiss = mutableListOf<CandidateClip>()
        val newResult = listOf(strong.copy(id = "n1", score = 90), weak.copy(id = "n2", score = 40), weak.copy(id = "n3", startMs = 15_000L, endMs = 16_000L, score = 30))

        // The arguments are the promoted ids {"p"}, the active clip "s" and a shrink flag of true.
        // The expected results show that n1 takes over "s" with its id and deselection, "p"
        // survives as promoted, and n3 (score 30) becomes a near miss.
        val active = applyClipResultToMutableState(
            clips, nearMiss, newResult, setOf("p"), "s", MergeCandidateClipsUseCase(), MergeOverlappingClipsUseCase(), true,
        ) { it.id }

        assertEquals(listOf("s" to false, "p" to true), clips.map { it.id to it.selected })
        assertEquals(listOf("n3"), nearMiss.map { it.id })
        assertEquals("s", active)
        // A streaming update (no shrinking) keeps clips that it no longer contains; the active one gone is cleared.
        assertNull(applyClipResultToMutableState(clips, nearMiss, emptyList(), emptySet(), "gone", MergeCandidateClipsUseCase(), MergeOverlappingClipsUseCase(), false) { it.id })
        // The two kept clips plus the one near miss still add up to 3.
        assertEquals(3, clips.size + nearMiss.size)
    }

    @Test
    fun templateChangeSavesThenReRanksOrReAnalyses() {
        val calls = mutableListOf<String>()
        val neutral = PreferenceTemplateEngine.Template.NEUTRAL
        val burst = PreferenceTemplateEngine.Template.MOTION_BURST
        // change() always picks MOTION_BURST and varies only the previous template and whether
        // base clips exist. Each callback appends a tag to calls.
        fun change(old: PreferenceTemplateEngine.Template, hasBase: Boolean) = handleTemplateSelectionChange(
            burst, old, video, hasBase, { calls += "save $it" }, { calls += "rerank $it" }, { calls += "analyse" },
        )

        // Re-selecting the current template returns it without saving, re-ranking or analysing.
        assertEquals(burst, change(burst, true))
        assertTrue(calls.isEmpty())
        assertEquals(burst, change(neutral, true))
        assertEquals(burst, change(neutral, false))
        // A changed template is always saved first. With base clips it re-ranks; without them it
        // starts a new analysis.
        assertEquals(listOf("save MOTION_BURST", "rerank MOTION_BURST", "save MOTION_BURST", "analyse"), calls)
    }
}
