/*
 * Selects whether measurement is off, counts test traffic, or counts live traffic.
 */
package com.syritor.core

enum class MeasurementMode {
    OFF,
    TEST,
    LIVE,
}
