package in.vellalio.utils;

import java.io.File;

public class FrameworkActions {

    /**
     * Searches the directory and every directory under it for a file named exactly fileName.
     * Returns its path, or null when there is none.
     */
    public static String searchFiles(String fileName, String directory) {
        File[] files = new File(directory).listFiles();
        // listFiles gives null when the path is not a readable directory, so a missing start
        // folder yields null and unreadable subfolders are skipped.
        if (files == null) {
            return null;
        }
        // Search is depth-first in listing order, which is unspecified, so with duplicate names
        // either match may be returned.
        for (File file : files) {
            if (file.isDirectory()) {
                String found = searchFiles(fileName, file.getPath());
                if (found != null) {
                    return found;
                }
            } else if (file.getName().equals(fileName)) {
                return file.getPath();
            }
        }
        return null;
    }
}
