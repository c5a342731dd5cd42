/*
 * Loads the tax bureau's feedback records for declaration forms with all their fields, newest
 * modification first, for one form id or for a list of ids.
 */
package kd.taxc.tsate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报表的税局反馈信息（tsate_sign_info）：通道在申报后返回的税局反馈（sjfkxx_tag，如退税地址），按申报表记录
 */
public class TsateSignInfoBusiness {

    public static final String ENTITY = "tsate_sign_info";

    private static final String ORDER_NEWEST_FIRST = "modifytime desc";

    /**
     * 一张申报表的反馈信息，最近修改的在前
     */
    public static DynamicObject[] queryBySbbid(String sbbid) {
        // sbbid is matched as a string, so callers pass the form id in text form.
        return BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY),
                new QFilter[]{new QFilter("sbbid", "=", sbbid)}, ORDER_NEWEST_FIRST);
    }

    /**
     * 多张申报表的反馈信息，最近修改的在前
     */
    public static DynamicObject[] queryBySbbidsDescModifytime(List<String> sbbids) {
        // A null or empty list returns an empty array without running a query.
        if (sbbids == null || sbbids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllFieldString(ENTITY),
                new QFilter[]{new QFilter("sbbid", "in", sbbids)}, ORDER_NEWEST_FIRST);
    }
}
