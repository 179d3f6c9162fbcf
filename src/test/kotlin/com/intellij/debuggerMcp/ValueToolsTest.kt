/*
 * Tests the value tools on a paused Example program: how get_frame_values renders locals and
 * nested fields, how get_value_by_path walks field names and indexes, how evaluate_expression
 * follows Java's arithmetic, short-circuit and error rules, and how set_variable writes locals and
 * fields that the resumed program then uses. Each test first pauses at a line through startPaused,
 * so the values seen are those of the paused frame.
 */
package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.SessionAction
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ValueToolsTest : ToolCalls() {
    /**
     * The tool answers "expression = {type} value"; keeping only what follows the echoed
     * expression leaves "{type} value".
     */
    private fun evaluate(expression: String) = call { evaluate_expression(expression = expression) }.substringAfter("$expression = ")

    @Test
    fun `frame values show locals, and fields one level down`() {
        startPaused("System.out.println(\"turn")
        // At depth 0 each local is one "name = {type} value" line; "+ " marks a value with
        // children that are not shown.
        val flat = call { get_frame_values(null, null, 0) }
        assertTrue(flat.contains("\ngreeting = {String} \"hello\"\n+ numbers = {int[]} {int[3]@"), flat)
        assertTrue(flat.contains("\n+ box = {Example\$Box} {Example\$Box@"), flat)
        assertTrue(flat.endsWith("\ni = {int} 0\nresult = {int} 0"), flat)
        // Depth 1 opens each object or array one level, drawing its children with tree branches.
        val deep = call { get_frame_values(null, null, 1) }
        // The replace strips the "│  " prefixes, so the check sees box's three fields in order,
        // with inner still collapsed because depth 1 does not open it.
        assertTrue(deep.contains("├─ label = {String} \"main\"\n│  ├─ count = {int} 0\n│  └─ + inner = {Example\$Box}".replace("│  ", "")), deep)
        // Array elements are named by their index in brackets, and the last child gets the closing
        // branch.
        assertTrue(deep.contains("├─ [1] = {int} 2\n└─ [2] = {int} 3"), deep)
        assertFails("Depth cannot be negative.") { get_frame_values(null, null, -1) }
    }

    @Test
    fun `a value is reached by a path of field names and indexes`() {
        startPaused("System.out.println(\"turn")
        assertEquals("label = {String} \"inner\"", call { get_value_by_path(path = listOf("box", "inner", "label")) })
        assertEquals("[2] = {int} 3", call { get_value_by_path(path = listOf("numbers", "[2]")) })
        // A depth on a path opens the value it reaches; inner.inner is null, so it has no "+"
        // mark.
        val inner = call { get_value_by_path(path = listOf("box", "inner"), depth = 1) }
        assertTrue(inner.startsWith("+ inner = {Example\$Box} {Example\$Box@") && inner.endsWith("├─ label = {String} \"inner\"\n├─ count = {int} 7\n└─ inner = {Example\$Box} null"), inner)
        // Levels count from 0, so "nope" under "box" fails at level 1, naming box's fields.
        assertFails("Property 'nope' not found at path level 1. Available properties: [label, count, inner]") {
            get_value_by_path(path = listOf("box", "nope"))
        }
        assertFails("Path cannot be empty.") { get_value_by_path(path = emptyList()) }
    }

    @Test
    fun `expressions are evaluated over locals, fields and method calls`() {
        startPaused("System.out.println(\"turn")
        // With numbers[2] = 3, box.inner.count = 7, i = 0 and greeting of length 5, as the other
        // tests show, 3 * 7 - 5 = 16, so the result 12 also requires box.size() to give 4.
        assertEquals("{int} 12", evaluate("numbers[2] * (box.inner.count - i) - greeting.length() - box.size()"))
        // An explicit frame index 0 is the top frame; static calls work too: Math.max(0, 7) * 2 =
        // 14.
        assertEquals("{int} 14", call { evaluate_expression(frameIndex = 0, expression = "Math.max(i, 7) * 2") }.substringAfter("= "))
        // Unknown names fail when evaluated; incomplete input fails when parsed.
        assertFails("Cannot find local variable 'nosuch'") { evaluate_expression(expression = "nosuch + 1") }
        assertFails("Invalid expression: unexpected end") { evaluate_expression(expression = "i +") }
    }

    @Test
    fun `the evaluator follows Java's rules`() {
        startPaused("System.out.println(\"turn")
        // Integer division truncates, a double operand makes the result double, a char plus an int
        // gives an int, and string concatenation runs left to right, so "n=" + 2 + 1 gives "n=21".
        // The undefined nosuch is never resolved where &&, || or the ternary skip its side.
        mapOf(
            "1 + 2 * 3 - -1" to "{int} 8",
            "(1 + 2) * 3 % 4" to "{int} 1",
            "7 / 2" to "{int} 3",
            "7 / 2.0" to "{double} 3.5",
            "3000000000L + i" to "{long} 3000000000",
            "'a' + 1" to "{int} 98",
            "\"n=\" + numbers[1] + 1" to "{String} \"n=21\"",
            "numbers.length > 2 && greeting.length() == 5" to "{boolean} true",
            "i > 5 && nosuch" to "{boolean} false",
            "i == 0 || nosuch" to "{boolean} true",
            "i == 0 ? \"zero\" : nosuch" to "{String} \"zero\"",
            "!(i < 1) || box.inner != null" to "{boolean} true",
            "box.inner.inner == null" to "{boolean} true",
            "total" to "{int} 1",
            "String.valueOf(42)" to "{String} \"42\"",
        ).forEach { (expression, expected) -> assertEquals(expected, evaluate(expression), expression) }
        // Runtime failures carry the JVM's exception names and messages; type and parse errors
        // fail before any evaluation.
        mapOf(
            "1 / 0" to "ArithmeticException: / by zero",
            "greeting * 2" to "Type mismatch: operator '*' cannot be applied to java.lang.String",
            "!i" to "Type mismatch: expected boolean but found int",
            "numbers[3]" to "ArrayIndexOutOfBoundsException: Index 3 out of bounds for length 3",
            "box.inner.inner.count" to "NullPointerException: cannot read field 'count' of null",
            "box.nope" to "Cannot find field 'nope' in Example\$Box",
            "greeting.nope()" to "Cannot find method 'nope' applicable to ()",
            "(i" to "Invalid expression: expected ')' at the end",
            "i # 2" to "Invalid expression: unexpected '# 2'",
        ).forEach { (expression, expected) -> assertFails(expected) { evaluate_expression(expression = expression) } }
    }

    @Test
    fun `variables and fields are set, and the program runs with them`() {
        // The pause is on the line that calls work, so the changes below are in place before this
        // turn's call.
        val started = startPaused("int result = work(box, i)")
        // The new value is an expression evaluated in the frame; old and new values come back
        // rendered, here 0 and 2.
        val local = call { set_variable(null, null, listOf("i"), "1 + 1") }
        assertEquals("0", local.oldValue)
        assertEquals("2", local.newValue)
        // The assigned value is another field's string, read through the path box.inner.label.
        assertEquals("\"inner\"", call { set_variable(null, null, listOf("box", "label"), "box.inner.label") }.newValue)
        call { set_variable(null, null, listOf("box", "count"), "100") }
        // Assignments are type-checked both ways: a String cannot go into an int field, nor an int
        // into a String local.
        assertFails("Type mismatch: cannot assign String to int") { set_variable(null, null, listOf("box", "count"), "\"x\"") }
        assertFails("Type mismatch: cannot assign int to java.lang.String") { set_variable(null, null, listOf("greeting"), "1") }
        call { remove_breakpoint() }
        call { control_session(null, SessionAction.RESUME) }
        call { control_session(null, SessionAction.WAIT_FOR_PAUSE, timeout = 20_000) }
        // The output file's first line is the turn run with the changed i and box.count, so the
        // writes reached the running program.
        assertTrue(Files.readString(Path.of(started.fullOutputPath!!)).startsWith("turn 2: 104\ndone"))
    }
}
