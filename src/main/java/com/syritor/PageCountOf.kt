package com.syritor

import java.io.File

/** A PDF file's page count. */
suspend fun pageCountOf(file: File): Int = PrintablePdf.pageCount(file)
