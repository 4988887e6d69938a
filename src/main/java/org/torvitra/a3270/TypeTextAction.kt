/*
 * Types the given string through the view model, then invokes onClearShift afterwards.
 */
package org.torvitra.a3270

class TypeTextAction(
  private val viewModel: TerminalViewModel,
  private val onClearShift: () -> Unit,
) : (String) -> Unit {
  override fun invoke(text: String) {
    viewModel.typeString(text)
    onClearShift()
  }
}
