/*
 * Shows a long toast for a non-null error message; a null error shows nothing.
 */
package org.torvitra.a3270

import android.content.Context
import android.widget.Toast

class ShowErrorToast(
  private val context: Context,
) : (String?) -> Unit {
  override fun invoke(error: String?) {
    error?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
  }
}
