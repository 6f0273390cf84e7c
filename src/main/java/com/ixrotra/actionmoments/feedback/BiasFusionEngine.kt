package com.ixrotra.actionmoments.feedback

/**
 * Holder for fusing user feedback into a LocalParamBias. The scanner builds one, but nothing
 * feeds it yet: the bias in use is the scanner's userParamBias as set.
 */
class BiasFusionEngine
