// Stand-in for the IntelliJ Platform's HtmlSyntaxInfoUtil. The IDE colours each token with its
// language's lexer; there are no lexers here, so the text is escaped and set in one span in the
// scheme's default foreground.
package com.intellij.openapi.editor.richcopy

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.psi.PsiFile

class HtmlSyntaxInfoUtil {

    companion object {
        @JvmStatic
        fun getHtmlContent(
            file: PsiFile,
            text: CharSequence,
            ownRangeIterator: Any?,
            schemeToUse: EditorColorsScheme,
            startOffset: Int,
            endOffset: Int
        ): CharSequence? {
            // The file and ownRangeIterator are ignored; the platform lexes the file.
            val escaped = text.substring(startOffset, endOffset)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
            val color = "#%06x".format(schemeToUse.defaultForeground.rgb and 0xFFFFFF)
            return "<span style=\"color:$color;\">$escaped</span>"
        }
    }
}
