/*
 * Provides file-system helpers on java.io.File: listing a directory split into folders and files,
 * recursive name search, recursive file listing, and creating, deleting and copying files or whole
 * trees. Most public methods reject a null or empty path first and report failure with an empty
 * collection, null or false. A directory copy runs in two passes: parseDir recreates the folder
 * tree under the destination, then copyAllFile copies each regular file with copyFile. copyFile
 * streams 1024-byte chunks and catches IOException, printing it and returning false.
 */
package com.belvonor.cloudphone.ui.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileOperator {

    /**
     * 获取某个目录下的所有文件
     *
     * @param path         路径
     * @param isShowHidden 是否显示隐藏
     * @return 文件列表
     */
    public Map<String, List<File>> getFilesBelow(String path, boolean isShowHidden) {
        // A null or "" path returns an empty map with neither a "dir" nor a "file" key. An
        // unreadable or empty directory (listFiles null or of length zero) gives the same result,
        // so callers must handle missing keys.
        if (!isPathNotEmpty(path)) {
            return new HashMap<>(0);
        }
        File[] files = new File(path).listFiles();
        if (files != null && files.length > 0) {
            Map<String, List<File>> allDirAndFile = new HashMap<>();
            List<File> fileList = new ArrayList<>();
            List<File> dirList = new ArrayList<>();
            for (File file : files) {
                if (file.exists()) {
                    // True when hidden entries are wanted or the entry is not hidden; for example,
                    // ".nomedia" is kept only when isShowHidden is true.
                    boolean isSatisfied = isShowHidden || !file.isHidden();
                    if (file.isDirectory()) {
                        if (isSatisfied) {
                            dirList.add(file);
                        }
                    } else {
                        if (isSatisfied) {
                            fileList.add(file);
                        }
                    }
                }
            }
            // In a non-empty result both keys are always present, even when one of the lists is
            // empty.
            allDirAndFile.put("dir", dirList);
            allDirAndFile.put("file", fileList);
            return allDirAndFile;
        }
        return new HashMap<>(0);
    }

    /**
     * 校验文件是否存在
     *
     * @param destPath 文件路径
     * @return {@link File}
     */
    public File searchFile(String destPath) {
        // Returns null both for an empty path and for a path that does not exist.
        if (!isPathNotEmpty(destPath)) {
            return null;
        }
        File file = new File(destPath);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * 检索文件
     *
     * @param dirPath  目标路径
     * @param fileName 文件路径
     * @return 文件数组
     */
    public List<File> searchFiles(String dirPath, String fileName) {
        if (!isPathNotEmpty(fileName) && !isPathNotEmpty(dirPath)) {
            return new ArrayList<>(0);
        }
        File dirFile = new File(dirPath);
        if (dirFile.exists()) {
            return search(dirFile, fileName);
        }
        return new ArrayList<>(0);
    }

    /**
     * 检索文件名称
     *
     * @param file     文件
     * @param fileName 文件名称
     * @return 检索到的文件数组
     */
    private List<File> search(File file, String fileName) {
        List<File> files = new ArrayList<>();
        // Matches any part of the absolute path, not just the name. For example, searching "img"
        // under /sd returns /sd/img and also /sd/img/a.jpg. The results are depth-first, with each
        // parent listed before its children.
        if (file.getAbsolutePath().contains(fileName)) {
            files.add(file);
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    files.addAll(search(f, fileName));
                }
            }
        }
        return files;
    }

    /**
     * 创建文件夹
     *
     * @param targetPath 目标路径
     * @return 是否创建成功
     */
    public boolean makeDir(String targetPath) {
        if (!isPathNotEmpty(targetPath)) {
            return false;
        }
        File file = new File(targetPath);
        if (!file.exists()) {
            // 执行创建目录的方法
            File parentFile = file.getParentFile();
            // 如果父目录存在的话，直接创建该目录，如果不存在，连同父目录一起创建
            return (parentFile != null && parentFile.exists()) ? file.mkdir() : file.mkdirs();
        }
        // An existing path returns false even if it is already a directory.
        return false;
    }

    /**
     * 删除文件
     *
     * @param path 文件路径
     * @return 是否删除成功
     */
    public boolean delete(String path) {
        if (!isPathNotEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            // File.delete removes only files and empty directories; use deleteFile for a whole
            // tree.
            return file.delete();
        }
        return false;
    }

    /**
     * 获取某个目录及其子目录下的所有文件
     *
     * @param filepath     文件路径
     * @param isShowHidden 是否显示隐藏文件
     * @return List<File>文件
     */
    public static List<File> getAllFilesBelow(String filepath, boolean isShowHidden) {
        // Recurses into every subdirectory, hidden or not, and adds only regular files.
        // isShowHidden filters files only, never the directories they sit in.
        File[] files = new File(filepath).listFiles();
        List<File> fileList = new ArrayList<>();
        if (files == null) {
            return fileList;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                fileList.addAll(getAllFilesBelow(file.getAbsolutePath(), isShowHidden));
            } else {
                if (!isShowHidden) {
                    if (!file.isHidden()) {
                        fileList.add(file);
                    }
                } else {
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    /**
     * 复制文件到目标路径
     *
     * @param oldPath  起始路径
     * @param newPath  未来路径
     * @param isAppend 是否允许覆盖文件
     * @return 是否复制成功
     */
    public static boolean copy(String oldPath, String newPath, boolean isAppend) {
        if (!isPathNotEmpty(oldPath) && !isPathNotEmpty(newPath)) {
            return false;
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // Both paths must exist and the destination must be a directory. The source is placed
        // inside it under its own name, so copy("/a/pics", "/b", ...) produces /b/pics.
        if (oldFile.exists() && newFile.exists()) {
            // 当目标路径不是文件夹时
            if (!newFile.isDirectory()) {
                return false;
            }
            // 当目标路径是文件夹时
            if (oldFile.isDirectory()) {
                File copyFile = new File(newFile.getAbsolutePath() + "/" + oldFile.getName());
                // 递归创建目录
                parseDir(oldFile, copyFile);
                // 复制文件夹
                copyAllFile(oldFile, copyFile, isAppend);
                // Returns true without checking the individual copyFile results inside the tree.
                return true;
            } else {
                return copyFile(oldFile, new File(newFile.getAbsolutePath() + "/" + oldFile.getName()), isAppend);
            }
        }
        return false;
    }

    /**
     * 删除所有目录
     *
     * @param file 文件
     * @return 是否删除成功
     */
    public static boolean deleteFile(File file) {
        // 判断是否是目录
        if (file.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory.
            // Failures among the children are not checked, but in that case the final delete
            // returns false.
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                // 递归遍历并删除目录下面的每一个文件
                for (File f : listFiles) {
                    deleteFile(f);
                }
            }
        }
        // 删除该目录
        return file.delete();
    }

    /**
     * 复制所有目录和文件
     *
     * @param src      起始文件
     * @param dest     未来文件
     * @param isAppend 是否允许覆盖原文件
     */
    public static void copyAllFile(File src, File dest, boolean isAppend) {
        // Relies on parseDir having created the destination folders already, since copyFile's
        // createNewFile needs the parent directory to exist.
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                // 如果是文件的话
                if (f.isFile()) {
                    copyFile(f, new File(dest.getAbsolutePath() + "/" + f.getName()), isAppend);
                }
                // 如果是文件夹的话
                if (f.isDirectory()) {
                    copyAllFile(f, new File(dest.getAbsolutePath() + "/" + f.getName()), isAppend);
                }
            }
        }
    }

    /**
     * 复制文件到目标路径
     *
     * @param srcFile   起始文件
     * @param destFile  未来文件
     * @param isAppend  是否允许覆盖原文件
     * @return 是否操作成功
     */
    public static boolean copyFile(File srcFile, File destFile, boolean isAppend) {
        FileInputStream fileInput = null;
        FileOutputStream fileOutput = null;

        int UNIT = 1024;
        try {
            // An existing target with isAppend false returns false before any stream opens. With
            // isAppend true, the FileOutputStream below is opened without the append flag, so the
            // existing content is truncated and rewritten.
            if (!destFile.exists()) {
                destFile.createNewFile();
            } else {
                if (!isAppend) {
                    return false;
                }
            }
            fileInput = new FileInputStream(srcFile);
            fileOutput = new FileOutputStream(destFile);
            byte[] buffer = new byte[UNIT];
            while (true) {
                int count = fileInput.read(buffer, 0, UNIT);
                if (count == -1) {
                    // Returning from inside try still runs finally, so both streams are closed on
                    // success.
                    return true;
                }
                fileOutput.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close has its own guard, so a failure closing the output still lets the input
            // close.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException has been caught and printed.
        return false;
    }

    /**
     * 递归创建文件夹
     *
     * @param file     文件
     * @param fileDest 未来文件
     */
    public static void parseDir(File file, File fileDest) {
        // mkdirs also creates missing ancestors. The recursion follows subdirectories only and
        // leaves files to copyAllFile.
        if (!fileDest.exists()) {
            fileDest.mkdirs();
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (f.isDirectory()) {
                        parseDir(f, new File(fileDest.getAbsoluteFile() + "/" + f.getName()));
                    }
                }
            }
        }
    }

    /**
     * 检查路径是否为空
     *
     * @param path 路径
     */
    public static boolean isPathNotEmpty(String path) {
        // Only null and "" count as empty; a whitespace-only path such as " " passes.
        return path != null && !"".equals(path);
    }

}
