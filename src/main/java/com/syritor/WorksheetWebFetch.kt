/*
 * Passes the URI and deadline straight to WorksheetWeb.fetch and returns its map.
 */
package com.syritor

import java.net.URI

private suspend fun fetchWorksheetWeb(uri: URI, deadline: Long): Map<String, Any> =
    WorksheetWeb.fetch(uri, deadline)
