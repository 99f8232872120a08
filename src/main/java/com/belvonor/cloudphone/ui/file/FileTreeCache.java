/*
 * Wraps FileOperator for listing, searching, creating directories, deleting and copying, and keeps
 * a TreeUtil path tree in step with some of these calls. A listing with buildTree adds the
 * absolute path of every listed file to the tree, makeDir adds the new directory, and delete
 * removes the deleted path's node. Global search reads its paths from that tree rather than the
 * disk, so it can only find entries that earlier listings or makeDir calls added. Copy leaves the
 * tree unchanged. The tree lives in an instance field, so only callers sharing one instance share
 * the cache.
 */
package com.belvonor.cloudphone.ui.file;

import com.belvonor.cloudphone.ui.file.tree.TreeNode;
import com.belvonor.cloudphone.ui.file.tree.TreeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileTreeCache {

    private final TreeUtil treeUtil = new TreeUtil();
    private final FileOperator fileOperator = new FileOperator();
    /**
     * Separator passed to TreeUtil when splitting a path into nodes; getSimilarFile splits on the
     * same "/".
     */
    private final String split = "/";

    /**
     * 获取某路径下的目录和文件，
     * 返回的map包含两类信息：目录的路径，目录下文件的文件名
     *
     * @param dir
     * @param isShowHidden
     * @param buildTree 是否把目录结构缓存起来
     * @return 目录路径 -> 文件名列表
     */
    public Map<String, List<String>> getFileNamesBelow(String dir, boolean isShowHidden, boolean buildTree) {
        //Map:目录的路径 目录包含的所有文件
        Map<String, List<File>> fileMap = this.fileOperator.getFilesBelow(dir, isShowHidden);

        //把目录结构缓存起来
        if (buildTree && fileMap.size() > 0) {
            // Only the files listed under each directory are passed to makeTree; the directory
            // keys themselves are not.
            for (List<File> list : fileMap.values()) {
                for (File f : list) {
                    String path = f.getAbsolutePath();
                    this.treeUtil.makeTree(path, this.split);
                }
            }
        }

        Map<String, List<String>> resultMap = new HashMap<>();
        for (String path : fileMap.keySet()) {
            List<String> list = new ArrayList<>();
            List<File> rawList = fileMap.get(path);
            // A directory whose list is null still gets an empty name list, so every key of
            // fileMap appears in the result.
            if (rawList != null) {
                for (File file : rawList) {
                    list.add(file.getName());
                }
            }
            resultMap.put(path, list);
        }

        return resultMap;
    }


    /**
     * 文件搜索相关
     */
    public List<File> searchFile(String currentDir, String key, boolean globalSearch) {
        // A null or empty key returns an empty list without touching the disk or the tree.
        if (key == null || "".equals(key)) {
            return new ArrayList<>(0);
        }

        if (globalSearch) {
            //在缓存的目录树中查找
            TreeUtil tree = this.treeUtil;
            TreeNode<String> rootNode = tree.findRootNode();
            List<String> paths = tree.findAllNodeDataBehind(rootNode, split);
            List<File> files = new ArrayList<>();
            for (String path : paths) {
                Set<String> sub = getSimilarFile(path, key);
                for (String it : sub) {
                    File file = fileOperator.searchFile(it);
                    // Candidates built from cached paths are kept only if they still exist on
                    // disk, since the tree can hold paths removed by other means.
                    if (file != null && file.exists()) {
                        files.add(file);
                    }
                }
            }

            return files;
        } else {
            //目录下查找
            return this.fileOperator.searchFiles(currentDir, key);
        }
    }


    /**
     * Returns each path prefix that ends at a segment containing key. For example,
     * "/sdcard/abcd/f.txt" with key "bc" gives {"/sdcard/abcd"}; the empty first segment yields the
     * leading "/".
     */
    private Set<String> getSimilarFile(String realPath, String key) {
        StringBuilder sb = new StringBuilder("");
        Set<String> hs = new HashSet<>();

        String[] list = realPath.split("/");
        for (String str : list) {
            if (!str.contains(key)) {
                sb.append(str).append("/");
            } else {
                // The matching segment gets no trailing slash, so the stored prefix names that
                // entry itself; the slash is added afterwards so later matches extend it. With
                // "/a/ba" and key "a": "" gives "/", "a" adds "/a", then "ba" adds "/a/ba".
                sb.append(str);
                hs.add(sb.toString());
                sb.append("/");
            }
        }
        return hs;
    }


    /**
     * 文件操作
     */
    public boolean makeDir(String dir) {
        boolean result = this.fileOperator.makeDir(dir);
        if (result) {
            // The tree is updated only after the directory was created on disk.
            this.treeUtil.makeTree(dir, this.split);
        }
        return result;
    }


    /**
     * 删除文件，并从缓存的目录树中移除
     */
    public boolean delete(String path) {
        File file = new File(path);
        boolean result = FileOperator.deleteFile(file);
        if (result) {
            // The node is looked up with the same separator used to build the tree, and only after
            // the file was deleted.
            TreeNode<String> node = this.treeUtil.find(path, this.split);
            this.treeUtil.delete(node);
            return true;

        }
        return false;
    }


    /**
     * 文件复制
     */
    public boolean copy(String src, String dest, boolean isAppend) {
        // The tree is not updated here, so copied files show up in a global search only after a
        // later listing with buildTree.
        return FileOperator.copy(src, dest, isAppend);
    }
}
