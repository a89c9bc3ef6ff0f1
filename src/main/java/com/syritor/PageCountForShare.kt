package com.syritor

import java.io.File

/** A PDF file's page count, used when sharing a page. */
suspend fun pageCountForShare(file: File): Int = PrintablePdf.pageCount(file)
