// Stand-in for the IntelliJ Platform's LanguageFileType and PlainTextLanguage.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class LanguageFileType(val defaultExtension: String)

class PlainTextLanguage private constructor() : Language("TEXT") {

    companion object {
        @JvmField
        val INSTANCE = PlainTextLanguage()
    }
}
