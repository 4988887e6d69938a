/*
 * Wraps the view model's tab call as a no-argument function value.
 */
package org.torvitra.a3270

class TabAction(
  private val viewModel: TerminalViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.tab()
  }
}
