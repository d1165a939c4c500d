/*
 * Checks the Markdown-to-HTML renderer end to end, either by comparing the exact HTML it returns
 * or by looking at the files it asks the factory for. Every render goes through render, which
 * builds a Project whose getService hands back the given PsiFileFactory and calls the renderer
 * inside runReadAction. The highlighter puts a whole code block in one black span, so the expected
 * strings reuse the span field. The highlighting test sets a system property and clears it in
 * finally, so later tests see the default of true.
 */
package dev.j_a.ide.lsp.api.markup

import com.intellij.lang.Language
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SyntaxColoringMarkdownRendererTest {

    /**
     * This is the tag written for Color.BLACK, the global scheme's foreground: its rgb masked with
     * 0xFFFFFF formats as #000000.
     */
    private val span = "<span style=\"color:#000000;\">"

    /**
     * Creating one registers it by id in Language's global map, so a fence's info string can
     * resolve to it.
     */
    private class TestLanguage(id: String) : Language(id)

    /**
     * Keeps each file the renderer creates, in order, so a test can check the language, name and
     * text each code block was given.
     */
    private class RecordingPsiFileFactory : PsiFileFactory() {
        val files = mutableListOf<PsiFile>()

        override fun createFileFromText(name: String, language: Language, text: CharSequence) =
            super.createFileFromText(name, language, text).also(files::add)

        override fun createFileFromText(language: Language, text: CharSequence) =
            super.createFileFromText(language, text).also(files::add)
    }

    private fun render(
        markdown: String,
        renderer: SyntaxColoringMarkdownRenderer = SyntaxColoringMarkdownRenderer.Default,
        factory: PsiFileFactory = PsiFileFactory(),
        sourceLanguage: Language? = null,
        sourceFileExtension: String? = null
    ): String {
        // Answers every service request with the factory, whatever class is asked for, so
        // PsiFileFactory.getInstance returns it.
        val project = object : Project {
            @Suppress("UNCHECKED_CAST")
            override fun <T> getService(serviceClass: Class<T>): T = factory as T
        }
        return runReadAction { renderer.convertMarkdownToHtml(project, sourceLanguage, sourceFileExtension, markdown) }
    }

    @Test
    fun `markdown becomes CommonMark HTML`() {
        assertEquals(
            "<body><h1>Title</h1><p><em>em</em> <a href=\"https://example.com\">link</a> <code>code</code></p></body>",
            render("# Title\n\n*em* [link](https://example.com) `code`")
        )
    }

    @Test
    fun `a fenced block is colored`() {
        // The tab becomes four spaces, the text after the language is dropped, the block's final
        // newline is gone, and < and & are escaped once.
        assertEquals(
            "<body><pre><code>${span}if (a &lt; b &amp;&amp; c)\n    x()\n\nend()</span></code></pre></body>",
            render("```Kotlin title=x\nif (a < b && c)\n\tx()\n\nend()\n```")
        )
        assertEquals("<body><pre><code></code></pre></body>", render("```\n```"))
    }

    @Test
    fun `an indented block is colored`() {
        // Removing the four spaces that mark an indented block leaves "  a  " and "    b". The
        // expected output also drops their shared two-space indent and the trailing spaces.
        assertEquals(
            "<body><pre><code>${span}a\n  b</span></code></pre></body>",
            render("      a  \n        b\n")
        )
    }

    @Test
    fun `with highlighting off code blocks stay plain CommonMark`() {
        val property = "documentation.components.enable.code.blocks.highlighting"
        System.setProperty(property, "false")
        try {
            // With the property set to false, plain CommonMark output appears: a language class on
            // the fenced block and a kept trailing newline in each block.
            assertEquals(
                "<body><pre><code class=\"language-kotlin\">a &lt; b\n</code></pre><pre><code>c\n</code></pre></body>",
                render("```kotlin\na < b\n```\n\n    c\n")
            )
        } finally {
            System.clearProperty(property)
        }
    }

    @Test
    fun `prepared markdown is what both parser and generator see`() {
        // The override turns {name} into bold Markdown, and the expected strong tag shows that the
        // parser saw the replaced text.
        val renderer = object : SyntaxColoringMarkdownRenderer() {
            override fun prepareMarkdown(markdown: String) = markdown.replace("{name}", "**World**")
        }
        assertEquals("<body><p>Hello <strong>World</strong>!</p></body>", render("Hello {name}!", renderer))
    }

    @Test
    fun `rendering outside a read action throws`() {
        assertFailsWith<IllegalStateException> {
            // There is no runReadAction here, so this thread's read flag stays at its initial
            // false.
            SyntaxColoringMarkdownRenderer.Default.convertMarkdownToHtml(
                object : Project {
                    override fun <T> getService(serviceClass: Class<T>): T = error("no services")
                },
                null, null, "text"
            )
        }
    }

    @Test
    fun `a fence's language is found by exact id, then ignoring case, then the source language, then plain text`() {
        val mixedUpper = TestLanguage("Mixed")
        val mixedLower = TestLanguage("mixed")
        val source = TestLanguage("Source")
        val factory = RecordingPsiFileFactory()

        // "mixed" matches the lower-case id exactly. "MIXED" has no exact match and, ignoring
        // case, finds "Mixed", which was registered first. "unknown" falls back to the source
        // language.
        render("```mixed\na\n```\n\n```MIXED\nb\n```\n\n```unknown\nc\n```", factory = factory, sourceLanguage = source)
        // With no source language given, "unknown" ends in PlainTextLanguage.INSTANCE.
        render("```unknown\nd\n```", factory = factory)
        // With an extension, the file is named "_." plus that extension, so "_.kt". Without one,
        // the name is null.
        render("```mixed\ne\n```", factory = factory, sourceFileExtension = "kt")

        assertEquals(
            listOf(
                Triple(mixedLower, null, "a"),
                Triple(mixedUpper, null, "b"),
                Triple(source, null, "c"),
                Triple(PlainTextLanguage.INSTANCE, null, "d"),
                Triple(mixedLower, "_.kt", "e")
            ),
            factory.files.map { Triple(it.language, it.name, it.text) }
        )
    }
}
