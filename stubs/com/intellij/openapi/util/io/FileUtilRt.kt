// Stand-in for the host's file path helpers.
package com.intellij.openapi.util.io

object FileUtilRt {
    fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
