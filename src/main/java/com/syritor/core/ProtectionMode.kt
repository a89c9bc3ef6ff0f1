/*
 * Off turns blocking off, and Standard spares requests to the page's own site.
 */
package com.syritor.core

/**
 * The user-selected protection level.
 */
enum class ProtectionMode {
    Standard,
    Aggressive,
    Off
}
