/*
 * Reads enabled organisations from bos_org as plain query rows sorted by number. There is no
 * permission filter, so every enabled organisation is returned.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织查询
 */
public class OrgServiceHelper {

    /**
     * 全部已启用的组织（id、number、name），按编码排序
     */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("enable", "=", "1")}, "number");
    }
}
