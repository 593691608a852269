/*
 * Runs ExpertEncryptionSystem as a separate JVM and checks its exit code and output. One test runs
 * it twice in the project root and expects a ten-digit last line each time. The other runs it in a
 * temporary folder holding PreFlow, uses the first output line as the keystore password, backdates
 * the key and expects exit 1 with an expiry message.
 */
package in.vellalio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpertEncryptionSystemTest {

    @Test
    void runsFromTheProjectRootAndAgain() throws Exception {
        for (int run = 1; run <= 2; run++) {
            String[] lines = run(new File("."), 0);
            assertTrue(lines[lines.length - 1].matches("\\d{10}"), String.join("\n", lines));
        }
    }

    @Test
    void refusesAKeyOlderThanSixMonths(@TempDir Path folder) throws Exception {
        Files.createDirectory(folder.resolve("src"));
        Files.copy(Path.of("src/main/resources/PreFlow"), folder.resolve("src/PreFlow"));
        String password = run(folder.toFile(), 0)[0];

        // Backdate the key entry 200 days in the JCEKS file (magic, version, count, tag, alias, then
        // its creation date) and renew the file's SHA-1 integrity check over the changed bytes.
        Path keyStore = folder.resolve("keystore.jceks");
        byte[] data = Files.readAllBytes(keyStore);
        // The offset is 12 + 4 + 2 + 13 = 31, and 200L keeps the sum in long, because 200 days is
        // 17,280,000,000 ms and would overflow an int.
        ByteBuffer.wrap(data).putLong(12 + 4 + 2 + "encryptionkey".length(), System.currentTimeMillis() - 200L * 24 * 60 * 60 * 1000);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Each password char goes in as two bytes, high byte first, then the phrase, then every
        // byte except the trailing 20-byte digest it replaces.
        for (char c : password.toCharArray()) {
            sha1.update(new byte[] {(byte) (c >> 8), (byte) c});
        }
        sha1.update("Mighty Aphrodite".getBytes(StandardCharsets.UTF_8));
        sha1.update(data, 0, data.length - 20);
        System.arraycopy(sha1.digest(), 0, data, data.length - 20, 20);
        Files.write(keyStore, data);

        assertTrue(String.join("\n", run(folder.toFile(), 1)).contains("Key has expired"));
    }

    private static String[] run(File folder, int exitCode) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ExpertEncryptionSystem.class.getName())
                .directory(folder).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe cannot
        // stall.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(exitCode, process.waitFor(), output);
        return output.split("\\R");
    }
}
