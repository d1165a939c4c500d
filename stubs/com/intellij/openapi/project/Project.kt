// Stand-in for the IntelliJ Platform's Project: only its services, handed out by the host.
package com.intellij.openapi.project

interface Project {

    fun <T> getService(serviceClass: Class<T>): T
}
