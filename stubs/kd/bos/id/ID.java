// Stand-in for the host platform's id generator: ids from the store's one generator.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {

    public static long genLongId() {
        return Store.newId();
    }
}
