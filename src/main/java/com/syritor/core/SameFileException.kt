package com.syritor.core

import java.io.IOException

/**
 * Wird geworfen, wenn ein Export eine Datei ersetzen wuerde, die als Medium genutzt wird.
 */
class SameFileException : IOException("An export cannot replace a file used as media.")
