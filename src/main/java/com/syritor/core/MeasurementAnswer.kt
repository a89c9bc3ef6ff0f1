package com.syritor.core

/** An answer came back; absent = unreachable, and nothing is deleted. */
class MeasurementAnswer(val status: Int, val body: String)
