// Stand-in for the host's MCP server: loads the toolsets that META-INF/plugin.xml registers and
// serves them to one client over MCP's stdio transport (JSON-RPC 2.0, one message a line).
package com.intellij.mcpserver.stdio

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.ProjectContextElement
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.extensions.loadExtensions
import com.intellij.openapi.project.Project
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.isSubclassOf
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer

/** One tool: a toolset's @McpTool function under its MCP name. */
class McpToolEntry(val toolset: McpToolset, val function: KFunction<*>) {
    val name: String = function.findAnnotation<McpTool>()!!.name.ifEmpty { function.name }
    val parameters: List<KParameter> = function.parameters.filter { it.kind == KParameter.Kind.VALUE }
}

class McpStdioServer(private val project: Project, toolsets: List<McpToolset>) {
    private val json = Json { ignoreUnknownKeys = true }
    val tools: List<McpToolEntry> = toolsets.flatMap { toolset ->
        toolset::class.declaredMemberFunctions.filter { it.findAnnotation<McpTool>() != null }.map { McpToolEntry(toolset, it) }
    }

    /** Answers one JSON-RPC message; null for a notification. */
    suspend fun handle(line: String): String? {
        val request = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull()
            ?: return error(JsonNull, -32700, "Parse error")
        val id = request["id"] ?: return null
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())
        val result = when (val method = request["method"]?.jsonPrimitive?.contentOrNull) {
            "initialize" -> buildJsonObject {
                // Any protocol version the client asks for is echoed back unchecked in this stub,
                // whereas under MCP a server answers with another version it supports when it does
                // not support the one requested.
                put("protocolVersion", params["protocolVersion"] ?: JsonPrimitive("2025-06-18"))
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "debugger-mcp-host-stand-in"); put("version", "1.0") }
            }
            "ping" -> JsonObject(emptyMap())
            "tools/list" -> buildJsonObject { put("tools", JsonArray(tools.map { describe(it) })) }
            "tools/call" -> call(params)
            else -> return error(id, -32601, "Method not found: $method")
        }
        return JsonObject(mapOf("jsonrpc" to JsonPrimitive("2.0"), "id" to id, "result" to result)).toString()
    }

    private fun error(id: JsonElement, code: Int, message: String): String = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        putJsonObject("error") { put("code", code); put("message", message) }
    }.toString()

    private fun describe(tool: McpToolEntry): JsonObject = buildJsonObject {
        put("name", tool.name)
        put("description", tool.function.findAnnotation<McpDescription>()?.description?.trimMargin() ?: "")
        putJsonObject("inputSchema") {
            put("type", "object")
            putJsonObject("properties") {
                for (parameter in tool.parameters) {
                    put(parameter.name!!, JsonObject(schemaOf(parameter.type) + listOfNotNull(
                        parameter.findAnnotation<McpDescription>()?.let { "description" to JsonPrimitive(it.description) },
                    )))
                }
            }
            put("required", buildJsonArray { tool.parameters.filter { !it.isOptional }.forEach { add(JsonPrimitive(it.name)) } })
        }
    }

    private fun schemaOf(type: KType): Map<String, JsonElement> {
        val kClass = type.classifier as KClass<*>
        return when {
            kClass == String::class -> mapOf("type" to JsonPrimitive("string"))
            kClass == Int::class || kClass == Long::class -> mapOf("type" to JsonPrimitive("integer"))
            kClass == Boolean::class -> mapOf("type" to JsonPrimitive("boolean"))
            kClass.isSubclassOf(Enum::class) -> mapOf(
                "type" to JsonPrimitive("string"),
                "enum" to JsonArray(serializer(type).descriptor.elementNames.map { JsonPrimitive(it) }),
            )
            kClass.isSubclassOf(List::class) -> mapOf("type" to JsonPrimitive("array"), "items" to JsonObject(schemaOf(type.arguments[0].type!!)))
            kClass.isSubclassOf(Map::class) -> mapOf("type" to JsonPrimitive("object"), "additionalProperties" to JsonObject(schemaOf(type.arguments[1].type!!)))
            else -> mapOf("type" to JsonPrimitive("object"))
        }
    }

    private suspend fun call(params: JsonObject): JsonObject {
        val (text, isError) = try {
            val name = params["name"]?.jsonPrimitive?.contentOrNull
            val tool = tools.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown tool: $name")
            val arguments = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
            val values = HashMap<KParameter, Any?>()
            values[tool.function.instanceParameter!!] = tool.toolset
            for (parameter in tool.parameters) {
                val argument = arguments[parameter.name]
                when {
                    argument != null -> values[parameter] = json.decodeFromJsonElement(serializer(parameter.type), argument)
                    parameter.isOptional -> {}
                    parameter.type.isMarkedNullable -> values[parameter] = null
                    else -> throw IllegalArgumentException("Missing required argument: ${parameter.name}")
                }
            }
            val result = withContext(ProjectContextElement(project)) { tool.function.callSuspendBy(values) }
            (result as? String ?: json.encodeToString(serializer(tool.function.returnType), result)) to false
        } catch (e: Throwable) {
            val cause = generateSequence(e) { (it as? InvocationTargetException)?.targetException }.last()
            (cause.message ?: cause.toString()) to true
        }
        return buildJsonObject {
            put("content", buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", text) }) })
            put("isError", isError)
        }
    }
}

/** Serves the plug-in's toolsets for the project at the directory given as the first argument. */
fun main(args: Array<String>) {
    val project = Project(Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize().toString())
    val server = McpStdioServer(project, loadExtensions("mcpToolset", McpToolset::class))
    System.err.println("MCP host stand-in: ${server.tools.size} tools for ${project.basePath}")
    runBlocking {
        while (true) {
            val line = readlnOrNull() ?: break
            if (line.isBlank()) continue
            server.handle(line)?.let { answer -> synchronized(System.out) { println(answer); System.out.flush() } }
        }
    }
    exitProcess(0)
}
