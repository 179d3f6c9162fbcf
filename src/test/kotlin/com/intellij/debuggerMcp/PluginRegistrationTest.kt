/*
 * Loads the plug-in's toolsets as mcpToolset extensions and drives them through an MCP stdio
 * server with raw JSON-RPC lines. It checks the tool listing, the generated input schemas, default
 * arguments, tool errors and an unknown method.
 */
package com.intellij.debuggerMcp

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.stdio.McpStdioServer
import com.intellij.openapi.extensions.loadExtensions
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The plug-in as the host loads it from plugin.xml and serves it over MCP. */
class PluginRegistrationTest : ToolCalls() {
    private val server = McpStdioServer(project, loadExtensions("mcpToolset", McpToolset::class))

    /**
     * The !! relies on the line being a request with an id, which gets a reply.
     */
    private fun send(line: String): JsonObject = Json.parseToJsonElement(runBlocking { server.handle(line) }!!).jsonObject

    private fun callTool(name: String, arguments: String): JsonObject =
        send("""{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"$name","arguments":$arguments}}""")["result"]!!.jsonObject

    @Test
    fun `tools are listed with schemas and called with defaults and errors`() {
        // A notification has no id and gets no reply, so handle returns null.
        assertNull(runBlocking { server.handle("""{"jsonrpc":"2.0","method":"notifications/initialized"}""") })
        val tools = send("""{"jsonrpc":"2.0","id":1,"method":"tools/list"}""")["result"]!!.jsonObject["tools"]!!.jsonArray.map { it.jsonObject }
        assertEquals(13, tools.size)
        val setBreakpoint = tools.single { it["name"]!!.jsonPrimitive.content == "xdebug_set_breakpoint" }
        assertTrue(setBreakpoint["description"]!!.jsonPrimitive.content.startsWith("Creates or updates a breakpoint"))
        val schema = setBreakpoint["inputSchema"]!!.jsonObject
        // Enum parameters become schema enums: suspendPolicy lists constant names, while owner
        // lists lowercase values.
        assertEquals("[\"ALL\",\"THREAD\",\"NONE\"]", schema["properties"]!!.jsonObject["suspendPolicy"]!!.jsonObject["enum"].toString())
        val removeBreakpoint = tools.single { it["name"]!!.jsonPrimitive.content == "xdebug_remove_breakpoint" }
        assertEquals("[\"user\",\"agent\"]", removeBreakpoint["inputSchema"]!!.jsonObject["properties"]!!.jsonObject["owner"]!!.jsonObject["enum"].toString())
        // No set_breakpoint parameter is required in the schema.
        assertEquals("[]", schema["required"].toString())

        // suspendPolicy is omitted and takes its Kotlin default.
        val created = callTool("xdebug_set_breakpoint", """{"filePath":"Example.java","line":${lineOf("int doubled")}}""")
        assertEquals(false, created["isError"]!!.jsonPrimitive.boolean)
        // The tool result is JSON held inside a string, hence the escaped quotes. The omitted
        // suspendPolicy comes back as "all".
        assertTrue(created.toString().contains("\\\"suspendPolicy\\\":\\\"all\\\""))

        val failed = callTool("xdebug_set_breakpoint", """{"filePath":"Example.java","line":0}""")
        // A tool failure is a normal result with isError true and the message as text, not a
        // JSON-RPC error.
        assertEquals(true, failed["isError"]!!.jsonPrimitive.boolean)
        assertEquals("Line number must be positive.", failed["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content)
        // An unknown method gets the JSON-RPC error code -32601, method not found.
        assertEquals(-32601, send("""{"jsonrpc":"2.0","id":3,"method":"nope"}""")["error"]!!.jsonObject["code"]!!.jsonPrimitive.content.toInt())
    }
}
