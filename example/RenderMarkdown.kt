// Does the IDE's part for a try of the library: reads Markdown from standard input and prints the
// HTML that the renderer makes of it.
package dev.j_a.ide.lsp.api.markup

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory

fun main() {
    val markdown = System.`in`.bufferedReader().readText()
    val psiFileFactory = PsiFileFactory()
    // Every service request gets the factory, whatever class is asked for.
    val project = object : Project {
        @Suppress("UNCHECKED_CAST")
        override fun <T> getService(serviceClass: Class<T>): T = psiFileFactory as T
    }

    // The renderer checks for read access, so it runs inside runReadAction.
    println(runReadAction { SyntaxColoringMarkdownRenderer.Default.convertMarkdownToHtml(project, null, null, markdown) })
}
