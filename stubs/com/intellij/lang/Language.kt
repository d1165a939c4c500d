// Stand-in for the IntelliJ Platform's Language: a language registers itself by its id when it is
// created, as the IDE's plug-ins register theirs.
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType

abstract class Language protected constructor(val id: String) {

    init {
        // A repeated id silently replaces here; the platform throws.
        registeredLanguages[id] = this
    }

    open val associatedFileType: LanguageFileType?
        get() = null

    companion object {
        private val registeredLanguages = LinkedHashMap<String, Language>()

        @JvmStatic
        fun findLanguageByID(id: String?): Language? = registeredLanguages[id]

        @JvmStatic
        fun getRegisteredLanguages(): Collection<Language> = registeredLanguages.values.toList()
    }
}
