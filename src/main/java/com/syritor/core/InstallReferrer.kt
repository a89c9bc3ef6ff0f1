/*
 * Holds a referrer string with its click and install times in seconds.
 */
package com.syritor.core

class InstallReferrer(val referrer: String, val clickSeconds: Long, val installSeconds: Long)
