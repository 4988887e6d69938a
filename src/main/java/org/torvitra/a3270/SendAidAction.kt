/*
 * Function value that forwards an integer AID code to the view model's sendAid.
 */
package org.torvitra.a3270

class SendAidAction(
  private val viewModel: TerminalViewModel,
) : (Int) -> Unit {
  override fun invoke(aid: Int) {
    viewModel.sendAid(aid)
  }
}
