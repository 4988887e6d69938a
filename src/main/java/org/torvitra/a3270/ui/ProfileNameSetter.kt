/*
 * Wraps a shared MutableState<String> as a plain String callback that overwrites the stored
 * profile name.
 */
package org.torvitra.a3270.ui

import androidx.compose.runtime.MutableState

internal class ProfileNameSetter(
    private val profileName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(name: String) {
        profileName.value = name
    }
}
