/*
 * Plain mutable holder with no checks in its setters, so callers must keep the child, sibling and
 * parent links consistent with each other.
 */
package com.belvonor.cloudphone.ui.file.tree;

/**
 * 路径树的节点：left 指向第一个子节点，right 指向下一个兄弟节点，top 指向父节点（根节点为 null）。
 * 不重写 equals，TreeUtil 按同一对象比较节点。
 */
public class TreeNode<T> {
    private T data;
    private TreeNode<T> left;
    private TreeNode<T> right;
    /**
     * setLeft and setRight do not set the other node's top; callers set both sides of a link.
     */
    private TreeNode<T> top;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public TreeNode<T> getLeft() {
        return left;
    }

    public void setLeft(TreeNode<T> left) {
        this.left = left;
    }

    public TreeNode<T> getRight() {
        return right;
    }

    public void setRight(TreeNode<T> right) {
        this.right = right;
    }

    public TreeNode<T> getTop() {
        return top;
    }

    public void setTop(TreeNode<T> top) {
        this.top = top;
    }
}
