// Stand-in for the IntelliJ Platform's PsiFile and PsiFileFactory: a file only holds what it was
// created from, and is not parsed.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

class PsiFile(val name: String?, val language: Language, val text: String)

open class PsiFileFactory {

    open fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
        PsiFile(name, language, text.toString())

    open fun createFileFromText(language: Language, text: CharSequence): PsiFile =
        PsiFile(null, language, text.toString())

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
    }
}
