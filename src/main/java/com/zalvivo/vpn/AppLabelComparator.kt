/*
 * Orders (package, label) pairs by label alone, ignoring case through root-locale lowercasing.
 */
package com.zalvivo.vpn

import java.util.Locale

class AppLabelComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        return compareValues(a.second.lowercase(Locale.ROOT), b.second.lowercase(Locale.ROOT))
    }
}
