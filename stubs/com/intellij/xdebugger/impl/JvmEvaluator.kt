// Stand-in for the host's Java expression evaluator, over JDI: literals, names (locals, this, fields,
// static fields, classes), field access, array index and length, method calls, unary and binary
// arithmetic, comparisons, && || !, ?:, string concatenation and parentheses.
package com.intellij.xdebugger.impl

import com.sun.jdi.ArrayReference
import com.sun.jdi.ClassType
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.InvocationException
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.StringReference

private val token = Regex(
    """\s*(\d+\.\d*(?:[eE][+-]?\d+)?[fFdD]?|\d+[lLfFdD]?|"(?:\\.|[^"\\])*"|'(?:\\.|[^'\\])'|[A-Za-z_$][\w$]*|&&|\|\||[=!<>]=|[-+*/%<>!().\[\],?:])"""
)
/**
 * Java's bitwise, shift, instanceof and assignment operators, casts and new have no rule in this
 * grammar, so input that uses them ends in an evaluation error.
 */
private val levels = listOf(listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<", ">", "<=", ">="), listOf("+", "-"), listOf("*", "/", "%"))
private val escape = Regex("""\\(.)""")

class JvmEvaluator(private val frame: JvmStackFrame) {
    private val vm = frame.session.vm
    private var tokens: List<String> = emptyList()
    private var position = 0

    private fun fail(message: String): Nothing = throw EvaluationException(message)

    fun evaluate(expression: String): Any? {
        tokens = buildList {
            var index = 0
            while (expression.substring(index).isNotBlank()) {
                val match = token.matchAt(expression, index) ?: fail("Invalid expression: unexpected '${expression.substring(index).trim()}'")
                add(match.groupValues[1])
                index = match.range.last + 1
            }
        }
        position = 0
        if (tokens.isEmpty()) fail("Expression is empty.")
        val value = conditional(true)
        if (position < tokens.size) fail("Invalid expression: unexpected '${tokens[position]}'")
        return value
    }

    private fun peek(): String? = tokens.getOrNull(position)
    private fun accept(expected: String): Boolean = (peek() == expected).also { if (it) position++ }
    private fun expect(expected: String) {
        if (!accept(expected)) fail("Invalid expression: expected '$expected'" + (peek()?.let { " but found '$it'" } ?: " at the end"))
    }

    private fun truth(value: Any?): Boolean = value as? Boolean ?: fail("Type mismatch: expected boolean but found ${typeNameOf(value)}")

    // Each parsing step evaluates only when [run]; skipped branches of && || ?: are parsed alone.
    private fun conditional(run: Boolean): Any? {
        val condition = binary(0, run)
        if (!accept("?")) return condition
        val chosen = run && truth(condition)
        val whenTrue = conditional(run && chosen)
        expect(":")
        val whenFalse = conditional(run && !chosen)
        return if (chosen) whenTrue else whenFalse
    }

    private fun binary(level: Int, run: Boolean): Any? {
        if (level == levels.size) return unary(run)
        var left = binary(level + 1, run)
        while (peek() in levels[level]) {
            left = when (val operator = tokens[position++]) {
                "&&" -> (run && truth(left)).let { l -> binary(level + 1, l).let { r -> if (l) truth(r) else false } }
                "||" -> (run && truth(left)).let { l -> binary(level + 1, run && !l).let { r -> l || (run && truth(r)) } }
                else -> binary(level + 1, run).let { right -> if (run) operate(operator, left, right) else null }
            }
        }
        return left
    }

    private fun unary(run: Boolean): Any? = when {
        accept("!") -> unary(run).let { if (run) !truth(it) else null }
        accept("-") -> unary(run).let { if (run) operate("-", 0, number(it, "-")) else null }
        accept("+") -> unary(run).let { if (run) operate("+", 0, number(it, "+")) else null }
        else -> postfix(run)
    }

    private fun postfix(run: Boolean): Any? {
        var value = primary(run)
        while (true) {
            value = when {
                accept(".") -> {
                    val name = peek()?.takeIf { it[0].isJavaIdentifierStart() } ?: fail("Invalid expression: expected a name after '.'")
                    position++
                    if (peek() == "(") invoke(value, name, arguments(run), run) else if (run) member(value, name) else null
                }
                accept("[") -> conditional(run).let { index -> expect("]"); if (run) element(value, index) else null }
                else -> return value
            }
        }
    }

    private fun arguments(run: Boolean): List<Any?> {
        expect("(")
        val values = ArrayList<Any?>()
        if (!accept(")")) {
            do values.add(conditional(run)) while (accept(","))
            expect(")")
        }
        return values
    }

    private fun primary(run: Boolean): Any? {
        val text = peek() ?: fail("Invalid expression: unexpected end")
        position++
        return when {
            text == "(" -> conditional(run).also { expect(")") }
            text[0].isDigit() -> literal(text)
            text[0] == '"' -> unescape(text.substring(1, text.length - 1))
            text[0] == '\'' -> unescape(text.substring(1, text.length - 1)).single()
            text == "true" || text == "false" -> text == "true"
            text == "null" -> null
            text[0].isJavaIdentifierStart() -> when {
                peek() == "(" -> invoke(if (run) frame.jdiFrame().thisObject() ?: frame.location.declaringType() else null, text, arguments(run), run)
                run -> name(text)
                else -> null
            }
            else -> fail("Invalid expression: unexpected '$text'")
        }
    }

    // Unlike Java, literals are read only as decimals. For example, 010 gives 10 where Java gives
    // octal 8, and 0x10 and 1_000 split into two tokens and fail. -2147483648 fails as an invalid
    // number because 2147483648 is read before the sign is applied, though Java accepts it.
    private fun literal(text: String): Any = when {
        text.endsWith("L", ignoreCase = true) -> text.dropLast(1).toLongOrNull()
        text.endsWith("F", ignoreCase = true) -> text.dropLast(1).toFloatOrNull()
        text.endsWith("D", ignoreCase = true) -> text.dropLast(1).toDoubleOrNull()
        text.any { it == '.' || it == 'e' || it == 'E' } -> text.toDoubleOrNull()
        else -> text.toIntOrNull()
    } ?: fail("Invalid number: $text")

    private fun unescape(text: String): String = escape.replace(text) {
        when (val c = it.groupValues[1]) {
            "n" -> "\n"
            "t" -> "\t"
            "r" -> "\r"
            "0" -> "\u0000"
            else -> c
        }
    }

    private fun name(name: String): Any? {
        val jdiFrame = frame.jdiFrame()
        val self = jdiFrame.thisObject()
        if (name == "this") return self ?: fail("'this' is not available in a static method")
        jdiFrame.visibleVariableByName(name)?.let { return fromJdi(jdiFrame.getValue(it)) }
        self?.referenceType()?.fieldByName(name)?.let { return fromJdi(self.getValue(it)) }
        val declaringType = frame.location.declaringType()
        declaringType.fieldByName(name)?.takeIf { it.isStatic }?.let { return fromJdi(declaringType.getValue(it)) }
        val packagePrefix = declaringType.name().substringBeforeLast('.', "").let { if (it.isEmpty()) "" else "$it." }
        // Classes are found only among those the target VM has already loaded. They are tried as a
        // nested class, then in the same package, then in java.lang, then by full name. The
        // frame's source imports are not used, unlike Java.
        return listOf("${declaringType.name()}$$name", "$packagePrefix$name", "java.lang.$name", name)
            .firstNotNullOfOrNull { vm.classesByName(it).firstOrNull() }
            ?: fail("Cannot find local variable '$name'")
    }

    private fun member(target: Any?, name: String): Any? = when {
        target is ArrayReference && name == "length" -> target.length()
        target is ReferenceType -> target.fieldByName(name)?.takeIf { it.isStatic }.let { field ->
            if (field != null) fromJdi(target.getValue(field)) else vm.classesByName("${target.name()}$$name").firstOrNull()
                ?: fail("Cannot find static field '$name' in ${target.name()}")
        }
        target is ObjectReference -> fromJdi(target.getValue(target.referenceType().fieldByName(name)
            ?: fail("Cannot find field '$name' in ${target.referenceType().name()}")))
        target == null -> fail("NullPointerException: cannot read field '$name' of null")
        else -> fail("Cannot read field '$name' of ${typeNameOf(target)}")
    }

    private fun element(target: Any?, index: Any?): Any? {
        val array = target as? ArrayReference ?: fail("Type mismatch: ${typeNameOf(target)} is not an array")
        val i = number(index, "[]").takeIf { it is Int || it is Short || it is Byte || it is Char } ?: fail("Type mismatch: array index must be an int")
        val at = if (i is Char) i.code else (i as Number).toInt()
        if (at !in 0 until array.length()) fail("ArrayIndexOutOfBoundsException: Index $at out of bounds for length ${array.length()}")
        return fromJdi(array.getValue(at))
    }

    private fun invoke(target: Any?, name: String, arguments: List<Any?>, run: Boolean): Any? {
        if (!run) return null
        val receiver = if (target is String) vm.mirrorOf(target) else target
        val candidates = when (receiver) {
            is ReferenceType -> receiver.methodsByName(name).filter { it.isStatic }
            is ObjectReference -> receiver.referenceType().methodsByName(name).filter { !it.isAbstract }
            null -> fail("NullPointerException: cannot invoke '$name' on null")
            else -> fail("Cannot invoke '$name' on ${typeNameOf(receiver)}")
        }
        // This takes the first method in methodsByName order whose arity matches and whose
        // arguments convert, not Java's most specific overload. Varargs are not expanded, so the
        // argument count must equal the declared parameter count.
        val (method, values) = candidates.filter { it.argumentTypeNames().size == arguments.size }.firstNotNullOfOrNull { method ->
            runCatching { method to arguments.zip(method.argumentTypeNames()) { value, type -> toJdi(vm, value, type, narrowing = false) } }.getOrNull()
        } ?: fail("Cannot find method '$name' applicable to (${arguments.joinToString { typeNameOf(it) }})")
        return try {
            fromJdi(
                if (method.isStatic || receiver !is ObjectReference) {
                    (method.declaringType() as ClassType).invokeMethod(frame.thread, method, values, ObjectReference.INVOKE_SINGLE_THREADED)
                } else {
                    receiver.invokeMethod(frame.thread, method, values, ObjectReference.INVOKE_SINGLE_THREADED)
                }
            )
        } catch (e: InvocationException) {
            fail("Method '${method.name()}' threw ${e.exception().referenceType().name()}")
        } catch (e: IncompatibleThreadStateException) {
            fail("Method calls need a thread paused at a breakpoint or a step.")
        }
    }

    /** The text of [value] as Java's string concatenation writes it. */
    fun text(value: Any?): String = when (value) {
        is StringReference -> value.value()
        is ObjectReference -> (invoke(value, "toString", emptyList(), true) as? StringReference)?.value() ?: "null"
        else -> value.toString()
    }

    private fun number(value: Any?, operator: String): Any =
        value?.takeIf { it is Number || it is Char } ?: fail("Type mismatch: operator '$operator' cannot be applied to ${typeNameOf(value)}")

    private fun operate(operator: String, left: Any?, right: Any?): Any? {
        if (operator == "+" && (left is String || left is StringReference || right is String || right is StringReference)) {
            return text(left) + text(right)
        }
        if ((operator == "==" || operator == "!=") && !(left.isNumeric() && right.isNumeric())) {
            // When either side is a string literal, the comparison is by text, so "a" == s is true
            // for any equal string, whereas Java's == on strings compares references.
            val equal = if (left is String || right is String) text(left) == text(right) else left == right
            return equal == (operator == "==")
        }
        val x = number(left, operator).let { if (it is Char) it.code else it as Number }
        val y = number(right, operator).let { if (it is Char) it.code else it as Number }
        return when {
            x is Double || y is Double -> calculate(operator, x.toDouble(), y.toDouble(), Double::plus, Double::minus, Double::times, Double::div, Double::rem)
            x is Float || y is Float -> calculate(operator, x.toFloat(), y.toFloat(), Float::plus, Float::minus, Float::times, Float::div, Float::rem)
            x is Long || y is Long -> calculate(operator, x.toLong(), y.toLong(), Long::plus, Long::minus, Long::times, Long::div, Long::rem)
            else -> calculate(operator, x.toInt(), y.toInt(), Int::plus, Int::minus, Int::times, Int::div, Int::rem)
        }
    }

    private fun Any?.isNumeric(): Boolean = this is Number || this is Char

    private fun <T : Comparable<T>> calculate(
        operator: String, x: T, y: T,
        plus: (T, T) -> T, minus: (T, T) -> T, times: (T, T) -> T, div: (T, T) -> T, rem: (T, T) -> T,
    ): Any = when (operator) {
        "+" -> plus(x, y)
        "-" -> minus(x, y)
        "*" -> times(x, y)
        "/" -> try { div(x, y) } catch (e: ArithmeticException) { fail("ArithmeticException: / by zero") }
        "%" -> try { rem(x, y) } catch (e: ArithmeticException) { fail("ArithmeticException: / by zero") }
        "<" -> x < y
        ">" -> x > y
        "<=" -> x <= y
        ">=" -> x >= y
        "==" -> x.compareTo(y) == 0
        "!=" -> x.compareTo(y) != 0
        else -> fail("Unknown operator '$operator'")
    }
}
