// Stand-in for the host's execution model: run profiles, their settings and one launch's environment.
package com.intellij.execution

/** Something that can be run; its [name] is what the user sees. */
interface RunProfile {
    val name: String
}

/** A stored run configuration. */
class RunnerAndConfigurationSettings(val configuration: RunProfile) {
    val name: String get() = configuration.name
}

/** One launch: what runs, from which settings, and the launch's number. */
class ExecutionEnvironment(
    val runProfile: RunProfile,
    val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?,
    val executionId: Long,
)
