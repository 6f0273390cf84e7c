/*
 * Picks a scan strategy for a video and runs it through injected functions, sorting every returned
 * clip list by startMs. The video's duration, read through readDurationMs, goes to selectProfile,
 * which drives run, runWithTemplate, the execution mode and the analysis signature. The suspend
 * scan runs a streaming scan on Dispatchers.Default and sends each partial result back to the
 * caller's coroutine as progress and preview captures. It then wraps the sorted clips in a
 * CompletedAnalysisSnapshot. The secondary constructors fill the function slots from a
 * BaselineScanner, or with fallbacks that ignore templates.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.SamplingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Apart from locals inside scan, the class keeps no mutable state, and each public call reads the
 * duration again instead of caching it.
 */
class ScanVideoUseCase(
    private val scan: (Uri, ScanSpeedProfile) -> List<CandidateClip>,
    private val scanWithTemplate: (
        Uri,
        ScanSpeedProfile,
        PreferenceTemplateEngine.Template
    ) -> List<CandidateClip>,
    private val readDurationMs: (Uri) -> Long,
    private val scanStandardStreaming: (Uri, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip>,
    private val scanStandardStreamingWithTemplate: (
        Uri,
        PreferenceTemplateEngine.Template,
        ClipRecallEngine.AdaptiveSamplingMode,
        (ClipRecallEngine.PartialRecall) -> Unit
    ) -> List<CandidateClip>,
    // Without a dedicated fast scanner, fast streaming falls back to the standard streaming scan.
    private val scanFastStreamingWithTemplateDelegate: (
        Uri,
        PreferenceTemplateEngine.Template,
        ClipRecallEngine.AdaptiveSamplingMode,
        (ClipRecallEngine.PartialRecall) -> Unit
    ) -> List<CandidateClip> = { uri, template, samplingMode, onPartial ->
        scanStandardStreamingWithTemplate(uri, template, samplingMode, onPartial)
    },
    private val analysisSignatureProvider: (Uri, ScanSpeedProfile) -> String = { _, profile ->
        profile.name
    },
    private val applyTemplateToCandidates: (
        List<CandidateClip>,
        PreferenceTemplateEngine.Template,
        Boolean?,
        Double?,
        Int?
    ) -> List<CandidateClip>,
    // Opens the video for the sampling preview; without it scan shows no preview frames.
    private val previewContext: Context? = null
) {
    // Template, sampling-mode and rerank arguments are dropped here, so templated calls act like
    // plain scans and applyTemplate only re-sorts. Fast streaming reaches scanStandardStreaming
    // through the default delegate, and with no preview context no preview frames are taken.
    constructor(
        scan: (Uri, ScanSpeedProfile) -> List<CandidateClip>,
        readDurationMs: (Uri) -> Long,
        scanStandardStreaming: (Uri, (ClipRecallEngine.PartialRecall) -> Unit) -> List<CandidateClip>
    ) : this(
        scan = scan,
        scanWithTemplate = { uri, profile, _ -> scan(uri, profile) },
        readDurationMs = readDurationMs,
        scanStandardStreaming = scanStandardStreaming,
        scanStandardStreamingWithTemplate = { uri, _, _, onPartial ->
            scanStandardStreaming(uri, onPartial)
        },
        analysisSignatureProvider = { _, profile -> profile.name },
        applyTemplateToCandidates = { candidates, _, _, _, _ -> candidates }
    )

    // Arguments are positional in primary-constructor order. runWithTemplate always passes UNIFORM
    // sampling to the scanner.
    constructor(scanner: BaselineScanner) : this(
        scanner::scan,
        { uri, profile, template ->
            scanner.scanWithTemplate(uri, profile, template, ClipRecallEngine.AdaptiveSamplingMode.UNIFORM)
        },
        scanner::readDurationMs,
        scanner::scanStandardStreaming,
        scanner::scanStandardStreamingWithTemplate,
        scanner::scanFastStreamingWithTemplate,
        scanner::analysisSignature,
        scanner::applyTemplateToCandidates,
        scanner.context
    )

    // A 240000 ms video is at least FAST_MODE_DURATION_MS, so it gets the FAST profile, while a
    // 60000 ms video gets STANDARD.
    fun run(uri: Uri): List<CandidateClip> {
        val durationMs = readDurationMs(uri)
        return scan(uri, selectProfile(durationMs)).sortedBy { it.startMs }
    }

    fun runWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template
    ): List<CandidateClip> {
        val durationMs = readDurationMs(uri)
        return scanWithTemplate(uri, selectProfile(durationMs), template).sortedBy { it.startMs }
    }

    fun shouldUseProgressive(uri: Uri): Boolean {
        return resolveExecutionMode(uri) == ExecutionMode.FAST_THEN_REFINED
    }

    // With the limits below, a 2-minute video gives STANDARD, a 5-minute one FAST_THEN_REFINED and
    // a 20-minute one FAST_ONLY. A video of exactly 720000 ms still counts as refinable.
    fun resolveExecutionMode(uri: Uri): ExecutionMode {
        val durationMs = readDurationMs(uri)
        val profile = selectProfile(durationMs)
        if (profile != ScanSpeedProfile.FAST) {
            return ExecutionMode.STANDARD
        }

        return if (durationMs <= REFINED_MAX_DURATION_MS) {
            ExecutionMode.FAST_THEN_REFINED
        } else {
            ExecutionMode.FAST_ONLY
        }
    }

    // Unlike run, this and runStandard and runRefined use a fixed profile whatever the duration.
    fun runFast(uri: Uri): List<CandidateClip> {
        return scan(uri, ScanSpeedProfile.FAST).sortedBy { it.startMs }
    }

    fun runStandard(uri: Uri): List<CandidateClip> {
        return scan(uri, ScanSpeedProfile.STANDARD).sortedBy { it.startMs }
    }

    fun runStandardStreaming(
        uri: Uri,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        return scanStandardStreaming(uri, onPartial).sortedBy { it.startMs }
    }

    fun runFastStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        return scanFastStreamingWithTemplateDelegate(uri, template, samplingMode, onPartial).sortedBy { it.startMs }
    }

    fun runStandardStreamingWithTemplate(
        uri: Uri,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode,
        onPartial: (ClipRecallEngine.PartialRecall) -> Unit
    ): List<CandidateClip> {
        return scanStandardStreamingWithTemplate(uri, template, samplingMode, onPartial).sortedBy { it.startMs }
    }

    // Null rerank settings are handed on unchanged to applyTemplateToCandidates. The result is
    // re-sorted by start time because the template step may return clips in ranked order.
    fun applyTemplate(
        candidates: List<CandidateClip>,
        template: PreferenceTemplateEngine.Template,
        aiRerankEnabled: Boolean? = null,
        aiRerankWeight: Double? = null,
        aiRerankMaxAdjustment: Int? = null
    ): List<CandidateClip> {
        return applyTemplateToCandidates(
            candidates,
            template,
            aiRerankEnabled,
            aiRerankWeight,
            aiRerankMaxAdjustment
        ).sortedBy { it.startMs }
    }

    // The signature depends only on the URI and the profile picked from the duration. With the
    // default provider, any two videos in the same duration band therefore share a signature.
    internal fun analysisConfigSignature(
        uri: Uri,
        analysisDepth: AnalysisDepth
    ): String {
        val durationMs = readDurationMs(uri)
        val profile = selectProfile(durationMs)
        return analysisSignatureProvider(uri, profile)
    }

    // The screen's entry point: one streaming scan at the chosen depth and sampling mode, without a
    // template (the snapshot keeps the engine's ranking and a restore applies the current template).
    // Each partial's progress and diagnostics reach onProgress on the caller's dispatcher, in order,
    // and the sampling preview follows the latest sampled time. A failed scan gives null.
    suspend fun scan(
        videoUri: Uri,
        analysisDepth: AnalysisDepth,
        samplingMode: SamplingMode,
        samplingPreview: SamplingPreviewController,
        onProgress: (Float, ClipRecallEngine.PipelineDiagnostics) -> Unit
    ): CompletedAnalysisSnapshot? = coroutineScope {
        // elapsedRealtime is monotonic, so analysisDurationMs is not thrown off by wall-clock
        // changes during the scan.
        val startedAt = SystemClock.elapsedRealtime()
        val adaptiveMode = when (samplingMode) {
            SamplingMode.GOLDEN_RECURSIVE -> ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE
            SamplingMode.UNIFORM -> ClipRecallEngine.AdaptiveSamplingMode.UNIFORM
        }
        // Written by the callback on the scanning thread and read after withContext returns. It
        // stays EMPTY if the scanner never reports a partial.
        var lastDiagnostics = ClipRecallEngine.PipelineDiagnostics.EMPTY
        val onPartial: (ClipRecallEngine.PartialRecall) -> Unit = { partial ->
            lastDiagnostics = partial.diagnostics
            launch {
                onProgress(partial.progress, partial.diagnostics)
                val sampleTimeMs = partial.diagnostics.latestSampleTimeMs
                if (previewContext != null && sampleTimeMs != null) {
                    // The isActive check lets a preview capture stop once the scan's scope is
                    // cancelled.
                    samplingPreview.maybeCapture(this@coroutineScope, previewContext, videoUri, sampleTimeMs) {
                        this@coroutineScope.isActive
                    }
                }
            }
        }
        val scanned = try {
            withContext(Dispatchers.Default) {
                val durationMs = readDurationMs(videoUri)
                val candidates = when (analysisDepth) {
                    // Both depths scan with the NEUTRAL template, so no user preference affects
                    // the snapshot's ranking.
                    AnalysisDepth.FAST -> scanFastStreamingWithTemplateDelegate(
                        videoUri, PreferenceTemplateEngine.Template.NEUTRAL, adaptiveMode, onPartial
                    )
                    AnalysisDepth.STANDARD -> scanStandardStreamingWithTemplate(
                        videoUri, PreferenceTemplateEngine.Template.NEUTRAL, adaptiveMode, onPartial
                    )
                }
                // The duration is paired with the sorted clips so both leave the Default
                // dispatcher together.
                durationMs to candidates.sortedBy { it.startMs }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scan ends the caller's coroutine instead of
            // looking like a failure.
            throw e
        } catch (t: Throwable) {
            // Any other error, including one from readDurationMs, is logged with the URI. The null
            // result then makes the elvis return null for the whole scan.
            Log.w("ScanVideoUseCase", "scan failed for $videoUri", t)
            null
        } ?: return@coroutineScope null
        // analysisDurationMs covers reading the duration, the scan and the wait for pending
        // progress jobs.
        CompletedAnalysisSnapshot(
            candidates = scanned.second,
            diagnostics = lastDiagnostics,
            analysisDurationMs = SystemClock.elapsedRealtime() - startedAt,
            videoDurationMs = scanned.first
        )
    }

    fun runRefined(uri: Uri): List<CandidateClip> {
        return scan(uri, ScanSpeedProfile.REFINED).sortedBy { it.startMs }
    }

    // A zero or negative duration, such as an unreadable one, falls back to STANDARD instead of
    // FAST.
    internal fun selectProfile(durationMs: Long): ScanSpeedProfile {
        if (durationMs <= 0L) return ScanSpeedProfile.STANDARD
        // The comparison is inclusive, so exactly 180000 ms already selects FAST.
        return if (durationMs >= FAST_MODE_DURATION_MS) ScanSpeedProfile.FAST else ScanSpeedProfile.STANDARD
    }

    // STANDARD means no fast pass. FAST_ONLY and FAST_THEN_REFINED split fast-profile videos by
    // whether they are short enough for a refined pass.
    enum class ExecutionMode {
        STANDARD,
        FAST_ONLY,
        FAST_THEN_REFINED
    }

    companion object {
        /**
         * 180000 ms, that is three minutes; selectProfile uses FAST from this duration upward.
         */
        const val FAST_MODE_DURATION_MS = 3L * 60L * 1000L
        /**
         * 720000 ms, that is twelve minutes; fast-profile videos up to this length resolve to
         * FAST_THEN_REFINED.
         */
        const val REFINED_MAX_DURATION_MS = 12L * 60L * 1000L
    }
}
