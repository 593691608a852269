/*
 * Builds root/one/two/Target so the search must recurse two directory levels, then expects the
 * file's own path string back, and null for a name that does not exist.
 */
package in.vellalio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameworkActionsTest {

    @Test
    void findsAFileInANestedFolderAndNullForAMissingOne(@TempDir Path root) throws Exception {
        Path file = Files.createDirectories(root.resolve("one/two")).resolve("Target");
        Files.writeString(file, "x");
        assertEquals(file.toString(), FrameworkActions.searchFiles("Target", root.toString()));
        assertNull(FrameworkActions.searchFiles("Missing", root.toString()));
    }
}
