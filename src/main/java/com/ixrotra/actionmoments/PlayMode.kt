package com.ixrotra.actionmoments

/** What the player shows: the whole video, or one candidate clip. */
enum class PlayMode {
    FULL,
    CLIP
}
