/*
 * Tests the rules that analysis depends on, each called directly on ClipRecallEngine or its helper
 * classes. They cover strategy tier, sample count and segment length by duration; template
 * re-scoring that can be undone; the merging of dense and overlapping candidates; and quality tags
 * and duplicate filtering. The file ends with interval choice for sampling and audio event
 * classification. The expected values are worked out for specific inputs, and the comments trace
 * those numbers.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.model.ClipSignalProfile
import com.ixrotra.actionmoments.processing.ClipRecallEngine.RecallStrategy.Tier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the analysis rests on: strategy by duration, template re-ranking, merging, quality and duplicate filtering. */
@RunWith(RobolectricTestRunner::class)
class ClipRecallRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val engine = ClipRecallEngine(context)

    private fun clip(id: String, startMs: Long, endMs: Long, score: Int, reason: String = ClipReasonIds.GENERIC_MOTION, profile: ClipSignalProfile = ClipSignalProfile()) =
        CandidateClip(id = id, startMs = startMs, endMs = endMs, reason = reason, score = score, signalProfile = profile)

    @Test
    fun strategyTierSampleCountAndSegmentFollowDuration() {
        // The tier boundaries are shown at 90 000 ms (MEDIUM from there) and 300 000 ms (LONG from
        // there).
        assertEquals(Tier.SHORT, engine.resolveStrategy(89_999L).tier)
        assertEquals(Tier.MEDIUM, engine.resolveStrategy(90_000L).tier)
        assertEquals(Tier.LONG, engine.resolveStrategy(300_000L).tier)
        val short = engine.resolveStrategy(20_000L)
        assertTrue(short.anchorFractions.isEmpty())
        assertEquals(3, engine.resolveStrategy(120_000L).anchorFractions.size)
        // One sample per 400 ms plus the end frame; long videos are capped at maxSampleCount.
        assertEquals(51, engine.computeSampleCount(20_000L, short))
        // 3 600 000 / 400 + 1 would be 9 001 samples; the long strategy caps it at 240.
        assertEquals(240, engine.computeSampleCount(3_600_000L, engine.resolveStrategy(3_600_000L)))
        assertEquals(5_000L, engine.computeSegmentMs(20_000L, short))
        // A 3 000 ms video gets a segment of only 3 000 ms, so the segment never exceeds the
        // duration in these cases.
        assertEquals(3_000L, engine.computeSegmentMs(3_000L, short))
        val refined = ClipRecallEngine(context, ClipRecallEngine.RecallConfig(maxSegmentDurationMs = 2_400L))
        // Setting maxSegmentDurationMs to 2 400 lowers the 5 000 ms segment to 2 400.
        assertEquals(2_400L, refined.computeSegmentMs(20_000L, short))
    }

    @Test
    fun templatesRerankByProfileAndReapplyWithoutStacking() {
        val useCase = ScanVideoUseCase(BaselineScanner(context))
        // The person clip has base score 70 and strong person signals. The motion clip has base
        // score 72 and strong motion signals, so each template is expected to favour a different
        // one.
        val person = clip("p", 0L, 4_000L, 70, ClipReasonIds.PERSON_ACTION, ClipSignalProfile(motionScore = 0.3f, personActionScore = 0.9f, personSupportScore = 0.8f))
        val motion = clip("m", 10_000L, 14_000L, 72, ClipReasonIds.GENERIC_MOTION, ClipSignalProfile(motionScore = 0.95f, centroidJumpScore = 0.8f))
        val byPerson = useCase.applyTemplate(listOf(person, motion), PreferenceTemplateEngine.Template.PERSON_FOCUS).associateBy { it.id }
        assertTrue(byPerson.getValue("p").score > byPerson.getValue("m").score)
        // templateBonus records how far the template moved the score from the base of 70.
        assertEquals(byPerson.getValue("p").score - 70, byPerson.getValue("p").templateBonus)
        val byMotion = useCase.applyTemplate(byPerson.values.toList(), PreferenceTemplateEngine.Template.MOTION_BURST).associateBy { it.id }
        assertTrue(byMotion.getValue("m").score > byMotion.getValue("p").score)
        // Back to neutral: the earlier bonuses come off, so the base scores return.
        val neutral = useCase.applyTemplate(byMotion.values.toList(), PreferenceTemplateEngine.Template.NEUTRAL)
        assertEquals(listOf(70, 72), neutral.map { it.score })
        // A tagged clip is marked down against an identical clean one.
        val templates = PreferenceTemplateEngine()
        val clean = PreferenceTemplateEngine.TemplatedClip("a", 60, ClipReasonIds.LUMA_JUMP, listOf(ClipReasonIds.LUMA_JUMP), 0.5f, ClipSignalProfile(motionScore = 0.5f))
        // The same clip with a TAG_DARK quality tag gets a smaller HIGHLIGHT adjustment.
        assertTrue(templates.adjustmentFor(PreferenceTemplateEngine.Template.HIGHLIGHT, clean) >
            templates.adjustmentFor(PreferenceTemplateEngine.Template.HIGHLIGHT, clean.copy(qualityTags = listOf(ClipQualityFilter.TAG_DARK))))
    }

    @Test
    fun denseCandidatesMergeWithinGapAndLengthLimit() {
        // The gaps are 800 ms (4 000 to 4 800) and 1 500 ms (8 000 to 9 500), set against a limit
        // of 1 000 ms.
        val raw = listOf(
            RawCandidate(0L, 4_000L, 60, ClipReasonIds.LUMA_JUMP),
            RawCandidate(4_800L, 8_000L, 80, ClipReasonIds.CENTROID_JUMP),
            RawCandidate(9_500L, 12_000L, 70, ClipReasonIds.AUDIO_JUMP),
        )
        // 800 ms gap joins (stronger reason leads); 1 500 ms does not.
        assertEquals(
            listOf(RawCandidate(0L, 8_000L, 80, ClipReasonIds.CENTROID_JUMP), raw[2]),
            engine.mergeDenseCandidates(raw, denseMergeEnabled = true, denseMergeGapMs = 1_000L, maxMergedClipMs = 15_000L),
        )
        // Joining the first two would give 8 000 ms, above the 7 000 ms cap, so nothing merges.
        assertEquals(raw, engine.mergeDenseCandidates(raw, denseMergeEnabled = true, denseMergeGapMs = 1_000L, maxMergedClipMs = 7_000L))
        assertEquals(raw, engine.mergeDenseCandidates(raw, denseMergeEnabled = false, denseMergeGapMs = 1_000L, maxMergedClipMs = 15_000L))
    }

    @Test
    fun overlappingClipsJoinAndNewResultsKeepIdsAndSelection() {
        // "b" overlaps "a" from 4 000 to 5 000 ms. "c" starts exactly where "b" ends.
        val a = clip("a", 0L, 5_000L, 60, ClipReasonIds.LUMA_JUMP).copy(selected = false)
        val b = clip("b", 4_000L, 9_000L, 80, ClipReasonIds.CENTROID_JUMP).copy(selected = true)
        val touching = clip("c", 9_000L, 12_000L, 90)
        val joined = MergeOverlappingClipsUseCase()(listOf(touching, b, a))
        // The overlapping pair becomes one clip, 0–9 000 ms, under the higher-scoring "b".
        // Touching at 9 000 ms does not count as overlap, so "c" stays separate.
        assertEquals(listOf("b", "c"), joined.map { it.id })
        assertEquals(0L to 9_000L, joined[0].startMs to joined[0].endMs)
        assertEquals(listOf(ClipReasonIds.CENTROID_JUMP, ClipReasonIds.LUMA_JUMP), joined[0].reasons)

        val incoming = listOf(clip("new-1", 500L, 5_200L, 75), clip("new-2", 20_000L, 24_000L, 50))
        // With shrinking allowed, new-1 overlaps "a" and takes on its id and deselection. "c" has
        // no match in the new result and drops out. new-2 is new and arrives selected.
        val merged = MergeCandidateClipsUseCase()(listOf(a, touching), incoming, allowShrink = true)
        assertEquals(listOf("a" to false, "new-2" to true), merged.map { it.id to it.selected })
        val kept = MergeCandidateClipsUseCase()(listOf(a, touching), incoming, allowShrink = false)
        // Without shrinking, "c" is kept even though the new result no longer has it.
        assertEquals(listOf("a", "c", "new-2"), kept.map { it.id })
    }

    @Test
    fun qualityTagsAndDuplicatesAreFilteredAndCounted() {
        val quality = ClipQualityFilter(ClipRecallEngine.RecallConfig())
        val dark = listOf(ClipQualityFilter.SamplePoint(1_000L, 0.5, 12f, 0.4), ClipQualityFilter.SamplePoint(2_000L, 0.5, 15f, 0.3))
        // Both dark samples fall inside 0–3 000 ms, which yields the dark tag and a penalty of 6.
        assertEquals(ClipQualityFilter.Decision(listOf(ClipQualityFilter.TAG_DARK), 6), quality.assess(0L, 3_000L, dark))
        val flatStill = listOf(ClipQualityFilter.SamplePoint(1_000L, 0.0, 120f, 0.0))
        assertEquals(listOf(ClipQualityFilter.TAG_LOW_TEXTURE, ClipQualityFilter.TAG_STATIC), quality.assess(0L, 3_000L, flatStill).tags)
        // No sample lies in 5 000–6 000 ms, so there is no tag and no penalty.
        assertEquals(ClipQualityFilter.Decision(emptyList(), 0), quality.assess(5_000L, 6_000L, dark))

        val duplicates = ClipDuplicationFilter(ClipRecallEngine.RecallConfig()).analyze(
            listOf(
                ClipDuplicationFilter.ClipFeature("low", 1_000L, 5_000L, 60, ClipReasonIds.LUMA_JUMP),
                ClipDuplicationFilter.ClipFeature("high", 0L, 4_000L, 80, ClipReasonIds.LUMA_JUMP),
                ClipDuplicationFilter.ClipFeature("near", 5_500L, 9_000L, 70, ClipReasonIds.LUMA_JUMP),
                ClipDuplicationFilter.ClipFeature("far", 40_000L, 44_000L, 50, ClipReasonIds.AUDIO_JUMP),
            ),
        )
        // 3 of 4 s overlap suppresses the weaker clip; "near" shares a reason within 10 s of "high"
        // but starts 5.5 s later (no crowding); "far" has a unique reason and is isolated.
        assertEquals(setOf("low"), duplicates.suppressedIds)
        assertEquals(emptyMap<String, Int>(), duplicates.scoreAdjustments)
        assertEquals(mapOf("far" to 8), duplicates.noveltyBonuses)

        // Through the candidate builder: two peaks 1.6 s apart overlap as duplicates once merging
        // is off, and the dark samples tag the survivor; the diagnostics count both.
        val builder = ClipRecallEngine(context, ClipRecallEngine.RecallConfig(denseMergeEnabled = false, overlapThreshold = 0.95))
        val signals = listOf(
            SignalPoint(6_000L, 0.9, SignalReason.LUMA_JUMP),
            SignalPoint(7_600L, 0.5, SignalReason.LUMA_JUMP),
        )
        val result = builder.buildCandidatesFromSignals(
            durationMs = 20_000L,
            strategy = builder.resolveStrategy(20_000L),
            segmentMs = 5_000L,
            signals = signals,
            qualitySamples = listOf(ClipQualityFilter.SamplePoint(6_000L, 0.5, 10f, 0.9)),
        )
        // The survivor spans 3 500–8 500 ms, the 5 000 ms segment centred on the 6 000 ms peak.
        assertEquals(listOf(3_500L to 8_500L), result.clips.map { it.startMs to it.endMs })
        assertEquals(listOf(ClipQualityFilter.TAG_DARK), result.clips.single().qualityTags)
        assertEquals(1, result.diagnostics.temporalSuppressedCandidateCount)
        // Both candidates were tagged before one of them was suppressed.
        assertEquals(2, result.diagnostics.qualityTaggedCandidateCount)
        // The penalty is summed over both tagged candidates, 12 in total here.
        assertEquals(12, result.diagnostics.qualityScorePenaltyTotal)
    }

    @Test
    fun localitySamplingTakesTheBestIntervalNearTheLatestSample() {
        val weak = AdaptiveIntervalChoice(startMs = 1_000L, endMs = 2_000L, depth = 3, priority = 0.2)
        val strong = AdaptiveIntervalChoice(startMs = 2_000L, endMs = 3_000L, depth = 3, priority = 0.9)
        val far = AdaptiveIntervalChoice(startMs = 50_000L, endMs = 51_000L, depth = 3, priority = 5.0)
        // The far interval has the highest priority but lies far from the latest sample at 1 500
        // ms. With the true flag and the 5 000 ms window, the stronger of the two nearby intervals
        // is chosen.
        assertEquals(strong, ClipRecallSamplingPolicy.chooseAdaptiveIntervalForSampling(listOf(weak, far, strong), 1_500L, true, 5_000L))
    }

    @Test
    fun audioEventsAreClassifiedFromBucketEnergies() {
        // There are eight buckets of 500 ms, and event centres fall at index × 500 + 250. That
        // gives bucket 1 at 750 ms, bucket 3 at 1 750 ms and bucket 5 at 2 750 ms.
        val scan = AudioEnergyScanner.ScanResult(listOf(0.05f, 0.7f, 0.3f, 0.85f, 0.8f, 0.8f, 0.8f, 0.2f), 500L)
        val events = scan.detectEvents(
            jumpThreshold = 0.35,
            sustainThreshold = 0.6,
            sustainMinBuckets = 4,
            breakoutQuietThreshold = 0.15,
            breakoutJumpThreshold = 0.45,
        )
        // Bucket 1 rises from 0.05, below the quiet level of 0.15, by 0.65 and is classed as a
        // breakout. Bucket 3 rises by 0.55 and is classed as a jump. Four buckets at or above 0.6
        // then produce a sustain event.
        assertEquals(
            listOf(750L to AudioEnergyScanner.EventKind.BREAKOUT, 1_750L to AudioEnergyScanner.EventKind.JUMP, 2_750L to AudioEnergyScanner.EventKind.SUSTAIN),
            events.map { it.centerMs to it.kind },
        )
    }
}
