package com.soldaza.launcher.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * File operations for moving the data of older installations.
 */
public class FileMoveHelper {

    /**
     * Moves a file or folder, creating the target's parent folders. Where renaming fails, for
     * example across drives, it is copied and the source deleted.
     */
    public static void move(File source, File target) throws IOException {
        target.getAbsoluteFile().getParentFile().mkdirs();
        if (!source.renameTo(target)) {
            copyDirectory(source, target);
            delete(source);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Could not delete " + file);
        }
    }

    public static void copyDirectory(File source, File target) throws IOException {
        copyDirectory(source, target, new ArrayList<String>());
    }

    /**
     * Copies a file or folder with all its content, creating the target's folders. Entries whose
     * name contains one of excludeNames are left out, at any depth.
     */
    public static void copyDirectory(File source, File target, ArrayList<String> excludeNames) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children == null) {
                throw new IOException("Could not read " + source);
            }
            for (File child : children) {
                if (!isExcluded(child.getName(), excludeNames)) {
                    copyDirectory(child, new File(target, child.getName()), excludeNames);
                }
            }
        } else {
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean isExcluded(String name, ArrayList<String> excludeNames) {
        for (String excludeName : excludeNames) {
            if (name.contains(excludeName)) {
                return true;
            }
        }
        return false;
    }
}
