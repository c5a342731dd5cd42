// Stand-in for the host platform's tree control: the focused node and the click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(kd.bos.entity.tree.TreeNode node) {
        treeState.setFocusNodeId(node.getId());
    }

    /** Clicks a node as the user would: each listener hears of it once. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        kd.bos.host.Ui.print(view, "tree node " + nodeId + " clicked");
        for (TreeNodeClickListener l : new java.util.LinkedHashSet<>(listeners)) {
            l.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public static class TreeState {

        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }
}
