// Stand-in for the IntelliJ Platform's ThreadingAssertions: only the read access check.
package com.intellij.util.concurrency

import com.intellij.openapi.application.readAccessAllowed

class ThreadingAssertions {

    companion object {
        @JvmStatic
        fun assertReadAccess() {
            check(readAccessAllowed.get()) { "Read access is allowed from inside read-action only" }
        }
    }
}
