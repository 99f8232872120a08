/*
 * Builds a tree of path segments under a root holding no data, each node pointing to its parent
 * through top; makeTree inserts, find looks up, delete unlinks, and the path methods rebuild
 * joined strings. A miss comes back as a fresh node with null data rather than null, so callers
 * test getData(). Paths are cut by String.split, so splitSymbol is a regular expression and a
 * leading separator gives an empty first segment: "/a/b" yields "", "a", "b".
 */
package com.belvonor.cloudphone.ui.file.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Nodes link to their first child through left and to their next sibling through right.
public class TreeUtil {

    private final TreeNode<String> root = new TreeNode<>();

    public TreeNode<String> findRootNode() {
        return root;
    }

    /**
     * Descends one level per segment, reusing a matching child or creating one: after "a/b" then
     * "a/c" with "/", root's first child is a, whose children are b then c.
     */
    public void makeTree(String path, String splitSymbol) {
        if (path == null || splitSymbol == null) return;
        TreeNode<String> nowLocateNode = root;
        TreeNode<String> childLine = nowLocateNode.getLeft();
        for (String segment : path.split(splitSymbol)) {
            TreeNode<String> segmentNode = findInLine(childLine, segment);
            if (segmentNode.getData() == null) {
                segmentNode.setData(segment);
                if (childLine != null) {
                    // Appended last in the line; addNodeInLine copies the parent from the line's
                    // first node.
                    nowLocateNode = addNodeInLine(childLine, segmentNode);
                } else {
                    nowLocateNode.setLeft(segmentNode);
                    segmentNode.setTop(nowLocateNode);
                    nowLocateNode = segmentNode;
                }
            } else {
                nowLocateNode = segmentNode;
            }
            childLine = nowLocateNode.getLeft();
        }
    }

    public boolean delete(TreeNode<String> node) {
        if (node == null || node.getData() == null) return false;
        if (node.equals(root)) {
            root.setLeft(null);
            root.setRight(null);
            return true;
        }
        TreeNode<String> topNode = node.getTop();
        // Removing the first child moves the parent's child link to the next sibling; the node's
        // subtree leaves with it.
        if (topNode.getLeft().equals(node)) {
            if (node.getRight() == null) {
                topNode.setLeft(null);
            } else {
                topNode.setLeft(node.getRight());
            }
        } else {
            TreeNode<String> left = topNode.getLeft();
            // Finds the previous sibling by reference; node must be in its parent's child line.
            while (left.getRight() != node) {
                left = left.getRight();
            }
            left.setRight(node.getRight());
        }
        return true;
    }

    private TreeNode<String> findInLine(TreeNode<String> treeNode, String s) {
        // A null line or segment counts as a miss.
        if (treeNode == null || s == null) return new TreeNode<>();
        while (treeNode != null) {
            if (s.equals(treeNode.getData())) {
                return treeNode;
            }
            treeNode = treeNode.getRight();
        }
        return new TreeNode<>();
    }

    /**
     * Returns the deepest node matched by a prefix of the path: with only a/b stored, "a/x"
     * returns a; a data-less node returns only if the first segment misses or the tree is empty.
     */
    public TreeNode<String> find(String path, String splitSymbol) {
        if (path == null || splitSymbol == null) return new TreeNode<>();
        TreeNode<String> result = new TreeNode<>();
        TreeNode<String> nowLocateNode = root;
        TreeNode<String> childLine = nowLocateNode.getLeft();
        if (childLine == null) return result;
        for (String segment : path.split(splitSymbol)) {
            TreeNode<String> temp = findInLine(childLine, segment);
            if (temp.getData() == null) return result;
            result = temp;
            childLine = temp.getLeft();
        }
        return result;
    }

    /**
     * Prepends ancestors' data until a node without data, normally root: b under a gives "a/b".
     * The parent chain must reach such a node.
     */
    public static String getCompleteNodeData(TreeNode<String> treeNode, String relativePathSymbol) {
        String data = treeNode.getData();
        StringBuilder completeNodeData = new StringBuilder(data);
        TreeNode<String> top = treeNode.getTop();
        while (top.getData() != null) {
            String currentNodeData = top.getData();
            completeNodeData.insert(0, currentNodeData + relativePathSymbol);
            top = top.getTop();
        }
        return completeNodeData.toString();
    }

    /**
     * Prefixes each leaf path below the node with its ancestors' data, root excluded: with a/b and
     * a/c stored, a yields "a/b" and "a/c".
     */
    public List<String> findAllNodeDataBehind(TreeNode<String> treeNode, String relativePathSymbol) {
        if (treeNode == null) return new ArrayList<>(0);
        StringBuilder initPre = new StringBuilder("");
        TreeNode<String> top = treeNode.getTop();
        while (top != null && top != root) {
            initPre.insert(0, top.getData() + relativePathSymbol);
            top = top.getTop();
        }
        List<String> result = new ArrayList<>();
        List<String> allNodeDataBehind = findDataBehind(treeNode, relativePathSymbol);
        for (String s : allNodeDataBehind) {
            result.add(initPre + s);
        }
        return result;
    }

    /**
     * A leaf yields its own data; an inner node prefixes each child's results. A data-less node is
     * replaced by its first child, so only that child's subtree is walked.
     */
    private List<String> findDataBehind(TreeNode<String> treeNode, String relativePathSymbol) {
        if (treeNode.getData() == null) {
            treeNode = treeNode.getLeft();
        }
        if (treeNode == null) return new ArrayList<>(0);
        List<String> result = new ArrayList<>();
        String nowNodeData = treeNode.getData();
        TreeNode<String> left = treeNode.getLeft();
        if (left == null) {
            result.add(nowNodeData);
            return result;
        }
        while (left != null) {
            Iterator<String> iterator = findDataBehind(left, relativePathSymbol).iterator();
            while (iterator.hasNext()) {
                result.add(nowNodeData + relativePathSymbol + iterator.next());
            }
            left = left.getRight();
        }
        return result;
    }

    /**
     * Walks to the end of the sibling line; returning the node lets makeTree descend into it.
     */
    private TreeNode<String> addNodeInLine(TreeNode<String> line, TreeNode<String> nodeToAdd) {
        if (line == null) return nodeToAdd;
        TreeNode<String> temp = line;
        while (temp.getRight() != null) {
            temp = temp.getRight();
        }
        temp.setRight(nodeToAdd);
        nodeToAdd.setTop(line.getTop());
        return nodeToAdd;
    }

}
