// Stand-in for tree-sitter-language-pack's Java binding, which is not served here. It holds only
// the members SyntaxParser and SyntaxGrammars call, and hands the parsing to the served tree-sitter
// binding (io.github.bonede) and the grammar artifacts on the class path.
package io.xberg.treesitterlanguagepack

import java.util.Optional
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSPoint
import org.treesitter.TSReader
import org.treesitter.TSTree
import org.treesitter.TSTreeCursor

object TreeSitterLanguagePack {
    /** Grammar name, as SyntaxGrammars spells it, to the language class of its artifact. */
    private val LANGUAGES = mapOf(
        "java" to "TreeSitterJava",
        "kotlin" to "TreeSitterKotlin",
        "python" to "TreeSitterPython",
        "go" to "TreeSitterGo",
        "rust" to "TreeSitterRust",
        "typescript" to "TreeSitterTypescript",
        "tsx" to "TreeSitterTsx",
        "javascript" to "TreeSitterJavascript",
        "php" to "TreeSitterPhp",
        "c" to "TreeSitterC",
        "cpp" to "TreeSitterCpp",
        "swift" to "TreeSitterSwift",
        "ruby" to "TreeSitterRuby",
        "html" to "TreeSitterHtml",
    )

    private fun languageClass(name: String): Class<*>? = LANGUAGES[name]?.let {
        try {
            Class.forName("org.treesitter.$it", false, TreeSitterLanguagePack::class.java.classLoader)
        } catch (_: ClassNotFoundException) {
            null
        }
    }

    /** The grammars whose artifacts are on the class path. */
    fun downloadedLanguages(): List<String> = LANGUAGES.keys.filter { languageClass(it) != null }

    fun getParser(name: String): Parser {
        val language = languageClass(name) ?: throw IllegalArgumentException("No grammar for $name")
        val parser = TSParser()
        parser.setLanguage(language.getDeclaredConstructor().newInstance() as TSLanguage)
        return Parser(parser)
    }
}

/** The native objects are freed by the binding's own cleaners, so closing releases nothing more. */
class Parser internal constructor(private val parser: TSParser) : AutoCloseable {
    /** Parses UTF-8 bytes, so node byte offsets index the UTF-8 encoding of [text]. */
    fun parse(text: String): Optional<Tree> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val reader = TSReader { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        return Optional.ofNullable(parser.parse(ByteArray(64 * 1024), null, reader, TSInputEncoding.TSInputEncodingUTF8)).map(::Tree)
    }

    override fun close() {}
}

class Tree internal constructor(private val tree: TSTree) : AutoCloseable {
    fun walk(): TreeCursor = TreeCursor(TSTreeCursor(tree.rootNode))

    override fun close() {}
}

class TreeCursor internal constructor(private val cursor: TSTreeCursor) : AutoCloseable {
    fun node(): Node = Node(cursor.currentNode())

    fun gotoFirstChild(): Boolean = cursor.gotoFirstChild()

    fun gotoNextSibling(): Boolean = cursor.gotoNextSibling()

    fun gotoParent(): Boolean = cursor.gotoParent()

    fun fieldName(): Optional<String> = Optional.ofNullable(cursor.currentFieldName())

    override fun close() {}
}

class Node internal constructor(private val node: TSNode) : AutoCloseable {
    fun kind(): String = node.type

    fun isNamed(): Boolean = node.isNamed

    fun startByte(): Long = node.startByte.toLong()

    fun endByte(): Long = node.endByte.toLong()

    fun startPosition(): Point = Point(node.startPoint)

    fun endPosition(): Point = Point(node.endPoint)

    override fun close() {}
}

class Point internal constructor(private val point: TSPoint) {
    fun row(): Long = point.row.toLong()

    fun column(): Long = point.column.toLong()
}
