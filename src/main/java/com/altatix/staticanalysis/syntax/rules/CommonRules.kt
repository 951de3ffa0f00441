package com.altatix.staticanalysis.syntax.rules

import com.altatix.staticanalysis.syntax.Code
import com.altatix.staticanalysis.syntax.Node
import com.altatix.staticanalysis.syntax.Source
import com.altatix.staticanalysis.syntax.SyntaxGrammars
import com.altatix.staticanalysis.syntax.SyntaxRule

/**
 * Syntax checks shared across languages. Each is stated once and scoped to the grammars
 * it suits.
 */
internal object CommonRules {

    /** The JVM grammars. */
    private val JVM = setOf("java", "kotlin")

    /** TODO, FIXME, XXX and HACK markers in a comment. */
    private val TODO = Regex("""\b(TODO|FIXME|XXX|HACK)\b""")

    /** Suppressed-check markers, across languages, matched as source text. */
    private val SUPPRESSION = Regex(
        "eslint-disable|@ts-(ignore|nocheck|expect-error)|#\\s*noqa|\\bnolint\\b|NOLINT|NOSONAR" +
            "|type:\\s*ignore|pylint:\\s*disable|swiftlint:disable|rubocop:disable|phpcs:(ignore|disable)" +
            "|@phpstan-ignore|@psalm-suppress|ktlint-disable|biome-ignore",
    )

    /** Text that reads as a SQL statement or a WHERE comparison. */
    private val SQL = Regex(
        "(?is)\\b(select\\s.+\\sfrom|insert\\s+into|update\\s+\\S+\\s+set|delete\\s+from|merge\\s+into)\\b" +
            "|\\bwhere\\s+\\w+\\s*(=|<|>|like|in)",
    )

    /** Calls that take SQL text, across drivers and ORMs. */
    private val SQL_SINKS = setOf(
        // JDBC and DB-API cursors.
        "execute", "executemany", "executescript",
        "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch",
        "prepareStatement", "prepareCall",
        // JPA, Hibernate and Spring.
        "createQuery", "createNativeQuery", "createSQLQuery",
        "query", "queryForObject", "queryForList", "queryForMap", "update",
        // Go database/sql.
        "Query", "QueryRow", "QueryContext", "QueryRowContext",
        // Go database/sql, and raw-query helpers.
        "Exec", "ExecContext", "Raw", "raw",
        // Android SQLite, and exec/prepare on drivers.
        "rawQuery", "execSQL", "exec", "prepare",
        // PHP's mysqli, mysql and pg functions.
        "mysqli_query", "mysql_query", "pg_query",
        // Rails, and WordPress-style `$wpdb` helpers.
        "find_by_sql", "where", "select_all", "select_one", "select_value", "get_results", "get_row", "get_var",
        // Raw-SQL wrappers.
        "unsafe", "sql",
    )

    /** Calls that take a SQL fragment rather than a whole statement; these are held to
     *  [FRAGMENT] instead of [SQL]. */
    private val FRAGMENT_SINKS = setOf("where", "having", "order", "joins", "extra")

    /** A WHERE fragment: a column, an operator, and a dynamic value. Either a comparison
     *  or `IN (...)`. */
    private val FRAGMENT = Regex(
        "(?i)\\w+\\s*(=|<>|!=|<|>|\\blike\\b|\\bin\\b)\\s*['\"(]?\\s*" +
            "(#\\{|\\$\\{|\\{|%s|[\"']\\s*\\+|[\"']\\s*\\.)",
    )

    /**
     * The shared checks, each scoped by [SyntaxRule.grammars].
     */
    val ALL: List<SyntaxRule> = listOf(
        rule(
            id = "todo", title = "TODO", severity = "nit",
            source = "ESLint no-warning-comments, detekt ForbiddenComment",
            grammars = SyntaxGrammars.CODE + "html",
            kinds = Code.COMMENTS, tests = null,
            message = "A TODO left in the change. Link it to an issue, or do it now.",
        ) { src, n -> n.takeIf { TODO.containsMatchIn(src.text(it)) } },

        rule(
            id = "suppressed-check", title = "Check suppressed", severity = "question",
            source = "eslint-comments/no-use, detekt ForbiddenSuppress",
            grammars = SyntaxGrammars.CODE,
            kinds = Code.COMMENTS + setOf("annotation", "marker_annotation", "attribute_item", "inner_attribute_item"),
            tests = null,
            message = "A check is switched off here. Say why beside it, or fix what it flagged.",
        ) { src, n ->
            val hit = when (n.kind) {
                // `#[allow(...)]`, which the Rust grammar holds as an attribute item.
                "attribute_item", "inner_attribute_item" -> Regex("^#!?\\[\\s*allow\\s*\\(").containsMatchIn(src.text(n))
                // `@Suppress` or `@SuppressWarnings` on a Kotlin or Java declaration.
                "annotation", "marker_annotation" -> Regex("^@(Suppress|SuppressWarnings)\\b").containsMatchIn(src.text(n))
                else -> SUPPRESSION.containsMatchIn(src.text(n))
            }
            n.takeIf { hit }
        },

        rule(
            id = "empty-catch", title = "Empty catch", severity = "concern",
            source = "PMD EmptyCatchBlock, detekt EmptyCatchBlock, ESLint no-empty, ruff S110, RuboCop Lint/SuppressedException",
            grammars = SyntaxGrammars.CODE,
            kinds = setOf("catch_clause", "catch_block", "except_clause", "rescue"), tests = null,
            message = "This swallows the error silently. Handle it, log it with context, or let it propagate; " +
                "if ignoring it is right, say why in a comment.",
        ) { src, n ->
            when (n.kind) {
                // A catch block with no statements and no comment.
                "catch_block" ->
                    n.takeIf { n.child("statements") == null && n.children.none { it.isComment } }
                // Python: an `except` whose block holds only `pass`, with no comment.
                "except_clause" -> {
                    // A missing block leaves onlyPass false, so the clause is not reported. A
                    // block whose named children are all `pass` counts, and so does a block with
                    // no named children at all, since `all` on an empty list is true.
                    val body = n.child("block")
                    val onlyPass = body != null &&
                        body.children.filter { it.named }.all { it.kind == "pass_statement" }
                    // The report lands on the first unnamed child, the `except` keyword token,
                    // rather than the whole clause, so the finding points at one token. If the
                    // clause has no unnamed child, nothing is reported even when the body is only
                    // `pass`.
                    val first = n.children.firstOrNull { !it.named }
                    first?.takeIf { onlyPass && n.children.none { it.isComment } }
                }
                // A `catch` clause whose body block is empty.
                "catch_clause" -> {
                    // The grammars disagree on where a catch body lives: some expose it as a
                    // `body` field and others only as a child block, so the field is tried first
                    // and the three block kinds after. Code.isEmptyBlock decides what a null body
                    // means here.
                    val body = n.field("body")
                        ?: n.child("block", "compound_statement", "statement_block")
                    n.takeIf { Code.isEmptyBlock(body) }
                }
                // Ruby: a `rescue` with no body and no comment, in it or right after it.
                else -> {
                    // A Ruby comment placed right after `rescue` sits beside it as a sibling under
                    // the parent, not inside it, so the next sibling is checked as well. At the
                    // end of the parent, or with no parent, getOrNull yields null and only the
                    // node's own children decide.
                    val next = n.parent?.children?.let { it.getOrNull(it.indexOf(n) + 1) }
                    // A comment on either side, within the rescue or right after it, is taken as
                    // the stated reason for ignoring the error and clears the finding.
                    n.takeIf { n.field("body") == null && n.children.none { it.isComment } && next?.isComment != true }
                }
            }
        },

        // --- Security hotspots ---
        rule(
            id = "eval", title = "eval", severity = "concern",
            source = "ESLint no-eval and no-implied-eval, ruff S307/S102, RuboCop Security/Eval",
            grammars = SyntaxGrammars.JS + setOf("python", "php", "ruby"),
            kinds = Code.CALLS,
            message = "`eval` runs text as code; anything from outside that reaches it is code " +
                "injection. Parse the data, or dispatch on it, instead.",
        ) { src, n ->
            Code.call(src, n)?.let { c ->
                val first = c.args.firstOrNull()
                // A grammar the rule is scoped to but not named above falls to the Ruby branch, so
                // the eval, instance_eval, class_eval and module_eval names are tested in every
                // such grammar, and any receiver is allowed there.
                n.takeIf {
                    // In JavaScript, `new Function(...)` and a string handed to setTimeout or
                    // setInterval are implied eval, so they count alongside eval itself. For
                    // setTimeout the first argument need only be a string, even a plain literal; a
                    // function argument is not reported.
                    when (src.grammar) {
                        in SyntaxGrammars.JS -> n.kind == "new_expression" && c.name == "Function" ||
                            // `window.eval` or `globalThis.eval` is eval all the same.
                            n.kind == "call_expression" && c.name == "eval" &&
                            (c.receiver == null || textOf(src, c.receiver) in setOf("window", "globalThis")) ||
                            c.name in setOf("setTimeout", "setInterval") && c.receiver == null &&
                            first != null && Code.isString(first)
                        "python" -> c.name in setOf("eval", "exec") && c.receiver == null &&
                            first != null && !Code.isPlainString(first)
                        // PHP: `eval` runs whatever it is handed, so the name alone decides it.
                        "php" -> c.name == "eval"
                        else -> c.name in setOf("eval", "instance_eval", "class_eval", "module_eval") &&
                            first != null && !Code.isPlainString(first)
                    }
                }
            }
        },

        rule(
            id = "command-injection", title = "Shell command built at run time", severity = "concern",
            source = "Bandit B602/B605, gosec G204, CERT ENV33-C, Brakeman",
            grammars = SyntaxGrammars.CODE,
            kinds = Code.CALLS + setOf("subshell", "shell_command_expression"),
            message = "This runs a shell command built from values at run time; any part from " +
                "outside is command injection. Pass arguments as a list without a shell, or " +
                "validate them strictly.",
        ) { src, n ->
            when {
                // A backtick subshell or a shell command expression that interpolates a value.
                n.kind == "subshell" || n.kind == "shell_command_expression" ->
                    n.takeIf { !Code.isPlainString(n) && n.walk().any { it.kind == "interpolation" || it.kind == "variable_name" } }
                else -> Code.call(src, n)?.let { c ->
                    c.args.firstOrNull()?.let { first ->
                        // A list or array argument runs with no shell, the safe form.
                        val dynamic = !Code.isPlainString(first) && first.kind != "list" && first.kind != "array"
                        // `dynamic` rests on the first argument alone: a plain literal, a list or
                        // an array clears it. It gates every branch but Ruby's and Go's, which
                        // judge the arguments in their own ways.
                        n.takeIf {
                            // With Python's shell=True, only the literal text `True` matches;
                            // shell=flag or shell=1 is not recognised and passes.
                            when (src.grammar) {
                                "python" -> dynamic && (
                                    c.name in setOf("system", "popen") && textOf(src, c.receiver) == "os" ||
                                        c.name in setOf("getoutput", "getstatusoutput") && textOf(src, c.receiver) == "subprocess" ||
                                        // subprocess with shell=True, whatever runs.
                                        c.args.any { arg ->
                                            arg.kind == "keyword_argument" &&
                                                textOf(src, arg.field("name")) == "shell" &&
                                                textOf(src, arg.field("value")) == "True"
                                        }
                                )
                                "php" -> dynamic && c.receiver == null &&
                                    c.name in setOf("exec", "shell_exec", "system", "passthru", "popen", "proc_open", "pcntl_exec")
                                in SyntaxGrammars.C_FAMILY -> dynamic && c.receiver == null && c.name in setOf("system", "popen")
                                // `child_process` `exec`/`execSync`, called on the module, or
                                // bare in a file that mentions `child_process`.
                                in SyntaxGrammars.JS -> dynamic && c.name in setOf("exec", "execSync") &&
                                    (textOf(src, c.receiver)?.let { it in setOf("child_process", "cp", "childProcess") }
                                        ?: src.text(src.root).contains("child_process"))
                                // A string built at run time passed to `system`, `exec`, or
                                // `spawn` runs through a shell: the Brakeman shape.
                                "ruby" -> c.receiver == null && c.name in setOf("system", "exec", "spawn") &&
                                    Code.isBuiltString(src, first)
                                // A shell named as the program to run from `exec.Command`: the
                                // `sh -c <script>` shape, where the script carries the injection
                                // to a shell that parses it.
                                "go" -> c.name.startsWith("Command") && textOf(src, c.receiver) == "exec" &&
                                    run {
                                        // The shell is named by its literal argument text:
                                        // "/usr/bin/env sh" or "/usr/bin/bash" is not in the set
                                        // and passes.
                                        val shells = setOf("sh", "bash", "/bin/sh", "/bin/bash", "zsh")
                                        // The program is the first string argument with its double
                                        // quotes or backticks trimmed, so `"sh"` and `` `sh` ``
                                        // both read as sh. With no string argument, program is
                                        // null, which is never in the set.
                                        val program = c.args.firstOrNull { Code.isString(it) }?.let { src.text(it).trim('"', '`') }
                                        // A fixed script such as `sh -c "ls"` passes; only an
                                        // argument that is built at run time and is not a plain
                                        // literal is reported.
                                        program in shells && c.args.any { arg -> !Code.isPlainString(arg) && Code.isBuiltString(src, arg) }
                                    }
                                // `Runtime.getRuntime().exec` with a command built at run time.
                                in JVM -> dynamic && c.name == "exec" && textOf(src, c.receiver)?.contains("getRuntime()") == true
                                else -> false
                            }
                        }
                    }
                }
            }
        },

        rule(
            id = "sql-injection", title = "SQL built from strings", severity = "concern",
            source = "SpotBugs SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE, Bandit B608, gosec G201/G202, Brakeman SQL",
            grammars = SyntaxGrammars.CODE,
            kinds = Code.CALLS,
            message = "This SQL is assembled from strings at run time; a value from outside can " +
                "change the query. Pass values as bound parameters (`?`, `$1`, `:name`) instead.",
        ) { src, n ->
            Code.call(src, n)
                // A string built at run time, or a Rust `format!`. A plain literal passes.
                ?.let { c ->
                    fun built(a: Node) = Code.isBuiltString(src, a) || a.kind == "macro_invocation" && src.text(a).startsWith("format!")
                    // SQL_SINKS minus FRAGMENT_SINKS leaves `where` to the fragment branch alone.
                    // A full-statement sink reports any built argument that reads as SQL; a
                    // fragment sink looks only at its first argument.
                    when (c.name) {
                        // A full SQL statement in any built argument.
                        in SQL_SINKS - FRAGMENT_SINKS -> c.args.firstOrNull { built(it) && SQL.containsMatchIn(src.text(it)) }
                        // A WHERE fragment: a column, an operator, and a dynamic value,
                        // either `man = #{x}` or `man IN (#{x})`.
                        in FRAGMENT_SINKS -> c.args.firstOrNull()?.takeIf { built(it) && FRAGMENT.containsMatchIn(src.text(it)) }
                        else -> null
                    }
                }
        },

        rule(
            id = "unsafe-deserialization", title = "Unsafe deserialization", severity = "concern",
            source = "Bandit B301/B506, RuboCop Security/MarshalLoad and YAMLLoad, SpotBugs OBJECT_DESERIALIZATION",
            grammars = setOf("python", "ruby", "php", "java", "kotlin"),
            kinds = Code.CALLS,
            message = "Deserializing this way can run code chosen by whoever wrote the data. For " +
                "anything this program did not produce, use a safe format or loader (JSON, " +
                "`yaml.safe_load`, `allowed_classes`).",
        ) { src, n ->
            Code.call(src, n)?.let { c ->
                val recv = textOf(src, c.receiver)
                // A receiver is matched on its exact text, so `pickle.load` is caught but a module
                // imported under an alias, or a name imported bare, is not.
                n.takeIf {
                    // In Python, `yaml.load` passes when any argument text holds "Safe", which
                    // covers both Loader=SafeLoader and CSafeLoader.
                    when (src.grammar) {
                        "python" ->
                            (recv in setOf("pickle", "cPickle", "dill", "marshal", "shelve") && c.name in setOf("load", "loads", "open")) ||
                                // `yaml.load` without a safe loader runs tags; `safe_load` does not.
                                recv == "yaml" && c.name in setOf("unsafe_load", "full_load") ||
                                recv == "yaml" && c.name == "load" &&
                                c.args.none { src.text(it).contains("Safe") }
                        // `unserialize` without an options argument (`allowed_classes`), on a
                        // value that is not a plain literal.
                        "php" -> c.name == "unserialize" && c.args.size < 2 &&
                            c.args.firstOrNull()?.let { !Code.isPlainString(it) } == true
                        "ruby" ->
                            recv == "Marshal" && c.name in setOf("load", "restore") ||
                                // Plain `YAML.load` constructs arbitrary objects; `safe_load`
                                // and `permitted_classes:` are the checked forms.
                                recv in setOf("YAML", "Psych") && c.name in setOf("load", "unsafe_load")
                        // Java/Kotlin: constructing `ObjectInputStream` or `XMLDecoder`; a
                        // method call of that name is not a construction.
                        else -> c.name in setOf("ObjectInputStream", "XMLDecoder") && n.kind != "method_invocation"
                    }
                }
            }
        },

        rule(
            id = "tls-verification-disabled", title = "TLS verification off", severity = "concern",
            source = "Bandit B501, gosec G402, Semgrep reject-unauthorized, Brakeman SSL verification",
            grammars = SyntaxGrammars.CODE,
            kinds = Code.CALLS + setOf(
                "keyword_argument", "keyed_element", "pair", "scope_resolution",
                // Java and Kotlin names of trust-all types, read as bare identifiers.
                "identifier", "simple_identifier",
                // An assignment to `NODE_TLS_REJECT_UNAUTHORIZED`, which governs
                // verification for the whole process.
                "assignment_expression",
            ),
            message = "This turns off TLS certificate checks, so anyone on the network path " +
                "can pose as the server. Fix the certificate chain, or trust the specific CA, instead.",
        ) { src, n ->
            when (n.kind) {
                "keyed_element" -> n.parts.takeIf { it.size == 2 }
                    ?.let { (k, v) -> keyText(src, k) == "InsecureSkipVerify" && textOf(src, v) == "true" } == true
                // `NoopHostnameVerifier` and the like, once imported, read as bare
                // identifiers rather than calls of them, so name the type directly, across
                // the JVM grammars that share it.
                "identifier", "simple_identifier" ->
                    src.grammar in JVM &&
                        src.text(n) in setOf(
                            "NoopHostnameVerifier", "ALLOW_ALL_HOSTNAME_VERIFIER",
                            "TrustAllStrategy", "InsecureTrustManagerFactory",
                        )
                "pair" -> keyText(src, n.field("key")) in setOf("rejectUnauthorized", "strictSSL")
                    && textOf(src, n.field("value")) == "false"
                "keyword_argument" -> keyText(src, n.field("name")) == "verify" &&
                    textOf(src, n.field("value")) == "False"
                "scope_resolution" -> src.text(n).endsWith("VERIFY_NONE")
                "assignment_expression" -> src.grammar in SyntaxGrammars.JS &&
                    textOf(src, n.field("left"))?.endsWith("NODE_TLS_REJECT_UNAUTHORIZED") == true
                else -> Code.call(src, n)?.let { c ->
                    val arg = c.args
                    // cURL: SSL_VERIFYPEER or SSL_VERIFYHOST set to false.
                    val curlVerify = c.name in setOf("curl_setopt", "curl_easy_setopt") &&
                        arg.size >= 3 && arg[1].let { textOf(src, it)?.let { s -> s.endsWith("SSL_VERIFYPEER") || s.endsWith("SSL_VERIFYHOST") } == true } &&
                        textOf(src, arg[2]) in setOf("false", "0", "0L", "FALSE")
                    // Rust reqwest's `danger_accept_invalid_certs(true)`.
                    val dangerous = c.name in setOf("danger_accept_invalid_certs", "danger_accept_invalid_hostnames") &&
                        arg.firstOrNull()?.let { textOf(src, it) == "true" } == true
                    // Python's `ssl._create_unverified_context()`.
                    curlVerify || dangerous || c.name == "_create_unverified_context"
                } ?: false
            }.let { if (it) n else null }
        },

        rule(
            id = "debugger", title = "Debugger left in", severity = "concern",
            source = "ESLint no-debugger, ruff T100, RuboCop Lint/Debugger",
            grammars = SyntaxGrammars.JS + setOf("python", "ruby", "php", "go"),
            kinds = Code.CALLS + setOf("debugger_statement", "identifier"),
            message = "A debugger breakpoint left in: it stops the program whenever a debugger is " +
                "attached, or waits for one.",
        ) { src, n ->
            when {
                // A JavaScript `debugger;` statement is its own node kind, so the kind alone
                // decides and no call shape is needed.
                n.kind == "debugger_statement" -> true
                // Ruby parses a bare `byebug` or `debugger` statement as an identifier;
                // count it only where it stands as a statement.
                n.kind == "identifier" ->
                    src.grammar == "ruby" && src.text(n) in setOf("byebug", "debugger") &&
                        n.parent?.kind in setOf("body_statement", "program", "then", "do", "block_body", "begin")
                else -> Code.call(src, n)?.let { c ->
                    when (src.grammar) {
                        // A bare `breakpoint` call, or `set_trace`/`post_mortem` on `pdb`
                        // and its kin.
                        "python" -> c.name == "breakpoint" && c.receiver == null ||
                            c.name in setOf("set_trace", "post_mortem") &&
                            textOf(src, c.receiver) in setOf("pdb", "ipdb", "pudb", "IPython.core.debugger")
                        "go" -> c.name == "Breakpoint" && textOf(src, c.receiver) == "runtime"
                        // `xdebug_break`, Xdebug's breakpoint call.
                        "php" -> c.name == "xdebug_break"
                        // binding.pry/irb/break/b, and the bare byebug and debugger calls.
                        "ruby" -> textOf(src, c.receiver) == "binding" && c.name in setOf("pry", "irb", "break", "b") ||
                            (c.receiver == null && c.name in setOf("byebug", "debugger", "remote_byebug"))
                        else -> false
                    }
                } ?: false
            }.let { if (it) n else null }
        },

        // --- Test quality ---
        rule(
            id = "focused-test", title = "Focused test", severity = "blocker",
            source = "eslint-plugin-jest no-focused-tests, RuboCop RSpec/Focus",
            grammars = SyntaxGrammars.JS + "ruby",
            kinds = Code.CALLS,
            message = "A focused test (`.only`, `fit`, `fdescribe`) makes the runner skip every " +
                "other test in the suite.",
            tests = true,
        ) { src, n ->
            Code.call(src, n)?.let { c ->
                n.takeIf {
                    (c.name == "only" && textOf(src, c.receiver) in setOf("it", "test", "describe", "context", "suite")) ||
                        (c.receiver == null && c.name in setOf("fit", "fdescribe", "ftest", "fcontext"))
                }
            }
        },

        rule(
            id = "disabled-test", title = "Test switched off", severity = "concern",
            source = "eslint-plugin-jest no-disabled-tests, RuboCop RSpec/PendingWithoutReason, PMD",
            grammars = SyntaxGrammars.CODE,
            kinds = Code.CALLS + setOf("annotation", "marker_annotation", "decorator", "attribute_item"),
            message = "A test is switched off here. Say why and when it comes back, or fix it; a " +
                "skipped test pins nothing.",
            tests = true,
        ) { src, n ->
            when (n.kind) {
                "attribute_item" -> n.takeIf { Regex("^#\\[\\s*ignore\\b").containsMatchIn(src.text(it)) }
                "annotation", "marker_annotation" -> n.takeIf { Regex("^@(Disabled|Ignore)\\b").containsMatchIn(src.text(it)) }
                "decorator" -> n.takeIf { Regex("^@(pytest\\.mark\\.skip|unittest\\.skip|skip)\\b(?!if)").containsMatchIn(src.text(it)) }
                else -> Code.call(src, n)?.takeIf { c ->
                    when (src.grammar) {
                        in SyntaxGrammars.JS ->
                            // Vitest and Jest `.skip` on a test block, and the global
                            // `x`-prefixed forms. A plain function `skip` is untouched.
                            c.name == "skip" && textOf(src, c.receiver) in setOf("it", "test", "describe", "context", "suite") ||
                                (c.receiver == null && c.name in setOf("xit", "xdescribe", "xtest"))
                        "ruby" -> c.receiver == null &&
                            c.name in setOf("xit", "xdescribe", "xcontext", "xspecify", "skip", "pending")
                        // Go: an unconditional `Skip`, `SkipNow` or `Skipf` on a testing
                        // value (t, b, tb, f).
                        "go" -> (c.name == "Skip" || c.name == "SkipNow" || c.name == "Skipf") &&
                            textOf(src, c.receiver) in setOf("t", "b", "tb", "f") && !insideIf(src, n)
                        // PHPUnit `markTestSkipped`, matched the same unconditional way.
                        "php" -> c.name == "markTestSkipped" && !insideIf(src, n)
                        else -> false
                    }
                }
            }?.let { n }
        },

        rule(
            id = "sleep-in-test", title = "Sleep in a test", severity = "question",
            source = "eslint-plugin-jest (no fixed waits), Detekt, testing guidance",
            grammars = SyntaxGrammars.CODE,
            kinds = Code.CALLS,
            message = "A sleep in a test makes it slow and flaky. Wait on the condition, or use a fake clock.",
            tests = true,
        ) { src, n ->
            Code.call(src, n)?.let { c ->
                val recv = textOf(src, c.receiver)
                // In JVM code, `delay` counts only from 100 upward. A missing or non-numeric
                // argument reads as 0.0 and passes, so `delay(100)` is reported and `delay(50)` or
                // `delay(ms)` is not.
                n.takeIf {
                    // For JVM code, TimeUnit sleeps are matched only on the SECONDS and
                    // MILLISECONDS receivers; other units pass. In Python, a non-numeric argument
                    // makes `number` yield null, which is not 0.0, so the call is still reported.
                    when (src.grammar) {
                        in JVM ->
                            c.name == "sleep" && recv in setOf("Thread", "TimeUnit.SECONDS", "TimeUnit.MILLISECONDS") ||
                                (c.name == "delay" && c.receiver == null &&
                                    (number(src, c.args.firstOrNull()) ?: 0.0) >= 100.0)
                        // `asyncio.sleep(0)` is the idiomatic event-loop yield, not a wait.
                        "python" -> c.name == "sleep" && recv in setOf("time", "asyncio") &&
                            number(src, c.args.firstOrNull()) != 0.0
                        "go" -> c.name == "Sleep" && recv == "time"
                        // `setTimeout` with a positive delay, as in
                        // `await new Promise(r => setTimeout(r, 50))`; a zero or absent delay
                        // does not count.
                        in SyntaxGrammars.JS -> c.name == "setTimeout" && c.receiver == null &&
                            (number(src, c.args.getOrNull(1)) ?: 0.0) > 0.0
                        // `thread::sleep` and `tokio::time::sleep`: a blocking or async wait
                        // all the same.
                        "rust" -> c.name == "sleep" && (recv?.endsWith("thread") == true || recv?.endsWith("time") == true)
                        // `Thread.sleep`, a bare `sleep`, and `usleep`.
                        "swift" -> (c.name == "sleep" && (recv == "Thread" || c.receiver == null)) || c.name == "usleep"
                        // A bare `sleep`/`usleep`, or `std::this_thread::sleep_for` and its kin.
                        else -> if (c.receiver != null) textOf(src, c.receiver)?.endsWith("this_thread") == true &&
                            c.name.startsWith("sleep") else c.name in setOf("sleep", "usleep")
                    }
                }
            }
        },
    )

    /**
     * Declare a syntax check. [find] returns the node to report, or null when the code is
     * fine; it runs on nodes whose kind is in [kinds], in the grammars in [grammars].
     */
    private fun rule(
        id: String,
        title: String,
        severity: String,
        source: String,
        grammars: Set<String>,
        kinds: Set<String>,
        message: String,
        tests: Boolean? = null,
        find: (Source, Node) -> Node?,
    ) = SyntaxRule(id, title, severity, message, source, grammars, kinds, tests, find)

    /** A hash-key's name with any quotes stripped, so `"x"` and `x` match alike. */
    private fun keyText(src: Source, key: Node?) = textOf(src, key)?.trim('"', '\'')

}
