// Stand-in for the host's debug session: a JVM program debugged through JDI (the JDK's com.sun.jdi).
// Breakpoints go into the program as its classes load; hits honour enabled, mute, condition,
// logging, temporary and suspend policy; steps, run-to-position, pause and stop drive the program.
package com.intellij.xdebugger.impl

import com.intellij.execution.ExecutionEnvironment
import com.intellij.execution.RunProfile
import com.intellij.openapi.extensions.loadExtensions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointEventListener
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XSuspendContext
import com.sun.jdi.Location
import com.sun.jdi.ReferenceType
import com.sun.jdi.ThreadReference
import com.sun.jdi.VMDisconnectedException
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.EventSet
import com.sun.jdi.event.StepEvent
import com.sun.jdi.event.VMDeathEvent
import com.sun.jdi.event.VMDisconnectEvent
import com.sun.jdi.event.VMStartEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.StepRequest
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val JDK_PACKAGES = listOf("java.*", "javax.*", "sun.*", "jdk.*", "com.sun.*")
private const val BREAKPOINT = "breakpoint"
private const val RUN_TO = "runTo"
private const val SUSPEND_ALL = "suspendAll"

/** The project's Java sources, keyed as the JVM names them: `pkg/dir/Name.java`. */
class ProjectSources(root: Path) {
    private val packageDeclaration = Regex("""^\s*package\s+([\w.]+)\s*;""", RegexOption.MULTILINE)

    val files: Map<String, Path> = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) && it.toString().endsWith(".java") }.toList()
    }.associateBy { file ->
        val packagePath = packageDeclaration.find(Files.readString(file))?.groupValues?.get(1)?.replace('.', '/')
        (packagePath?.let { "$it/" } ?: "") + file.fileName
    }

    fun keyOf(fileUrl: String): String? {
        val path = Path.of(VfsUtilCore.urlToPath(fileUrl)).toAbsolutePath().normalize()
        return files.entries.firstOrNull { it.value.toAbsolutePath().normalize() == path }?.key
    }

    fun keyOf(type: ReferenceType): String? = runCatching {
        type.name().substringBeforeLast('.', "").replace('.', '/').let { if (it.isEmpty()) "" else "$it/" } + type.sourceName()
    }.getOrNull()

    /** The project file and 0-based line of [location], or null outside the project's sources. */
    fun positionOf(location: Location): XSourcePosition? {
        val file = keyOf(location.declaringType())?.let { files[it] } ?: return null
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString()) ?: return null
        return XSourcePosition(virtualFile, location.lineNumber() - 1)
    }
}

class XDebugSessionImpl(
    override val project: Project,
    override val executionEnvironment: ExecutionEnvironment,
    val vm: VirtualMachine,
    private val process: Process,
    val sources: ProjectSources,
) : XDebugSession {
    /** Data that lives as long as the session. */
    val sessionData = UserDataHolderBase()

    /** Whether a pause brings the debugger forward. */
    @Volatile
    var attractOnPause: Boolean = true

    private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
    private val eventListeners = loadExtensions("breakpointEventListener", XBreakpointEventListener::class)
    private val manager = XDebuggerManager.getInstance(project)
    private val requests = vm.eventRequestManager()
    private val loadedTypes = ConcurrentHashMap<String, MutableList<ReferenceType>>()
    private val breakpointsChanged: () -> Unit = { if (!isStopped) installBreakpoints() }
    @Volatile private var context: JvmSuspendContext? = null
    @Volatile private var stopped = false
    @Volatile private var muted = false
    @Volatile private var runTo: XSourcePosition? = null
    private var pausedEvents: EventSet? = null

    override val sessionName: String get() = executionEnvironment.runProfile.name
    override val runProfile: RunProfile get() = executionEnvironment.runProfile
    override val isStopped: Boolean get() = stopped
    override val isSuspended: Boolean get() = context != null
    override val isPaused: Boolean get() = isSuspended
    override val suspendContext: XSuspendContext? get() = context
    override val currentPosition: XSourcePosition? get() = context?.activeExecutionStack?.topFrame?.sourcePosition

    override fun areBreakpointsMuted(): Boolean = muted
    override fun setBreakpointMuted(muted: Boolean) {
        this.muted = muted
    }

    override fun addSessionListener(listener: XDebugSessionListener) {
        listeners.add(listener)
    }

    override fun removeSessionListener(listener: XDebugSessionListener) {
        listeners.remove(listener)
    }

    /** Watches class loading, installs the breakpoints and lets the program run. */
    fun start() {
        manager.breakpointManager.listeners.add(breakpointsChanged)
        requests.createClassPrepareRequest().apply {
            JDK_PACKAGES.forEach(::addClassExclusionFilter)
            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            enable()
        }
        vm.allClasses().forEach(::typeLoaded)
        thread(isDaemon = true, name = "JDI events of $sessionName") { eventLoop() }
        vm.resume()
    }

    private fun eventLoop() {
        try {
            while (true) {
                val events = vm.eventQueue().remove()
                var keepSuspended = false
                for (event in events) {
                    when (event) {
                        is VMStartEvent -> keepSuspended = true
                        is ClassPrepareEvent -> typeLoaded(event.referenceType())
                        is BreakpointEvent -> keepSuspended = breakpointHit(event, events) || keepSuspended
                        is StepEvent -> {
                            requests.deleteEventRequest(event.request())
                            keepSuspended = paused(event.thread(), event.request().getProperty(SUSPEND_ALL) == true, events)
                        }
                        is VMDeathEvent, is VMDisconnectEvent -> return sessionEnded()
                    }
                }
                if (!keepSuspended) events.resume()
            }
        } catch (e: VMDisconnectedException) {
            sessionEnded()
        } catch (e: InterruptedException) {
            sessionEnded()
        }
    }

    /** Handles a hit; true when the hitting thread stays suspended. */
    private fun breakpointHit(event: BreakpointEvent, events: EventSet): Boolean {
        val thread = event.thread()
        if (event.request().getProperty(RUN_TO) != null) return paused(thread, all = true, events)
        val breakpoint = event.request().getProperty(BREAKPOINT) as? XLineBreakpoint<*> ?: return false
        if (muted || !breakpoint.isEnabled) return false
        val frame = JvmStackFrame(this, thread, 0, event.location())
        breakpoint.conditionExpression?.let { condition ->
            val decided = try {
                frame.evaluateNow(condition.expression) as? Boolean
                    ?: throw EvaluationException("Condition '${condition.expression}' is not a boolean.")
            } catch (e: Exception) {
                eventListeners.forEach { it.breakpointError(this, breakpoint, "Failed to evaluate breakpoint condition '${condition.expression}': ${e.message}") }
                null
            }
            if (decided == false) return false
        }
        if (breakpoint.isLogMessage) {
            tracepoint(breakpoint, "Breakpoint reached at ${frame.label()}")
        }
        if (breakpoint.isLogStack) {
            tracepoint(breakpoint, thread.frames().joinToString("\n") { "\tat ${JvmStackFrame.label(it.location())}" })
        }
        breakpoint.logExpressionObject?.let { expression ->
            try {
                tracepoint(breakpoint, JvmEvaluator(frame).let { it.text(it.evaluate(expression.expression)) })
            } catch (e: Exception) {
                eventListeners.forEach { it.breakpointError(this, breakpoint, "Failed to evaluate log expression '${expression.expression}': ${e.message}") }
            }
        }
        if (breakpoint.isTemporary) manager.breakpointManager.removeBreakpoint(breakpoint)
        return when (breakpoint.suspendPolicy) {
            SuspendPolicy.NONE -> false
            SuspendPolicy.THREAD -> paused(thread, all = false)
            SuspendPolicy.ALL -> paused(thread, all = true, events)
        }
    }

    private fun tracepoint(breakpoint: XBreakpoint<*>, text: String) {
        eventListeners.forEach { it.tracepointOutput(this, breakpoint, text) }
    }

    /**
     * Suspends the session at [thread] (every thread when [all]); true while [thread] stays suspended.
     * When [all], the suspension of the [events] that hit is lifted before anyone is told, as its
     * later resume would invalidate the frames being read; a second event of the same set (a step
     * that lands on a breakpoint) pauses nothing more.
     */
    private fun paused(thread: ThreadReference?, all: Boolean, events: EventSet? = null): Boolean {
        if (events != null && events === pausedEvents) return true
        pausedEvents = events
        if (all) vm.suspend()
        if (all) events?.resume()
        clearRunTo()
        requests.deleteEventRequests(requests.stepRequests().toList())
        context = JvmSuspendContext(this, thread, all)
        manager.currentSession = this
        if (attractOnPause) System.err.println("Debugger: session '$sessionName' paused; the debugger view would come forward.")
        listeners.forEach { it.sessionPaused() }
        return !all || events != null
    }

    private fun typeLoaded(type: ReferenceType) {
        val key = sources.keyOf(type)?.takeIf { it in sources.files } ?: return
        loadedTypes.computeIfAbsent(key) { CopyOnWriteArrayList() }.add(type)
        installBreakpoints()
        runTo?.let { addRunTo(it) }
    }

    private fun locationsOf(fileUrl: String, line: Int): List<Location> =
        loadedTypes[sources.keyOf(fileUrl)].orEmpty()
            .flatMap { type -> runCatching { type.locationsOfLine(line + 1) }.getOrDefault(emptyList()) }
            .distinctBy { it.method() }

    /** Puts the manager's line breakpoints into the program anew. */
    @Synchronized
    private fun installBreakpoints() {
        requests.deleteEventRequests(requests.breakpointRequests().filter { it.getProperty(BREAKPOINT) != null })
        for (breakpoint in manager.breakpointManager.allBreakpoints.filterIsInstance<XLineBreakpoint<*>>()) {
            for (location in locationsOf(breakpoint.fileUrl, breakpoint.line)) {
                requests.createBreakpointRequest(location).apply {
                    putProperty(BREAKPOINT, breakpoint)
                    setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                    enable()
                }
            }
        }
    }

    @Synchronized
    private fun addRunTo(position: XSourcePosition) {
        requests.deleteEventRequests(requests.breakpointRequests().filter { it.getProperty(RUN_TO) != null })
        for (location in locationsOf(position.file.url, position.line)) {
            requests.createBreakpointRequest(location).apply {
                putProperty(RUN_TO, position)
                setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                enable()
            }
        }
    }

    @Synchronized
    private fun clearRunTo() {
        runTo = null
        requests.deleteEventRequests(requests.breakpointRequests().filter { it.getProperty(RUN_TO) != null })
    }

    override fun resume() {
        val current = context ?: return
        context = null
        listeners.forEach { it.sessionResumed() }
        if (current.all) vm.resume() else current.thread?.resume()
    }

    private fun step(depth: Int) {
        val current = context ?: return
        val thread = current.thread ?: return
        requests.createStepRequest(thread, StepRequest.STEP_LINE, depth).apply {
            JDK_PACKAGES.forEach(::addClassExclusionFilter)
            addCountFilter(1)
            putProperty(SUSPEND_ALL, current.all)
            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            enable()
        }
        resume()
    }

    /**
     * The ignoreBreakpoints argument is not used, so breakpoints still stop the step. In the host,
     * stepOver(true) is the forced step over, which passes over breakpoints met along the way.
     */
    override fun stepOver(ignoreBreakpoints: Boolean) = step(StepRequest.STEP_OVER)
    override fun stepInto() = step(StepRequest.STEP_INTO)
    override fun stepOut() = step(StepRequest.STEP_OUT)

    override fun pause() {
        if (stopped || context != null) return
        val threads = vm.allThreads()
        paused(threads.firstOrNull { it.name() == "main" } ?: threads.firstOrNull(), all = true)
    }

    /**
     * The ignoreBreakpoints argument is not used, so breakpoints can still stop the run before it
     * reaches the position. In the host, runToPosition with true is the forced run to cursor,
     * which passes over breakpoints on the way.
     */
    override fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean) {
        if (context == null) return
        runTo = position
        addRunTo(position)
        resume()
    }

    override fun stop() {
        runCatching { vm.exit(1) }
        process.destroy()
        sessionEnded()
    }

    @Synchronized
    private fun sessionEnded() {
        if (stopped) return
        stopped = true
        context = null
        manager.breakpointManager.listeners.remove(breakpointsChanged)
        manager.sessionStopped(this)
        listeners.forEach { it.sessionStopped() }
    }
}
