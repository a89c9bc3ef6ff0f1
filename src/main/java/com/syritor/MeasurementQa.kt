package com.syritor

import com.syritor.core.FirstOpenReporter
import com.syritor.core.InstallReferrer

/** QA overrides for measurement. */
class MeasurementQa(
    val endpoint: String,
    val country: String?,
    val reporter: FirstOpenReporter,
    val newCopy: Boolean,
    val dayOffset: Int = 0,
    val referrer: (() -> InstallReferrer?)? = null,
)
