package com.syritor.core

import java.io.IOException

/** Thrown when a file is larger than its editor takes. */
public class TooLargeException : IOException("The file is larger than its editor takes.")
