/*
 * Maps a declaration template type code to the tax types configured for it in
 * tsate_templatetaxtype. getTaxcTypeObjByTepType builds on getMappingObjByTepType and accepts only
 * one-to-one mappings.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

/**
 * 申报表类型与税种的对应关系（tsate_templatetaxtype：templatetype 申报表类型，taxtype 多选税种）
 */
public class TemplateTaxtypeMappingBusiness {

    public static final String TSATE_TEMPLATETAXTYPE = "tsate_templatetaxtype";

    /**
     * 申报表类型的税种对应关系，没有时返回 null
     *
     * @param tepType 申报表类型编码，如 fcscztdsys
     */
    public static DynamicObject getMappingObjByTepType(String tepType) {
        if (EmptyCheckUtils.isEmpty(tepType)) {
            return null;
        }
        // loadSingle is used rather than a flat query because taxtype is a multi-select field that
        // is read afterwards as a collection.
        return BusinessDataServiceHelper.loadSingle(TSATE_TEMPLATETAXTYPE, "id,templatetype,taxtype",
                new QFilter[]{new QFilter("templatetype.number", "=", tepType)});
    }

    /**
     * 申报表类型唯一对应的税种编号；没有对应关系，或对应了不止一个税种时返回 null
     *
     * @param tepType 申报表类型编码
     */
    public static String getTaxcTypeObjByTepType(String tepType) {
        DynamicObject mapping = getMappingObjByTepType(tepType);
        if (mapping == null) {
            return null;
        }
        DynamicObjectCollection taxtypes = mapping.getDynamicObjectCollection("taxtype");
        // An empty selection and a selection of two or more tax types both yield null; only a
        // single selection yields its number.
        if (taxtypes.size() != 1) {
            return null;
        }
        return taxtypes.get(0).getString("fbasedataid.number");
    }
}
