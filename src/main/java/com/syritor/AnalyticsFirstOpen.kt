/*
 * Satisfies FirstOpenReporter by reporting configured as false and doing nothing on open or close.
 */
package com.syritor

import android.content.Context
import com.syritor.core.FirstOpenReporter

// No-op reporter: analytics are not configured.
class AnalyticsFirstOpen(context: Context) : FirstOpenReporter {
  override val configured = false
  override fun open() = Unit
  override fun close() = Unit
}
