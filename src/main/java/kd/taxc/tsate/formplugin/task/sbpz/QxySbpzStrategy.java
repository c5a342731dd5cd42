/*
 * Builds the voucher (sbpz) download parameters for the QXY supplier channel and decides whether a
 * fetched voucher record belongs to one of those parameter maps. genDownloadSbpzParams starts from
 * the parent strategy's base map and adds the declare type and its mapped tax type. It then lets
 * the ccxws business expand that map into one or more task maps. match later compares each map
 * with voucher records, first by period and then by tax type or declare type.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;

/**
 * The strategy is selected for the QXY supplier through this annotation.
 */
@Supplier(values = {SupplierEnum.QXY})
public class QxySbpzStrategy extends AbstractSbpzChannelStrategy{
    private static final String PARAMS_TAXTYPE = "taxtype";
    private static final String DECLARE_TYPE_NUMBER = "declaretype";


    @Override
    public List<Map<String,Object>> genDownloadSbpzParams(DynamicObject declareMain) {
        List<Map<String,Object>> paramsList = new ArrayList<>(15);
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declareMain);
        // The base map comes from the parent strategy, and the two keys put below are added on top
        // of it.
        Map map = super.genBaseSbpzParams(declareMain);
        // 补充必须字段
        map.put(DECLARE_TYPE_NUMBER,declareType);
        // 补充税种代码
        map.put(PARAMS_TAXTYPE, TemplateTaxtypeMappingBusiness.getTaxcTypeObjByTepType(declareType));
        // The ccxws helper may return several task maps built from the one base map, so the result
        // list can hold more than one entry.
        List<Map<String, Object>> taskParamsList = specialHandleCcxws(declareMain,map);
        // 无论返回多少个params，都需要补充typeNumber
        for (Map<String, Object> taskParam : taskParamsList) {
            // putIfAbsent keeps any typeNumber the helper already set and only fills the declare
            // type where none exists.
            taskParam.putIfAbsent("typeNumber",declareType);
        }
        paramsList.addAll(taskParamsList);
        return paramsList;
    }


    @Override
    public boolean match(Map sbpzParam,DynamicObject sbpzRecord){
        // 所属期与税种（或申报类型）均一致才匹配
        return checkPeriodMatch(sbpzParam,sbpzRecord) && checkOtherMatch(sbpzParam,sbpzRecord);
    }
    @Override
    public boolean checkSupport()
    {
        return true;
    }

    // Tax type takes priority. When the parameter's taxtype is non-empty, only its equality with
    // the record's taxtype.number decides, even if the declare types differ. Otherwise the declare
    // types are compared. With neither value present the record never matches.
    boolean checkOtherMatch(Map sbpzParam,DynamicObject sbpzRecord){
        String paramTaxType = (String)sbpzParam.get(PARAMS_TAXTYPE);
        String pzTaxType = sbpzRecord.getString("taxtype.number");
        if(StringUtil.isNotEmpty(paramTaxType)){
            return paramTaxType.equals(pzTaxType);
        }
        // 若无法校验税种，则需根据申报表所报税种校验凭证信息
        String paramDeclareType = (String)sbpzParam.get(DECLARE_TYPE_NUMBER);
        String pzDeclareType = sbpzRecord.getString(DECLARE_TYPE_NUMBER);
        if(StringUtil.isNotEmpty(paramDeclareType)){
            return paramDeclareType.equals(pzDeclareType);
        }
        return false;
    }

    private List<Map<String, Object>> specialHandleCcxws(DynamicObject declareMain, Map<String, Object> taskParams) {
        return TsateCcxwsBussiness.getTaskParamByDeclareMainModel3(declareMain,taskParams);
    }
}
