package com.altatix.gitleaks

import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.PatternSyntaxException
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** The rules a scan runs, and the [path] of the config they came from, if any. */
class ScanConfig(val rules: List<Rule>, val path: String? = null) {

    val rulesById: Map<String, Rule> = rules.associateBy { it.id }

    /** The same rules, recorded as coming from [name]. */
    fun withPath(name: String): ScanConfig = ScanConfig(rules, name)

    companion object {
        private val mapper = TomlMapper()

        private val DEFAULT: ScanConfig by lazy {
            val text = requireNotNull(ScanConfig::class.java.getResourceAsStream("/com/altatix/gitleaks/gitleaks.toml"))
                .use { String(it.readBytes(), Charsets.UTF_8) }
            parse(text, "the built-in rules", null, null, emptySet())
        }

        /** The built-in rules. */
        fun default(): ScanConfig = DEFAULT

        /**
         * Reads the gitleaks config at [path]. `[extend] useDefault = true` adds the built-in
         * rules, and `[extend] path` another config, resolved against [base] and kept inside
         * [root]; a rule of this config replaces an inherited one of the same id.
         */
        fun load(path: Path, base: Path, root: Path): ScanConfig = load(path, base, root, emptySet())

        private fun load(path: Path, base: Path, root: Path, seen: Set<Path>): ScanConfig {
            val file = path.toAbsolutePath().normalize()
            if (file in seen) throw InvalidConfigException("${path.fileName} extends itself")
            return parse(Files.readString(file), path.fileName.toString(), base, root, seen + file).withPath(path.toString())
        }

        private fun parse(text: String, name: String, base: Path?, root: Path?, seen: Set<Path>): ScanConfig {
            val tree = try {
                mapper.readTree(text)
            } catch (error: JacksonException) {
                throw InvalidConfigException("$name is not TOML: ${error.originalMessage}")
            }
            val extend = tree.path("extend")
            val inherited = buildList {
                if (extend.path("useDefault").asBoolean(false)) addAll(DEFAULT.rules)
                val other = extend.path("path").asString("")
                if (other.isNotEmpty() && base != null && root != null) {
                    val target = base.resolve(other).toAbsolutePath().normalize()
                    if (!target.startsWith(root.toAbsolutePath().normalize())) {
                        throw InvalidConfigException("$name extends $other, which is outside the repository")
                    }
                    addAll(load(target, target.parent, root, seen).rules)
                }
            }
            val own = tree.path("rules").toList().map { rule(it, name) }
            val ids = own.map { it.id }.toSet()
            return ScanConfig(inherited.filter { it.id !in ids } + own)
        }

        private fun rule(node: JsonNode, name: String): Rule {
            val id = node.path("id").asString("")
            if (id.isBlank()) throw InvalidConfigException("$name has a rule without an id")
            fun regex(field: String): Regex? = node.path(field).asString("").takeIf { it.isNotEmpty() }?.let {
                try {
                    Regex(it)
                } catch (error: PatternSyntaxException) {
                    throw InvalidConfigException("the $field of rule $id does not compile: ${error.description}")
                }
            }
            return Rule(
                id = id,
                description = node.path("description").asString(""),
                regex = regex("regex"),
                secretGroup = node.path("secretGroup").asInt(0),
                entropy = node.path("entropy").asDouble(0.0),
                keywords = node.path("keywords").toList().map { it.asString("") },
                path = regex("path"),
            )
        }
    }
}
