/*
 * Drives StringJavaCompiler end to end. One source compiles and add returns 2 + 3 as a boxed
 * Integer 5. The other source lacks a semicolon, so compilation fails.
 */
package in.vellalio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringJavaCompilerTest {

    @Test
    void callsTheMethodWithItsArguments() throws Exception {
        String source = "package a.b;\npublic class Sum {\n public int add(int x, int y) { return x + y; }\n}\n";
        Object result = StringJavaCompiler.compileAndRun(source, "a.b.Sum", "add", new Class<?>[] {int.class, int.class}, new Object[] {2, 3});
        assertEquals(5, result);
    }

    @Test
    void sourceThatDoesNotCompileThrowsWithTheCompilerMessage() {
        String source = "package a.b;\npublic class Broken {\n public int one() { return 1 }\n}\n";
        // The null parameter types and arguments are never used, because the failure happens at
        // compile time, before any method lookup.
        Exception e = assertThrows(Exception.class, () -> StringJavaCompiler.compileAndRun(source, "a.b.Broken", "one", null, null));
        // This check works because the exception message includes the compiler's diagnostic text.
        assertTrue(e.getMessage().contains("';' expected"), e.getMessage());
    }
}
