/*
 * Compose DisposableEffect result that detaches a lifecycle observer from its owner when the
 * effect leaves composition.
 */
package org.torvitra.a3270

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Removes the same observer instance that was given at construction.
   */
  override fun dispose() = owner.lifecycle.removeObserver(observer)
}
