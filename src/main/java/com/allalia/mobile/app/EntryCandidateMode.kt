/*
 * Lists three entry candidate modes, from Normal to forcing fallbacks only.
 */
package com.allalia.mobile.app

internal enum class EntryCandidateMode {
    Normal,
    ForceFallbacksAfterPlain,
    ForceFallbacksOnly
}
