/*
 * Function value whose invocation does nothing, for slots that require an action.
 */
package org.torvitra.a3270

class MainScreenNoOp : () -> Unit {
  override fun invoke() {
  }
}
