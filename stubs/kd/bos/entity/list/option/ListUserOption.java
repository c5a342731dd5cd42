// Stand-in for the host platform's list options chosen for a query.
package kd.bos.entity.list.option;

public class ListUserOption {

    private int maxReturnData;

    public int getMaxReturnData() {
        return maxReturnData;
    }

    public void setMaxReturnData(int maxReturnData) {
        this.maxReturnData = maxReturnData;
    }
}
