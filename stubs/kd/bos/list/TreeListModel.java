// Stand-in for the host platform's tree of a tree list: the root and the current node.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {

    private final TreeNode root;
    private Object currentNodeId;

    public TreeListModel(TreeNode root) {
        this.root = root;
        this.currentNodeId = root.getId();
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
