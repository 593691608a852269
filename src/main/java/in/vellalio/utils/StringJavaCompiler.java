/*
 * Compiles a Java source string in memory with the JDK's system compiler, loads the result through
 * a private class loader, builds an instance with its no-argument constructor and invokes a public
 * method by name. The forwarding file manager stores each class file javac emits in classBytes,
 * keyed by binary name, and findClass reads from that same map, so loading only works after
 * compilation has finished. A failed compile throws IllegalArgumentException carrying the
 * collected diagnostics.
 */
package in.vellalio.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles Java source in memory with the JDK's compiler and calls a method of the compiled class.
 * Neither the source nor the class files are written to disk.
 */
public class StringJavaCompiler {

    public static Object compileAndRun(String source, String className, String methodName, Class<?>[] parameterTypes, Object[] arguments) throws Exception {
        // On a runtime without the compiler this is null, and the next line then fails with a
        // NullPointerException.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Nested or extra classes in the source get their own entries, such as "a.b.Sum$Inner"
        // beside "a.b.Sum".
        Map<String, ByteArrayOutputStream> classBytes = new HashMap<>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(diagnostics, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return classBytes.computeIfAbsent(name, n -> new ByteArrayOutputStream());
                    }
                };
            }
        };
        // The source is named after the class, as javac requires for a public class.
        JavaFileObject sourceFile = new SimpleJavaFileObject(URI.create("string:///" + className.replace('.', '/') + JavaFileObject.Kind.SOURCE.extension), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // The null writer sends any other compiler output to System.err; the diagnostics still go
        // to the collector.
        if (!compiler.getTask(null, fileManager, diagnostics, null, null, List.of(sourceFile)).call()) {
            throw new IllegalArgumentException("Compilation failed: " + diagnostics.getDiagnostics());
        }
        // The parent is asked first, so a class of the same name already on the classpath wins
        // over the compiled one.
        ClassLoader loader = new ClassLoader(StringJavaCompiler.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classBytes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes.toByteArray(), 0, bytes.size());
            }
        };
        // className must be the binary name that the source declares, such as "a.b.Sum".
        Class<?> compiledClass = loader.loadClass(className);
        Object instance = compiledClass.getDeclaredConstructor().newInstance();
        // Only public methods are found; a null parameterTypes counts as no parameters, and a
        // primitive result comes back boxed.
        return compiledClass.getMethod(methodName, parameterTypes).invoke(instance, arguments);
    }
}
