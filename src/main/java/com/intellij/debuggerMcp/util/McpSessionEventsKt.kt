package com.intellij.debuggerMcp.util
