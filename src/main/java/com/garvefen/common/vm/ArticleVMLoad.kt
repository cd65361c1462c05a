package com.garvefen.common.vm

/**
 * Intentionally empty; calling it has no effect.
 */
suspend fun load(
) {
    // Intentionally does nothing.
}
