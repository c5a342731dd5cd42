// Stand-in for the host platform's base of tree list plug-ins: a click on a node makes it the
// current node and binds the list form again, filtered by that node.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    public void initTreeToolbar(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
        ((kd.bos.mvc.list.ListView) getView()).rebind();
    }

    public TreeListModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }
}
