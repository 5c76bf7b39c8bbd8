package com.solbedex;

/**
 * Helper class to observe changes
 */
final class ValueHolder<T> {
  /**
   * previous holds the value before the latest set, so only the most recent change is visible.
   */
  private T current, previous;

  final void set(T value) {
    previous = current;
    current = value;
  }

  final T get() {
    return current;
  }

  /**
   * Checks if value was changed
   */
  final boolean hasChanged() {
    // Compares references, not equals(): two equal but distinct strings count as a change, and a
    // value never set counts as unchanged.
    return current != previous;
  }
}
