/*
 * Decides per request whether content is blocked, by combining a per-page protection mode with
 * filter rules parsed from bundled list files.
 */
package com.syritor

import android.content.res.AssetManager
import com.syritor.core.ProtectionAddress
import com.syritor.core.ProtectionMode
import com.syritor.core.ProtectionRules

// Rules are loaded on first use.
class AdProtection(loadRules: () -> ProtectionRules) {
  constructor(assets: AssetManager) : this({
    // Both readers close when ProtectionRules returns, so it must consume the line sequences
    // during construction.
    assets.open("lists/easylist.txt").bufferedReader().use { easylist ->
      assets.open("lists/easyprivacy.txt").bufferedReader().use { easyprivacy ->
        ProtectionRules(easylist.lineSequence() + easyprivacy.lineSequence())
      }
    }
  })

  private val rules by lazy(loadRules)

  /**
   * Off never blocks, and Standard blocks only when target and page are on different sites. Any
   * other mode leaves the decision to the rules regardless of site.
   */
  fun blocks(settings: ProtectionSettings, page: ProtectionAddress, target: ProtectionAddress, type: String?): Boolean {
    val mode = settings.modeFor(page)
    return mode != ProtectionMode.Off &&
        (mode != ProtectionMode.Standard || page.site != target.site) &&
        rules.blocks(mode, page, target, type)
  }

  /**
   * Unlike blocks, this ignores the settings and mode.
   */
  fun selectors(page: ProtectionAddress): Set<String> = rules.selectors(page)
}
