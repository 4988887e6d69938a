/*
 * Wraps the view model's backTab call as a no-argument function value.
 */
package org.torvitra.a3270

class BackTabAction(
  private val viewModel: TerminalViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.backTab()
  }
}
