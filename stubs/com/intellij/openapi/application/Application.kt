// Stand-in for the host's application threading: one UI thread (EDT) and read actions.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Its own daemon thread, not Swing's event thread.
 */
private val edtDispatcher: CoroutineDispatcher =
    Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

/** The host's one UI thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
    get() = edtDispatcher

/** Runs [action] while reading the host's model; this stand-in's model needs no lock. */
suspend fun <T> readAction(action: () -> T): T = action()
