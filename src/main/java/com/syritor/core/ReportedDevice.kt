/*
 * Read-only holder for app version, OS, model, build, language and region.
 */
package com.syritor.core

class ReportedDevice(
    val appVersion: String,
    val osVersion: String,
    val model: String,
    val build: String,
    val language: String,
    val region: String,
)
