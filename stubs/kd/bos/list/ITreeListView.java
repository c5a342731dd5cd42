// Stand-in for the host platform's view of a tree list.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {

    TreeView getTreeView();

    TreeListModel getTreeModel();
}
