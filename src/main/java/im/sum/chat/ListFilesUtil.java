/*
 * Returns the names of the plain files directly inside a directory, skipping subdirectories, in
 * the order File.listFiles gives, or null when the path is not a directory or cannot be read.
 */
package im.sum.chat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListFilesUtil {

    /**
     * @return the names of the files in the directory, or null when it cannot be listed
     */
    public static List<String> listFiles(String directory) {
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        return names;
    }
}
