package dev.j_a.ide.lsp.api.markup

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

interface MarkupRenderer {

    /**
     * Either source argument may be null; the result is an HTML string.
     */
    fun convertMarkdownToHtml(
        project: Project,
        sourceLanguage: Language?,
        sourceFileExtension: String?,
        markdown: String
    ): String
}

// The code is already HTML from the highlighter, so it is not escaped again.
fun wrapCodeBlock(codeHtml: CharSequence): String {
    return "<pre><code>$codeHtml</code></pre>"
}
