/*
 * Backspaces through the view model, then invokes onClearShift after the edit.
 */
package org.torvitra.a3270

class BackspaceAction(
  private val viewModel: TerminalViewModel,
  private val onClearShift: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    viewModel.backspace()
    onClearShift()
  }
}
