/*
 * Defines a fixed list of per-language syntax rules, each packed by the private `rule` helper into
 * a `SyntaxRule` with its id, title, severity, message, source, grammars, node kinds, a `tests`
 * flag and a `find` lambda. A lambda receives the `Source` and a node of one of its listed kinds,
 * and returns the node to report or null for no finding. Many lambdas read the call's name,
 * receiver and arguments from `Code.call`, then compare source text through `textOf` or
 * `src.text`. Several rules pass `tests = false`; the rest leave it null. How that flag and the
 * grammar and kind sets are applied is up to `SyntaxRule` and whatever runs `ALL`.
 */
package com.altatix.staticanalysis.syntax.rules

import com.altatix.staticanalysis.syntax.Code
import com.altatix.staticanalysis.syntax.Node
import com.altatix.staticanalysis.syntax.Source
import com.altatix.staticanalysis.syntax.SyntaxGrammars
import com.altatix.staticanalysis.syntax.SyntaxRule

/**
 * Per-language syntax rules, each modelled on a check from an established analyzer
 * (PMD, detekt, ESLint, clippy, ruff and others) named in its `source`.
 */
internal object LanguageRules {
    /** Grammars that run on the JVM. */
    private val JVM = setOf("java", "kotlin")

    /**
     * The returned node sets what gets reported, and it is not always the matched node: some rules
     * return a single token, an argument or the call's own node. For example,
     * `kotlin-not-null-assertion` returns just the `!!` token, and `c-format-string` returns the
     * format argument.
     */
    val ALL: List<SyntaxRule> =
        listOf(
            rule(
                id = "kotlin-not-null-assertion",
                title = "!! assertion",
                severity = "question",
                source = "detekt UnsafeCallOnNullableType",
                grammars = setOf("kotlin"),
                kinds = setOf("postfix_expression"),
                message =
                    "`!!` throws when the value is null. Can the type say it is never null, " +
                        "or can this handle null?",
                tests = false,
            ) { _, n -> n.children.firstOrNull { !it.named && it.kind == "!!" } },
            rule(
                id = "kotlin-run-blocking",
                title = "runBlocking",
                severity = "concern",
                source = "detekt (coroutines), kotlinx.coroutines guidance",
                grammars = setOf("kotlin"),
                kinds = setOf("call_expression"),
                message =
                    "`runBlocking` blocks the calling thread; in a request handler or on a coroutine " +
                        "dispatcher it can starve the pool. Use a suspending call instead.",
                tests = false,
            ) { src, n ->
                Code.call(src, n)?.takeIf { it.name == "runBlocking" && it.receiver == null && enclosingFunction(src, n) != "main" }?.node
            },
            rule(
                id = "kotlin-global-scope",
                title = "GlobalScope",
                severity = "concern",
                source = "detekt GlobalCoroutineUsage",
                grammars = setOf("kotlin"),
                kinds = setOf("call_expression"),
                message =
                    "A coroutine in `GlobalScope` is tied to nothing: it is never cancelled and its " +
                        "failures go unnoticed. Launch it in a scope that owns its lifetime.",
            ) { src, n ->
                Code.call(src, n)?.takeIf {
                    // The receiver's text must be exactly `GlobalScope`. `GlobalScope.launch { }`
                    // matches, while a bare `launch { }` has a null receiver and does not.
                    it.name in setOf("launch", "async") && textOf(src, it.receiver) == "GlobalScope"
                }?.node
            },
            rule(
                id = "print-stack-trace",
                title = "printStackTrace",
                severity = "question",
                source = "PMD AvoidPrintStackTrace, detekt PrintStackTrace",
                grammars = JVM,
                kinds = setOf("method_invocation", "call_expression"),
                message =
                    "`printStackTrace` writes to stderr and bypasses the logger. Log it with context instead.",
            ) { src, n -> Code.call(src, n)?.takeIf { it.name == "printStackTrace" && it.args.isEmpty() }?.node },
            rule(
                id = "java-string-reference-equality",
                title = "String compared with ==",
                severity = "concern",
                source = "SpotBugs ES_COMPARING_STRINGS_WITH_EQ, PMD UseEqualsToCompareStrings",
                grammars = setOf("java"),
                kinds = setOf("binary_expression"),
                message =
                    "`==` on strings compares references, not text, so equal strings can compare unequal. " +
                        "Use `equals` (or `Objects.equals`).",
            ) { src, n ->
                val hit =
                    textOf(src, n.field("operator")) in setOf("==", "!=") &&
                        listOfNotNull(n.field("left"), n.field("right")).any { it.kind == "string_literal" }
                // Only the syntax is checked, so at least one side must be a string literal node.
                // `s == "a"` is reported, but `a == b` on two String variables is not, because
                // their types are not visible here.
                if (hit) n else null
            },
            rule(
                id = "stdout-print",
                title = "Print to stdout",
                severity = "nit",
                source = "PMD SystemPrintln, ruff T201",
                grammars = JVM + "python",
                kinds = setOf("method_invocation", "call_expression", "call"),
                message = "Printing to stdout in application code bypasses the logger.",
                tests = false,
            ) { src, n ->
                val c = Code.call(src, n)
                // The grammar set is `JVM + "python"`, so the `else` branch handles Python only.
                val hit =
                    c != null &&
                        when {
                            // `startsWith("print")` covers `print`, `println` and `printf`, but
                            // only when the receiver text is exactly `System.out` or `System.err`.
                            src.grammar == "java" -> c.name.startsWith("print") && textOf(src, c.receiver) in setOf("System.out", "System.err")
                            // In Kotlin only the top-level `println`/`print` without a receiver
                            // count, and not inside a function that `enclosingFunction` names
                            // `main`. So `fun main() { println(x) }` is not reported, while the
                            // same call in any other function is.
                            src.grammar == "kotlin" -> c.name in setOf("println", "print") && c.receiver == null && enclosingFunction(src, n) != "main"
                            else -> c.name == "print" && c.receiver == null
                        }
                // The whole call node is reported, not just the function name.
                if (hit) n else null
            },
            rule(
                id = "python-bare-except",
                title = "Bare except",
                severity = "concern",
                source = "ruff E722 / pycodestyle",
                grammars = setOf("python"),
                kinds = setOf("except_clause"),
                message =
                    "A bare `except:` also catches `KeyboardInterrupt` and `SystemExit`. Catch the specific exceptions you expect.",
            ) { _, n ->
                val node = n.children.firstOrNull { !it.named }
                // The first unnamed child is the clause's leading keyword token, and that token is
                // what gets reported. The clause is reported only when its one part is its
                // `block`, so it names no exception.
                if (node != null && n.parts.all { it.kind == "block" }) node else null
            },
            rule(
                id = "python-mutable-default",
                title = "Mutable default argument",
                severity = "concern",
                source = "ruff B006 / flake8-bugbear",
                grammars = setOf("python"),
                kinds = setOf("default_parameter", "typed_default_parameter"),
                message =
                    "A mutable default argument is shared between calls. Default to `None` and create " +
                        "the value inside the function.",
            ) { src, n ->
                val v = n.field("value") ?: return@rule null
                // There are two routes. A literal or comprehension default is reported directly,
                // and any other value is checked as a call to a known mutable constructor.
                when {
                    // Covers `[]`, `{}`, `{1}` and the three comprehension forms. For `def
                    // f(x=[])` the value's kind is `list`, so `v` is returned.
                    v.kind in
                        setOf(
                            "list",
                            "dictionary",
                            "set",
                            "list_comprehension",
                            "dictionary_comprehension",
                            "set_comprehension",
                        )
                    -> v
                    else -> {
                        // A default that is neither a literal nor a call gives `c == null`, so
                        // `x=None` or `x=0` ends in null.
                        val c = Code.call(src, v)
                        // The constructor must be called without a receiver. `x=dict()` names
                        // `dict` with no receiver and is reported, while a call with a receiver is
                        // skipped, whatever its name.
                        if (
                            c == null ||
                            c.receiver != null ||
                            c.name !in
                            setOf(
                                "list",
                                "dict",
                                "set",
                                "defaultdict",
                                "OrderedDict",
                                "bytearray",
                            )
                        ) {
                            // Not a call, called on a receiver, or not one of the listed
                            // constructors: no finding.
                            null
                        } else {
                            // The default value expression is reported, not the parameter.
                            v
                        }
                    }
                }
            },
            rule(
                id = "python-is-literal",
                title = "is with a literal",
                severity = "concern",
                source = "ruff F632 / pyflakes",
                grammars = setOf("python"),
                kinds = setOf("comparison_operator"),
                message =
                    "`is` compares identity, so `x is \"a\"` or `x is 1` depends on interning and can " +
                        "be false for equal values. Use `==`.",
            ) { _, n ->
                val hit =
                    n.children.any { !it.named && it.kind.startsWith("is") } &&
                        n.parts.any { it.kind in setOf("string", "integer", "float", "concatenated_string") }
                // Testing `startsWith("is")` on the unnamed operator tokens lets a token kind that
                // begins with `is`, such as `is not`, match too. Only string, number and
                // concatenated-string operands count, so `x is None` is not reported because
                // `None` is not one of those kinds.
                if (hit) n else null
            },
            rule(
                id = "go-ignored-error",
                title = "Ignored error",
                severity = "question",
                source = "errcheck, gosec G104",
                grammars = setOf("go"),
                kinds = setOf("assignment_statement", "short_var_declaration"),
                message = "The result discarded here may be an error. If the call can fail, handle it.",
                tests = false,
            ) { src, n ->
                val left = n.field("left")?.parts ?: emptyList()
                // A missing `left` or `right` field becomes an empty list, so the checks below
                // fall through to null and do not throw.
                val right = n.field("right")?.parts ?: emptyList()
                // Only the last target is examined, since that is where the rule expects the
                // discarded result to sit.
                val s = left.lastOrNull()?.let(src::text)
                // For `v, _ := f()` the last target is `_` and the right side is one call, so the
                // statement is reported. `_ = x` has no call, and `a, _ := f(), g()` has two
                // right-hand parts, so neither is reported.
                if (s == "_" && right.size == 1 && right[0].kind == "call_expression") {
                    // The whole assignment or declaration is reported.
                    n
                } else {
                    // Any other shape of statement gives no finding.
                    null
                }
            },
            rule(
                id = "go-defer-in-loop",
                title = "defer in a loop",
                severity = "concern",
                source = "staticcheck SA9001, gocritic deferInLoop, revive defer",
                grammars = setOf("go"),
                kinds = setOf("defer_statement"),
                message =
                    "A `defer` runs when the function returns, not at the end of the iteration, so " +
                        "every pass holds its resource until then. Move the body into a function, or " +
                        "release it explicitly.",
            ) { src, n ->
                val loop =
                    n.ancestors().firstOrNull {
                        // The search stops at the nearest loop or function boundary. In `for {
                        // func() { defer c() }() }` the nearest match is the `func_literal`, so
                        // that `defer` is not reported.
                        it.kind in setOf("for_statement", "func_literal", "function_declaration", "method_declaration")
                    }
                // Reported only when the nearest boundary is a `for_statement`. A `defer` directly
                // in a function body is never reported.
                if (loop?.kind == "for_statement") n else null
            },
            rule(
                id = "go-unchecked-type-assertion",
                title = "Unchecked type assertion",
                severity = "question",
                source = "forcetypeassert, errcheck -assert",
                grammars = setOf("go"),
                kinds = setOf("type_assertion_expression"),
                message =
                    "A single-value type assertion panics when the type is wrong. Use `v, ok := x.(T)` " +
                        "unless it cannot fail.",
                tests = false,
            ) { src, n ->
                val list = n.parent?.takeIf { it.kind == "expression_list" && it.field == "right" }
                // `list` is set only when the assertion sits directly in the right-hand expression
                // list of its parent statement. Its `left` targets are then read from that
                // statement.
                val parts = list?.parent?.field("left")?.parts
                // Two targets, as in `v, ok := x.(T)`, count as checked. `v := x.(T)` has one
                // target, and `x.(T).M()` has no enclosing right-hand list, so both stay
                // unchecked.
                val checked = list != null && parts != null && parts.size == 2
                // The assertion expression itself is reported when the two-value form is absent.
                if (!checked) n else null
            },
            rule(
                id = "go-panic",
                title = "panic",
                severity = "question",
                source = "revive deep-exit, go-critic",
                grammars = setOf("go"),
                kinds = setOf("call_expression"),
                message =
                    "`panic` in library code takes the whole program down. Return an error unless this is " +
                        "truly unrecoverable.",
                tests = false,
            ) { src, n ->
                Code.call(src, n)?.takeIf { it.name == "panic" && it.receiver == null && enclosingFunction(src, n) !in setOf("main", "init") }?.node
            },
            rule(
                id = "rust-unwrap",
                title = "unwrap",
                severity = "question",
                source = "clippy unwrap_used / expect_used",
                grammars = setOf("rust"),
                kinds = setOf("call_expression"),
                message = "`unwrap`/`expect` panics on the error path. Propagate with `?` unless this cannot fail.",
                tests = false,
            ) { src, n ->
                val f = n.field("function") ?: return@rule null
                // Only the method-call form `x.unwrap()` parses as a `field_expression`. A path
                // call such as `Option::unwrap(x)` returns null here.
                if (f.kind != "field_expression") {
                    // Returning from the labelled `rule` lambda gives no finding for this node.
                    return@rule null
                }
                // The method name identifier is what gets reported, so the finding points at
                // `unwrap` or `expect` rather than the whole chain.
                f.field("field")?.takeIf { src.text(it) in setOf("unwrap", "expect") }
            },
            rule(
                id = "rust-todo",
                title = "todo! or unimplemented!",
                severity = "concern",
                source = "clippy todo / unimplemented",
                grammars = setOf("rust"),
                kinds = setOf("macro_invocation"),
                message =
                    "This panics as soon as it runs. Finish it, or return an error the caller can handle.",
            ) { src, n -> n.takeIf { Code.call(src, n)?.name in setOf("todo", "unimplemented") } },
            rule(
                id = "rust-undocumented-unsafe",
                title = "unsafe without SAFETY",
                severity = "question",
                source = "clippy undocumented_unsafe_blocks",
                grammars = setOf("rust"),
                kinds = setOf("unsafe_block"),
                message =
                    "An `unsafe` block without a `// SAFETY:` comment. Say which invariants make it " +
                        "sound, so the next change keeps them.",
            ) { src, n ->
                val above =
                    generateSequence(n.startLine - 1) { it - 1 }
                        .takeWhile { it >= 1 }
                        .map { src.line(it).trim() }.takeWhile { it.startsWith("//") || it.startsWith("/*") || it.startsWith("*") || it.startsWith("#[") }
                val documented = above.any { "SAFETY:" in it } || "SAFETY:" in src.line(n.startLine)
                // The `unsafe` keyword token is located so that it, not the whole block, is the
                // reported node.
                val unsafe = n.children.firstOrNull { !it.named && it.kind == "unsafe" }
                // If no such token is found, nothing is reported, even for an undocumented block.
                if (unsafe != null && !documented) unsafe else null
            },
            rule(
                id = "debug-output",
                title = "Debug output",
                severity = "nit",
                source = "clippy dbg_macro, PHPCS ForbiddenFunctions",
                grammars = setOf("rust", "php"),
                kinds = Code.CALLS,
                message = "Debug output left in. Remove it, or use the app's logger.",
                tests = false,
            ) { src, n ->
                val c = Code.call(src, n)
                // The node kinds come from `Code.CALLS`, so one lambda has to handle both Rust
                // macros and PHP calls.
                val hit =
                    c != null &&
                        when {
                            // In Rust only a `dbg` macro invocation counts. A plain function call
                            // named `dbg` is not reported.
                            src.grammar == "rust" ->
                                n.kind == "macro_invocation" && c.name == "dbg"
                            // This branch is reached only for PHP, and only for calls without a
                            // receiver. `print_r` with a second argument returns its text instead
                            // of printing it, so only the one-argument form counts.
                            c.receiver == null ->
                                c.name in setOf("var_dump", "dd", "dump", "ddd") ||
                                    (c.name == "print_r" && c.args.size == 1)
                            else -> false
                        }
                // The whole call or macro node is reported.
                if (hit) n else null
            },
            rule(
                id = "ts-any",
                title = "any",
                severity = "question",
                source = "typescript-eslint no-explicit-any",
                grammars = SyntaxGrammars.TS,
                kinds = setOf("predefined_type"),
                message =
                    "`any` turns off type checking for this value and everything it flows into. A " +
                        "precise type, or `unknown` with narrowing, keeps the checks.",
            ) { src, n -> if (src.text(n) == "any") n else null },
            rule(
                id = "ts-non-null-assertion",
                title = "! assertion",
                severity = "question",
                source = "typescript-eslint no-non-null-assertion",
                grammars = SyntaxGrammars.TS,
                kinds = setOf("non_null_expression"),
                message =
                    "`!` tells the compiler this is never null without checking. If it can be, this " +
                        "fails later and further away; narrow it instead.",
                tests = false,
            ) { _, n -> n.children.lastOrNull { !it.named && it.kind == "!" } },
            rule(
                id = "js-inner-html",
                title = "innerHTML",
                severity = "concern",
                source = "eslint-plugin-no-unsanitized, react/no-danger",
                grammars = SyntaxGrammars.JS,
                kinds =
                    setOf(
                        "assignment_expression",
                        "augmented_assignment_expression",
                        "jsx_attribute",
                        "call_expression",
                    ),
                message =
                    "Setting HTML from a string is an XSS risk when any part of it comes from user " +
                        "input. Use text content, or sanitize it first.",
            ) { src, n ->
                val dangerous =
                    when (n.kind) {
                        "jsx_attribute" -> n.parts.firstOrNull()?.let(src::text) == "dangerouslySetInnerHTML"
                        "call_expression" -> {
                            // Two call forms are dangerous. One is `insertAdjacentHTML` whose HTML
                            // argument at index 1 is not a plain string. The other is
                            // `document.write`/`writeln` whose first argument is not a plain
                            // string.
                            val c = Code.call(src, n)
                            // A missing argument makes `getOrNull`/`firstOrNull` give null, and
                            // `== true` then yields false. So `insertAdjacentHTML("beforeend")`
                            // with one argument is not reported.
                            c != null &&
                                (
                                    (c.name == "insertAdjacentHTML" &&
                                        c.args.getOrNull(1)?.let { !Code.isPlainString(it) } == true) ||
                                        (c.name in setOf("write", "writeln") && textOf(src, c.receiver) == "document" && c.args.firstOrNull()?.let { !Code.isPlainString(it) } == true)
                                )
                        }
                        else -> {
                            // Used for both `=` and augmented assignments such as `+=`, which
                            // share the `left`/`right` fields.
                            val left = n.field("left")
                            // `el.innerHTML = "<b>x</b>"` assigns a plain string and is skipped.
                            // `el.innerHTML = html` is reported, and so is an assignment with no
                            // `right` field.
                            left?.kind == "member_expression" && textOf(src, left.field("property")) in setOf("innerHTML", "outerHTML") &&
                                n.field("right").let { it == null || !Code.isPlainString(it) }
                        }
                    }
                // The whole assignment, attribute or call is reported.
                if (dangerous) n else null
            },
            rule(
                id = "js-loose-equality",
                title = "== instead of ===",
                severity = "nit",
                source = "ESLint eqeqeq (smart)",
                grammars = SyntaxGrammars.JS,
                kinds = setOf("binary_expression"),
                message =
                    "`==` converts types before comparing (`0 == \"\"` is true). Use `===`; " +
                        "`== null` alone is a fine way to test for null or undefined.",
            ) { src, n ->
                val op = textOf(src, n.field("operator"))
                // A missing side is dropped here, so `sides` may hold fewer than two nodes.
                val sides = listOfNotNull(n.field("left"), n.field("right"))
                // There are three conditions: the operator is loose, no side is a null, undefined
                // or typeof check, and the two sides are not both literals.
                val hit =
                    op in setOf("==", "!=") &&
                        sides.none {
                            // `x == null`, `x == undefined` and `typeof x == "string"` are exempt,
                            // which matches the message's allowance for null tests.
                            it.kind in setOf("null", "undefined") ||
                                src.text(it) == "undefined" ||
                                (it.kind == "unary_expression" && src.text(it).startsWith("typeof"))
                        } &&
                        sides.all { it.kind in setOf("string", "number", "true", "false") }.not()
                // With `1 == "1"` both sides are literals, so nothing is reported. `a == b` passes
                // every test and the whole expression is reported.
                if (hit) n else null
            },
            rule(
                id = "console-log",
                title = "console.log",
                severity = "nit",
                source = "ESLint no-console",
                grammars = SyntaxGrammars.JS,
                kinds = setOf("call_expression"),
                message = "Debug logging left in. Remove it or use the app's logger.",
                tests = false,
            ) { src, n ->
                Code.call(src, n)?.takeIf {
                    // Only these five console methods are matched, so `console.error`,
                    // `console.warn` and `console.info` are not reported.
                    it.name in setOf("log", "debug", "trace", "dir", "table") &&
                        textOf(src, it.receiver) == "console"
                }?.node
            },
            rule(
                id = "php-error-suppression",
                title = "@ error suppression",
                severity = "question",
                source = "PHPCS Generic.PHP.NoSilencedErrors",
                grammars = setOf("php"),
                kinds = setOf("error_suppression_expression"),
                message =
                    "`@` hides every warning this expression raises, including the one that explains a " +
                        "failure. Check the result and handle the error instead.",
            ) { _, n -> n },
            rule(
                id = "c-gets",
                title = "gets",
                severity = "blocker",
                source = "CERT MSC24-C, removed in C11",
                grammars = SyntaxGrammars.C_FAMILY,
                kinds = setOf("call_expression"),
                message =
                    "`gets` cannot limit what it reads, so any long input overflows the buffer; it was " +
                        "removed from C11. Use `fgets` with the buffer size.",
            ) { src, n ->
                Code.call(src, n)?.takeIf { it.name == "gets" && it.receiver == null }?.node
            },
            rule(
                id = "c-unsafe-string-function",
                title = "Unbounded string function",
                severity = "concern",
                source =
                    "clang-tidy bugprone-unsafe-functions, " +
                        "CERT STR31-C, Microsoft SDL banned APIs",
                grammars = SyntaxGrammars.C_FAMILY,
                kinds = setOf("call_expression"),
                message =
                    "This copies or formats without knowing the destination's size, so long input " +
                        "overflows it. Use the bounded form (`snprintf`, `strlcpy`, `std::string`).",
            ) { src, n ->
                Code.call(src, n)?.takeIf {
                    // A receiver of `std` lets `std::strcpy` match as well as a bare `strcpy`. Any
                    // other receiver text is skipped.
                    it.name in setOf("strcpy", "strcat", "sprintf", "vsprintf", "wcscpy", "wcscat", "stpcpy") &&
                        textOf(src, it.receiver).let { r -> r == null || r == "std" }
                }?.node
            },
            rule(
                id = "c-format-string",
                title = "Format string from a variable",
                severity = "concern",
                source = "GCC -Wformat-security, CERT FIO30-C",
                grammars = SyntaxGrammars.C_FAMILY,
                kinds = setOf("call_expression"),
                message =
                    "The format string comes from a variable; if it holds `%n` or `%s` from outside, " +
                        "it reads or writes memory. Pass it as an argument: `printf(\"%s\", s)`.",
            ) { src, n ->
                val c = Code.call(src, n) ?: return@rule null
                // Position of the format argument for each function.
                val index =
                    when (c.name) {
                        "printf", "vprintf", "wprintf" -> 0
                        "vsnprintf", "snprintf" -> 2
                        "sprintf", "vfprintf", "syslog", "fprintf", "vsprintf", "dprintf" -> 1
                        else -> return@rule null
                    }
                // `snprintf(buf, size, fmt, ...)` has its format at index 2, and `fprintf(f, fmt,
                // ...)` and `syslog(priority, fmt, ...)` at index 1. A call with too few arguments
                // gives null from `getOrNull`.
                c.args.getOrNull(index)?.takeIf {
                    // Only variable-like expressions are reported, and it is the argument node
                    // that is returned. `printf(msg)` is reported, while `printf("%s", msg)` has a
                    // string literal at index 0 and is not.
                    it.kind in
                        setOf(
                            "identifier",
                            "field_expression",
                            "subscript_expression",
                            "pointer_expression",
                        )
                }
            },
            rule(
                id = "assignment-in-condition",
                title = "Assignment in a condition",
                severity = "question",
                source = "GCC -Wparentheses, clang-tidy bugprone-assignment-in-if-condition, ESLint no-cond-assign",
                grammars = SyntaxGrammars.C_FAMILY + SyntaxGrammars.JS,
                kinds = setOf("if_statement", "while_statement"),
                message =
                    "This condition assigns (`=`) rather than compares (`==`). If the assignment is " +
                        "meant, wrap it in a second pair of parentheses to say so.",
            ) { src, n ->
                val condition = n.field("condition") ?: return@rule null
                // In JS grammars a `while` condition is never checked, so only `if` applies there.
                // C-family `while` loops are still checked.
                if (n.kind == "while_statement" && src.grammar in SyntaxGrammars.JS) {
                    // No finding for this node.
                    return@rule null
                }
                // The C++ grammar wraps the condition in a `condition_clause` whose `value` holds
                // the expression. Other grammars give a parenthesized condition whose single part
                // is the expression, and more than one part yields null.
                val inner = if (condition.kind == "condition_clause") condition.field("value") else condition.parts.singleOrNull()
                // With extra parentheses, as in `if ((x = f()))`, the inner node is itself a
                // parenthesized expression rather than an assignment. That is how the double
                // parentheses suggested in the message suppress the finding.
                if (inner == null || inner.kind != "assignment_expression") {
                    // No finding for this node.
                    return@rule null
                }
                // The operator is taken from the `operator` field when the grammar provides one,
                // otherwise from the first unnamed token.
                val operator =
                    inner.field("operator")
                        ?: inner.children.firstOrNull { !it.named }
                // Only plain `=` is reported, so a compound `+=` in a condition is not. The
                // reported node is the assignment, not the whole statement.
                if (textOf(src, operator) == "=") inner else null
            },
            rule(
                id = "cpp-using-namespace-in-header",
                title = "using namespace in a header",
                severity = "concern",
                source = "cpplint build/namespaces_headers, clang-tidy google-build-using-namespace",
                grammars = setOf("cpp"),
                kinds = setOf("using_declaration"),
                message =
                    "`using namespace` in a header pulls the namespace into every file that includes " +
                        "it, where names can then collide. Qualify the names, or move it into the " +
                        "source file.",
            ) { src, n ->
                if (n.hasToken("namespace") &&
                    SyntaxGrammars.isHeader(src.path) &&
                    n.ancestors().none {
                        // `compound_statement` covers function bodies and blocks, so only a
                        // declaration at file or namespace scope of a header is reported. The
                        // `namespace` token check separates `using namespace std;` from `using
                        // std::string;`.
                        it.kind in setOf("function_definition", "compound_statement")
                    }
                ) {
                    // The whole `using` declaration is reported.
                    n
                } else {
                    // Not a `using namespace`, not in a header, or inside a function or block: no
                    // finding.
                    null
                }
            },
            rule(
                id = "swift-force-try",
                title = "try!",
                severity = "concern",
                source = "SwiftLint force_try",
                grammars = setOf("swift"),
                kinds = setOf("try_operator"),
                message =
                    "`try!` crashes the app when the call throws. Handle the error, or use `try?` with " +
                        "a fallback.",
            ) { _, n -> if (n.hasToken("!")) n else null },
            rule(
                id = "swift-force-cast",
                title = "as!",
                severity = "concern",
                source = "SwiftLint force_cast",
                grammars = setOf("swift"),
                kinds = setOf("as_operator"),
                message =
                    "`as!` crashes the app when the value is another type. Use `as?` and handle the miss.",
            ) { src, n -> if (src.text(n) == "as!") n else null },
            rule(
                id = "swift-force-unwrap",
                title = "Force unwrap",
                severity = "question",
                source = "SwiftLint force_unwrapping",
                grammars = setOf("swift"),
                kinds = setOf("postfix_expression"),
                message =
                    "`!` crashes the app when the value is nil. Unwrap with `guard let`/`if let`, or " +
                        "give a default with `??`.",
                tests = false,
            ) { _, n -> n.children.firstOrNull { it.kind == "bang" } },
            rule(
                id = "ruby-rescue-exception",
                title = "rescue Exception",
                severity = "concern",
                source = "RuboCop Lint/RescueException",
                grammars = setOf("ruby"),
                kinds = setOf("rescue"),
                message =
                    "`rescue Exception` also catches `Interrupt`, `SignalException` and `NoMemoryError`, " +
                        "so the process cannot be stopped cleanly. Rescue `StandardError` or something " +
                        "narrower.",
            ) { src, n ->
                n.field("exceptions")?.parts?.firstOrNull { src.text(it) in setOf("Exception", "::Exception") }
            },
        )

    // Shared builder for the rules above; `tests` stays null unless a rule sets it.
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
    ): SyntaxRule = SyntaxRule(id, title, severity, message, source, grammars, kinds, tests, find)
}
