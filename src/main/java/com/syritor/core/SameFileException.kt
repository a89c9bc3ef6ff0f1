package com.syritor.core

import java.io.IOException

/**
 * Thrown when an export would replace a file that is in use as media.
 */
class SameFileException : IOException("An export cannot replace a file used as media.")
