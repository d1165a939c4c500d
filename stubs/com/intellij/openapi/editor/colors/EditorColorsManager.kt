// Stand-in for the IntelliJ Platform's EditorColorsManager and EditorColorsScheme: one global
// scheme, of which only the default foreground is kept.
package com.intellij.openapi.editor.colors

import java.awt.Color

class EditorColorsScheme(val defaultForeground: Color)

class EditorColorsManager private constructor() {

    val globalScheme = EditorColorsScheme(Color.BLACK)

    companion object {
        private val instance = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}
