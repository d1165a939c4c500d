// Stand-in for the IntelliJ Platform's runReadAction: it runs the block with read access on the
// current thread, and restores the state it found.
package com.intellij.openapi.application

internal val readAccessAllowed: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

fun <T> runReadAction(runnable: () -> T): T {
    val allowedBefore = readAccessAllowed.get()
    readAccessAllowed.set(true)
    try {
        return runnable()
    } finally {
        readAccessAllowed.set(allowedBefore)
    }
}
