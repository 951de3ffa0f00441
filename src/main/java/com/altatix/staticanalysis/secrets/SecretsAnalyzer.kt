package com.altatix.staticanalysis.secrets

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.IgnoreList
import com.altatix.gitleaks.InvalidConfigException
import com.altatix.gitleaks.Rule
import com.altatix.gitleaks.ScanConfig
import com.altatix.gitleaks.ScanOptions
import com.altatix.gitleaks.SecretScanner
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import com.altatix.staticanalysis.ChangedFile
import com.altatix.staticanalysis.RuleInfo
import com.altatix.staticanalysis.StaticAnalyzer
import com.altatix.staticanalysis.TestFiles
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs [SecretScanner] from the gitleaks port and returns the findings that land on a line the
 * PR added, mapped to the [AnalyzerFinding] shape (a `"secrets"` id, the rule id, a readable
 * title, and a curated message).
 *
 * It honours the project's own `.gitleaksignore` and `.gitleaks.toml` on disk, and degrades to the
 * library defaults when either file is absent, unreadable, or unusable.
 *
 * Drops a generic rule firing inside a test file: generic credential rules routinely misfire on
 * mocks and fixtures.
 */
class SecretsAnalyzer : StaticAnalyzer {

    override val id: String = ID
    override val name: String = "Secrets"

    override fun analyze(input: AnalysisInput, cancelled: () -> Boolean): List<AnalyzerFinding> =
        run(input, cancelled).findings

    override fun run(input: AnalysisInput, cancelled: () -> Boolean): AnalyzerResult {
        val notes = mutableListOf<String>()
        val scanner = scannerFor(input.root, notes)
        val findings = mutableListOf<AnalyzerFinding>()
        for (file in input.files) {
            // Cancellation is checked per file and also passed to the scanner, so a long file can
            // stop mid-scan; findings gathered so far are still returned.
            if (cancelled()) break
            // Only changed lines count.
            if (file.added.isEmpty()) continue
            // The whole file is scanned, not just the added lines, so a secret spanning several
            // lines still matches; startLine 1 keeps finding lines equal to file line numbers. The
            // trailing newline ends the last line like the file on disk.
            val fragment = Fragment(
                raw = file.lines.joinToString(separator = "\n", postfix = "\n"),
                filePath = file.path,
                startLine = 1,
            )
            for (finding in scanner.scan(fragment, cancelled)) {
                // Findings on lines the PR did not add, or from a rule the config does not know,
                // come back null and are dropped.
                finding(file, finding, scanner.config)?.let { findings.add(it) }
            }
        }
        return AnalyzerResult(findings, notes)
    }

    private fun finding(file: ChangedFile, finding: Finding, config: ScanConfig): AnalyzerFinding? {
        // A rule id absent from the config cannot be titled or rated, so the finding is dropped.
        val rule = config.rulesById[finding.ruleId] ?: return null
        // A generic credential rule matches test code whose values are mocks and fixtures, so
        // withhold exactly those in a test file. Provider rules (an AWS key, a GitHub token) keep
        // flagging everywhere.
        if (generic(rule) && TestFiles.isTest(file.path)) return null
        // Anchor the comment on a line the PR actually added. A file-wide finding anchors on line 1,
        // and only when every line of the file was added by the PR. A line-level match anchors on
        // the first added line of its span.
        val line = if (finding.isFileMatch) 1.takeIf { file.lines.isNotEmpty() && (1..file.lines.size).all { line -> line in file.added } }
            else (finding.startLine..finding.endLine).firstOrNull { it in file.added }
        // No added line in the span, or a file-wide match on a partly changed or empty file,
        // yields null and no finding.
        return line?.let {
            AnalyzerFinding(
                analyzer = ID,
                rule = rule.id,
                title = title(rule.id),
                file = file.path,
                line = it,
                message = message(rule),
                severity = severity(rule),
            )
        }
    }

    /**
     * The scanner to use for this PR. The library's built-in rules, unless the project ships its own
     * config, which is then used whole.
     * A config that will not load is noted and set aside rather than allowed to sink the scan.
     */
    private fun scannerFor(root: Path?, notes: MutableList<String>): SecretScanner {
        if (root == null) return DEFAULT

        val ignore = root.resolve(".gitleaksignore").takeIf { Files.isRegularFile(it) }
            ?.let { path ->
                try {
                    // A missing file never reaches here; IgnoreList.NONE stands for it below and
                    // is compared by identity.
                    IgnoreList.load(path)
                } catch (exception: IOException) {
                    notes += ".gitleaksignore could not be read, so no finding was ignored by it."
                    null
                }
            }
            ?: IgnoreList.NONE

        // A malformed config is recorded in notes and dropped; the scan falls back to the default
        // rules rather than failing.
        val config = root.resolve(CONFIG).takeIf { Files.isRegularFile(it) }?.let { path ->
            try {
                // The path is stored as the relative name so notes and findings do not carry the
                // absolute checkout path.
                ScanConfig.load(path, root, root).withPath(CONFIG)
            } catch (error: InvalidConfigException) {
                notes += ".gitleaks.toml could not be used (${error.message}); the default rules were used instead."
                null
            } catch (exception: IOException) {
                notes += ".gitleaks.toml could not be read, so the default rules were used instead."
                null
            }
        }

        // With neither a project config nor an ignore list there is nothing to customise, so the
        // shared default scanner is reused. An ignore list alone still needs a scanner built on
        // the default rules so the list is applied.
        return if (config == null && ignore === IgnoreList.NONE) {
            DEFAULT
        } else {
            SecretScanner(config ?: ScanConfig.default(), ScanOptions(ignore = ignore))
        }
    }

    companion object {
        const val ID: String = "secrets"

        /**
         * The file the project's own rules ship in.
         */
        private const val CONFIG: String = ".gitleaks.toml"

        // gitleaks states a rule id in lowercase, so a single id reads `github-pat` and
        // `gitlab-ptt`. A word a human would not title-case with a naive `replaceFirstChar` goes
        // through this map instead.
        private val WORDS: Map<String, String> = mapOf(
            "api" to "API",
            "aws" to "AWS",
            "cli" to "CLI",
            "dsa" to "DSA",
            "ec" to "EC",
            "gcp" to "GCP",
            "hmac" to "HMAC",
            "iam" to "IAM",
            "id" to "ID",
            "jwt" to "JWT",
            "mws" to "MWS",
            "pat" to "PAT",
            "pgp" to "PGP",
            "pkcs12" to "PKCS#12",
            "rsa" to "RSA",
            "sas" to "SAS",
            "ssh" to "SSH",
            "url" to "URL",
            "oauth" to "OAuth",
            "npm" to "npm",
            "pypi" to "PyPI",
            "openai" to "OpenAI",
            "sendgrid" to "SendGrid",
            "github" to "GitHub",
            "gitlab" to "GitLab",
            "ci" to "CI",
        )

        /**
         * Built once on first use, from the default rules only, so a project's own rules never
         * appear in it.
         */
        val catalog: List<RuleInfo> by lazy {
            ScanConfig.default().rules.map { rule ->
                RuleInfo(
                    analyzer = ID,
                    id = rule.id,
                    title = title(rule.id),
                    severity = severity(rule),
                    message = message(rule),
                )
            }
        }

        // The library's default scanner with the built-in rules.
        private val DEFAULT: SecretScanner
            get() = SecretScanner.default()

        /**
         * Matches any id containing "generic" in any case, for example `generic-api-key`.
         */
        private fun generic(rule: Rule): Boolean = rule.id.contains("generic", ignoreCase = true)

        // A provider credential (`aws-access-token`, `gitlab-pat`) is an exposed secret that has to
        // be revoked, not repaired, so it blocks. One of the `generic` family is a likely value to
        // review, but one that may not be a secret at all: that is a concern.
        fun severity(rule: Rule): String = when {
            generic(rule) -> "concern"
            else -> "blocker"
        }

        /**
         * Empty pieces from doubled or edge hyphens are dropped. For example `github-pat` becomes
         * "GitHub PAT" and `slack-webhook-url` becomes "Slack Webhook URL".
         */
        fun title(ruleId: String): String = ruleId
            .split('-')
            .filter { it.isNotEmpty() }
            .joinToString(separator = " ") { word ->
                WORDS[word] ?: word.replaceFirstChar { it.uppercaseChar() }
            }

        // The rule's own description, or a stock line when it has none, followed by the remedy.
        fun message(rule: Rule): String = buildString {
            // An empty description falls back to the stock line; the remedy sentence is always
            // appended.
            append(rule.description.ifEmpty { "This looks like a secret." })
            append(" Remove it, revoke it with its issuer if it was ever real, and read it from the environment or a secret store.")
        }
    }
}
