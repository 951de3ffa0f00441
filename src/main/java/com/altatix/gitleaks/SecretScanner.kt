package com.altatix.gitleaks

/** Runs each rule of [config] over a fragment, leaving out the findings [options] ignores. */
class SecretScanner(val config: ScanConfig, private val options: ScanOptions = ScanOptions()) {

    /** Every rule's findings in [fragment]; [cancelled] is checked between rules. */
    fun scan(fragment: Fragment, cancelled: () -> Boolean = { false }): List<Finding> {
        val findings = mutableListOf<Finding>()
        for (rule in config.rules) {
            if (cancelled()) break
            rule.scan(fragment).filterNotTo(findings) { options.ignore.ignores(it) }
        }
        return findings
    }

    companion object {
        private val DEFAULT by lazy { SecretScanner(ScanConfig.default()) }

        /** One scanner on the built-in rules, shared. */
        fun default(): SecretScanner = DEFAULT
    }
}
