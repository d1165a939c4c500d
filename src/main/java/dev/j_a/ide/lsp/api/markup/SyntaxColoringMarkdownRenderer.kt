/*
 * Converts Markdown to HTML and can colour code blocks with the IDE's lexer-based highlighting.
 * convertMarkdownToHtml parses the text with a CommonMark flavour. When code block highlighting is
 * enabled in the documentation settings, that flavour swaps the fenced and indented code block
 * providers for the two nested providers. Each provider gathers its block's code text and hands it
 * to renderCodeBlock. renderCodeBlock resolves a language and a file name, builds a PSI file from
 * the snippet, and appends HTML coloured with the global editor colour scheme.
 */
package dev.j_a.ide.lsp.api.markup

import com.intellij.lang.Language
import com.intellij.lang.documentation.DocumentationSettings
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.richcopy.HtmlSyntaxInfoUtil
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import com.intellij.util.concurrency.ThreadingAssertions

import java.net.URI

import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.LinkMap
import org.intellij.markdown.parser.MarkdownParser

open class SyntaxColoringMarkdownRenderer : MarkupRenderer {

    /**
     * Shared stateless instance for callers that need no customisation.
     */
    object Default : SyntaxColoringMarkdownRenderer()

    /**
     * Subclass hook that rewrites the Markdown before parsing; the base version returns it
     * unchanged.
     */
    open fun prepareMarkdown(markdown: String): String {
        return markdown
    }

    override fun convertMarkdownToHtml(
        project: Project,
        sourceLanguage: Language?,
        sourceFileExtension: String?,
        markdown: String
    ): String {
        // Read access is required because code block rendering creates PSI files.
        ThreadingAssertions.assertReadAccess()

        val preparedMarkdown = prepareMarkdown(markdown)
        val flavour = createMarkdownFlavour(project, sourceLanguage, sourceFileExtension)
        val tree = MarkdownParser(flavour).buildMarkdownTreeFromString(preparedMarkdown)

        // The generator must receive the same prepared string the tree was built from, because
        // tree nodes hold offsets into that text.
        return HtmlGenerator(preparedMarkdown, tree, flavour).generateHtml()
    }

    protected open fun renderCodeBlock(
        target: StringBuilder,
        project: Project,
        sourceLanguage: Language?,
        sourceFileExtension: String?,
        languageId: String?,
        codeBlock: CharSequence
    ): StringBuilder {
        // Lookup order is: exact id, then a case-insensitive id match, then the source language,
        // then plain text. For example "KOTLIN" misses the exact lookup but matches id "kotlin". A
        // null languageId skips both id steps, since null never equals a non-null id.
        val language = languageId
            ?.let(Language::findLanguageByID)
            ?: Language.getRegisteredLanguages()
                .firstOrNull { languageId.equals(it.id, ignoreCase = true) }
            ?: sourceLanguage
            ?: PlainTextLanguage.INSTANCE
        // An extension "kt" gives "_.kt"; otherwise the file type's default extension is passed as
        // the name. If neither exists the name is null, and the PSI file is created from the
        // language alone.
        val filename = sourceFileExtension
            ?.let { "_.$it" }
            ?: language.associatedFileType?.defaultExtension

        return appendHighlightedByLexerAndEncodedAsHtmlCodeSnippet(
            buffer = target,
            project = project,
            filename = filename,
            language = language,
            codeSnippet = codeBlock,
            doTrimIndent = false
        )
    }

    private fun createMarkdownFlavour(
        project: Project,
        sourceLanguage: Language?,
        sourceFileExtension: String?
    ): CommonMarkFlavourDescriptor {
        // The setting is read on every conversion, so toggling it affects the next render; when it
        // is off, code blocks use the stock CommonMark output.
        return if (DocumentationSettings.isHighlightingOfCodeBlocksEnabled()) {
            object : CommonMarkFlavourDescriptor() {
                override fun createHtmlGeneratingProviders(
                    linkMap: LinkMap,
                    baseURI: URI?
                ): Map<IElementType, GeneratingProvider> {
                    // The cast relies on the superclass returning a mutable map, so its entries
                    // can be overridden in place.
                    val providers = super.createHtmlGeneratingProviders(linkMap, baseURI) as MutableMap<IElementType, GeneratingProvider>

                    providers[MarkdownElementTypes.CODE_FENCE] = MarkdownCodeFenceGeneratingProvider(project) { languageId, codeBlock ->
                        renderCodeBlock(
                            target = StringBuilder(),
                            project = project,
                            sourceLanguage = sourceLanguage,
                            sourceFileExtension = sourceFileExtension,
                            languageId = languageId,
                            codeBlock = codeBlock
                        )
                    }

                    providers[MarkdownElementTypes.CODE_BLOCK] = MarkdownCodeBlockGeneratingProvider(project) { codeBlock, _ ->
                        renderCodeBlock(
                            target = StringBuilder(),
                            project = project,
                            sourceLanguage = sourceLanguage,
                            sourceFileExtension = sourceFileExtension,
                            languageId = null,
                            codeBlock = codeBlock
                        )
                    }

                    return providers
                }
            }
        } else {
            CommonMarkFlavourDescriptor()
        }
    }

    private fun appendHighlightedByLexerAndEncodedAsHtmlCodeSnippet(
        buffer: StringBuilder,
        project: Project,
        filename: String?,
        language: Language,
        codeSnippet: CharSequence?,
        doTrimIndent: Boolean
    ): StringBuilder {
        // Null input becomes empty, and empty text leaves the buffer untouched; tabs are expanded
        // to four spaces before highlighting.
        val codeSnippetText = codeSnippet?.toString().orEmpty()
        val text = (if (doTrimIndent) codeSnippetText.trimIndent() else codeSnippetText)
            .replace("\t", "    ")

        if (text.isNotEmpty()) {
            val psi = if (filename != null) {
                PsiFileFactory.getInstance(project)
                    .createFileFromText(filename, language, codeSnippetText)
            } else {
                PsiFileFactory.getInstance(project)
                    .createFileFromText(language, codeSnippetText)
            }

            // Colours come from the global scheme, and the whole text range 0 until text.length is
            // highlighted.
            val globalScheme = EditorColorsManager.getInstance().globalScheme
            buffer.append(
                HtmlSyntaxInfoUtil.getHtmlContent(
                    psi,
                    text,
                    null,
                    globalScheme,
                    0,
                    text.length
                )
            )
        }

        return buffer
    }

    class MarkdownCodeFenceGeneratingProvider(
        val project: Project,
        val renderCodeBlock: (String?, CharSequence) -> CharSequence
    ) : GeneratingProvider {

        /**
         * Line breaks are held in pendingLineBreak and flushed only before the next content line,
         * so breaks before the closing fence are dropped. For example, content "x", EOL, EOL,
         * content "y", EOL, end yields "x\n\ny".
         */
        override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {
            var language: String? = null
            // EOLs before the first content are ignored, and every EOL after it is kept, so blank
            // lines between code lines stay.
            var contentSeen = false
            var pendingLineBreak: CharSequence? = null
            val code = buildString {
                for (child in node.children) {
                    when (child.type) {
                        MarkdownTokenTypes.FENCE_LANG -> {
                            // Only the first word of the info string is kept, so "kotlin title=a"
                            // gives "kotlin".
                            language = HtmlGenerator.leafText(text, child).toString().trim().split(' ')[0]
                        }

                        MarkdownTokenTypes.CODE_FENCE_CONTENT -> {
                            pendingLineBreak?.let { append(it) }
                            pendingLineBreak = null
                            // Trailing whitespace is removed from each content line.
                            append(HtmlGenerator.trimIndents(child.getTextInNode(text), 0).trimEnd())
                        }

                        MarkdownTokenTypes.EOL -> {
                            if (contentSeen) {
                                pendingLineBreak = "${pendingLineBreak ?: ""}${HtmlGenerator.leafText(text, child)}"
                            }
                        }

                        // Stops at the closing fence so nothing after it is collected.
                        MarkdownTokenTypes.CODE_FENCE_END -> break
                    }
                    // This is updated after the when, so the EOL that directly follows the first
                    // content line is already kept.
                    contentSeen = contentSeen || child.type == MarkdownTokenTypes.CODE_FENCE_CONTENT
                }
            }

            visitor.consumeHtml(wrapCodeBlock(renderCodeBlock(language, code)))
        }
    }

    /**
     * The second argument of renderCodeBlock is a fresh StringBuilder; the lambda in
     * createMarkdownFlavour ignores it and builds its own.
     */
    class MarkdownCodeBlockGeneratingProvider(
        val project: Project,
        val renderCodeBlock: (CharSequence, StringBuilder) -> CharSequence
    ) : GeneratingProvider {

        override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {
            val code = buildString {
                node.children.forEach { child ->
                    when (child.type) {
                        // Each indented line loses trailing whitespace, while EOLs are copied
                        // verbatim.
                        MarkdownTokenTypes.CODE_LINE -> append(HtmlGenerator.trimIndents(child.getTextInNode(text), 0).trimEnd())
                        MarkdownTokenTypes.EOL -> append(HtmlGenerator.leafText(text, child))
                    }
                }
            }

            // trimIndent removes the indentation common to all lines and drops blank first and
            // last lines before rendering.
            visitor.consumeHtml(wrapCodeBlock(renderCodeBlock(code.trimIndent(), StringBuilder())))
        }
    }
}
