/*
 * Defines the three scan speed profiles, with no behavior attached here.
 */
package com.ixrotra.actionmoments.processing

enum class ScanSpeedProfile { STANDARD, FAST, REFINED }
