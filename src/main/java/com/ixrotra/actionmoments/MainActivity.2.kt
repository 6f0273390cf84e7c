package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.ixrotra.actionmoments.ui.theme.AppTheme
import com.ixrotra.actionmoments.util.AppLanguageManager

class MainActivity : ComponentActivity() {

    // Latest launch request, observed by the composed UI.
    private val launchRequestState = mutableStateOf<LaunchAnalysisRequest?>(null)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Parsed before setContent, so the first composition already has the request.
        launchRequestState.value = parseLaunchRequest(intent)
        setContent {
            AppTheme {
                ActionMomentsApp(launchRequest = launchRequestState.value)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent does not replace the activity's intent; storing it keeps `intent` current,
        // so a recreated activity parses this request in onCreate.
        setIntent(intent)
        // Writing the state recomposes the UI with the new request, without restarting the
        // activity.
        launchRequestState.value = parseLaunchRequest(intent)
    }

    companion object {
        private const val TAG = "ActionMoments"
        const val ACTION_ANALYZE = "com.ixrotra.actionmoments.action.ANALYZE"
        const val EXTRA_VIDEO_URI = "video_uri"
        const val EXTRA_VIDEO_NAME = "video_name"
        const val EXTRA_SAMPLING_MODE = "sampling_mode"
        const val EXTRA_ANALYSIS_DEPTH = "analysis_depth"
        const val EXTRA_TEMPLATE = "template"
        const val EXTRA_AUTO_START = "auto_start"
    }
}
