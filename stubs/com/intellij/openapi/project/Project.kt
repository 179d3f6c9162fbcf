// Stand-in for the host's project: a project rooted at a directory, with user data.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

class Project(val basePath: String) : UserDataHolderBase() {
    val name: String get() = Path.of(basePath).fileName?.toString() ?: basePath
}
