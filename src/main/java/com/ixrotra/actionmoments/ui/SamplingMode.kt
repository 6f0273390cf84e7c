package com.ixrotra.actionmoments.ui

/** How frames are sampled: golden-ratio recursive refinement, or evenly spaced. */
enum class SamplingMode {
    GOLDEN_RECURSIVE,
    UNIFORM
}
