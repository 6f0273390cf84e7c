package com.ixrotra.actionmoments

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ixrotra.actionmoments.camera.CameraAnalysisCachePolicy
import com.ixrotra.actionmoments.util.AppLanguageManager
import com.ixrotra.actionmoments.util.FileLog
import java.io.File

/**
 * Clears the analysis cache when the process starts, and again once every activity has been
 * stopped for two minutes.
 */
class ActionMomentsApp : Application() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only changed in lifecycle callbacks, which run on the main thread, so it needs no locking.
     */
    private var startedActivityCount = 0

    private val cacheCleanupRunnable = Runnable {
        clearAnalysisCache()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguageManager.wrap(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // With no stored choice the app follows the system locale, so the new config is left
        // untouched.
        val selectedChoice = AppLanguageManager.current(context = this) ?: return
        // Copying keeps the incoming config object unchanged.
        val overrideConfig = Configuration(newConfig)
        overrideConfig.setLocale(selectedChoice.locale)
        // Layout direction follows the chosen locale so right-to-left languages mirror.
        overrideConfig.setLayoutDirection(selectedChoice.locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(overrideConfig, resources.displayMetrics)
    }

    override fun onCreate() {
        super.onCreate()
        FileLog.init(this)
        FileLog.d("App", "onCreate clearing analysis cache")
        // Removes leftovers from an earlier process, where the delayed cleanup may never have run.
        clearAnalysisCache()
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

                override fun onActivityDestroyed(activity: Activity) = Unit

                override fun onActivityPaused(activity: Activity) = Unit

                override fun onActivityResumed(activity: Activity) = Unit

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

                override fun onActivityStarted(activity: Activity) {
                    startedActivityCount += 1
                    // Coming back to the foreground cancels a pending cleanup, so the cache in use
                    // is not deleted.
                    mainHandler.removeCallbacks(cacheCleanupRunnable)
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamping keeps the count at zero or above if stops ever outnumber starts.
                    startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                    // A rotation's stop is counted too, as its new activity's start is, but queues
                    // no cleanup.
                    if (activity.isChangingConfigurations) {
                        return
                    }

                    if (startedActivityCount == 0) {
                        // Removing first means only one cleanup is ever queued, and the timer
                        // restarts from the last stop.
                        mainHandler.removeCallbacks(cacheCleanupRunnable)
                        mainHandler.postDelayed(
                            cacheCleanupRunnable,
                            APP_BACKGROUND_CACHE_CLEAR_DELAY_MS
                        )
                    }
                }
            }
        )
    }

    private fun clearAnalysisCache() {
        val analysisCacheDir = File(cacheDir, "analysis-video-cache")
        if (!analysisCacheDir.exists()) {
            return
        }
        CameraAnalysisCachePolicy.clearAllAnalysisCache(analysisCacheDir)
    }

    private companion object {
        /**
         * 2 × 60 × 1000 = 120000 ms.
         */
        const val APP_BACKGROUND_CACHE_CLEAR_DELAY_MS = 2L * 60L * 1000L
    }
}
