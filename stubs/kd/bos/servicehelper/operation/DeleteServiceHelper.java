// Stand-in for the host platform's delete service: plain deletes from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Query.load(entityNumber, filters, null)) {
            count += Store.delete(entityNumber, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(String entityNumber, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityNumber, pk);
        }
    }
}
