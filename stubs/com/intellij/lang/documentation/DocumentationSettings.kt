// Stand-in for the IntelliJ Platform's DocumentationSettings: the IDE's advanced setting of the
// same name is read here as a system property, true when unset.
package com.intellij.lang.documentation

class DocumentationSettings {

    companion object {
        @JvmStatic
        fun isHighlightingOfCodeBlocksEnabled(): Boolean =
            System.getProperty("documentation.components.enable.code.blocks.highlighting", "true").toBoolean()
    }
}
