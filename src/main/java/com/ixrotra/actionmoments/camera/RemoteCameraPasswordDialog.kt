/*
 * Shows the password prompt for one camera hotspot and keeps no text of its own: the field
 * displays state.passwordDraft and every edit goes out through onPasswordChange, so typing only
 * appears once the caller writes the new draft back into state. While state.isConnecting is true,
 * both the field and the confirm button are disabled. The only local state is whether the password
 * is shown in clear.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.textPrimary
import com.ixrotra.actionmoments.ui.textSecond

/**
 * Asks for the password of the camera hotspot in [state]. Typing goes to [onPasswordChange]; the
 * typed text comes back as [RemoteCameraWifiConnectionPrompt.passwordDraft]. Confirming is off
 * while a join runs. With [onUseSystemWifi] the user can leave for the system Wi-Fi settings
 * instead.
 */
@Composable
fun RemoteCameraPasswordDialog(
    state: RemoteCameraWifiConnectionPrompt,
    onDismiss: () -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onUseSystemWifi: (() -> Unit)? = null
) {
    // Plain remember, not saved across recreation, so the password goes back to masked whenever
    // the dialog leaves and re-enters composition.
    var passwordVisible by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.camera_pwd_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With an SSID the heading reads as the camera name, a middle dot, then the SSID;
                // without one it is just the camera name.
                Text(
                    text = state.initialSsid?.let { "${state.cameraName} · $it" } ?: state.cameraName,
                    color = textPrimary
                )
                Text(text = stringResource(R.string.camera_pwd_help), color = textSecond)
                OutlinedTextField(
                    value = state.passwordDraft,
                    onValueChange = onPasswordChange,
                    label = { Text(stringResource(R.string.camera_pwd_label)) },
                    singleLine = true,
                    enabled = !state.isConnecting,
                    isError = state.errorMessage != null,
                    visualTransformation = if (passwordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    trailingIcon = {
                        TextButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The button names the next action, so it reads hide while the
                            // password is visible and show while it is masked.
                            Text(
                                stringResource(
                                    if (passwordVisible) R.string.camera_pwd_hide else R.string.camera_pwd_show
                                )
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                // Error text appears only while errorMessage is non-null; typing or a new attempt
                // must clear it upstream for it to go away.
                state.errorMessage?.let { message ->
                    Text(text = message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !state.isConnecting) {
                // onConfirm receives no password, so the caller has to submit the draft it already
                // holds.
                Text(stringResource(R.string.camera_pwd_confirm))
            }
        },
        dismissButton = {
            Row {
                // The system Wi-Fi button exists only when a callback is passed, and it sits
                // before Cancel.
                onUseSystemWifi?.let { openSettings ->
                    TextButton(onClick = openSettings) {
                        Text(stringResource(R.string.camera_wifi_action_system))
                    }
                }
                // Cancel and a tap outside the dialog both call onDismiss.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.camera_pwd_cancel))
                }
            }
        }
    )
}
