/*
 * Holds the branding used when stamping media and builds it from a config's "brand" object, each
 * field falling back to its default when blank or invalid.
 */
package com.dormetia.app.data

import android.graphics.Color
import org.json.JSONObject

data class Brand(
    val name: String = "DormetiaUlipwe",
    val logo: String? = null,
    val primary: Int = 0xFF13A10E.toInt(),
    val secondary: Int = 0xFF0B1D51.toInt(),
    val fontKind: String = "sans",
) {
    companion object {
        private fun color(s: String, def: Int) = try {
            // Only #RRGGBB is accepted; #RGB, #AARRGGBB or a color name falls back to def.
            if (s.matches(Regex("^#[0-9a-fA-F]{6}$"))) Color.parseColor(s) else def
        } catch (e: Exception) {
            def
        }

        fun from(cfg: JSONObject): Brand {
            // A missing brand object yields all defaults.
            val b = cfg.optJSONObject("brand") ?: return Brand()
            val def = Brand()
            return Brand(
                name = b.str("name").ifBlank { def.name },
                logo = b.str("logo").ifBlank { null },
                primary = color(b.str("primary"), def.primary),
                secondary = color(b.str("secondary"), def.secondary),
                fontKind = b.str("fontKind").ifBlank { "sans" },
            )
        }
    }
}
