// Stand-in for the host platform's list column: a field key shown in the grid unless hidden.
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListColumn extends AbstractColumnDesc implements IListColumn {

    private int visible = 15;

    public ListColumn(String key) {
        super(key);
    }

    @Override
    public String getListFieldKey() {
        return getKey();
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public int getVisible() {
        return visible;
    }
}
