/*
 * Before imported rows are saved, each row's organization number is matched to a tax organization.
 * For each organization whose configured suppliers do not include SupplierEnum.QXY, three
 * configuration fields are stripped from the row. All numbers are looked up in one query, and the
 * number-to-id map is then reused per row. Rows are edited in place, and base saving runs
 * afterwards on the same list.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * @description: 特准申报配置详细信息导入
 */
public class DeclareConfigImportPlugin extends BatchImportPlugin {

    /**
     * Keeps row order and duplicates, and leaves out rows without a usable number, so the list can
     * be shorter than the input.
     */
    private List<String> getOrgNumbersFromBillData(List<ImportBillData> billdatas) {
        List<String> orgNumbers = new ArrayList<>(10);
        for (ImportBillData billdata : billdatas) {
            String orgNumber = getOrgNumberFromBillData(billdata);
            if (StringUtils.isNotEmpty(orgNumber)) {
                orgNumbers.add(orgNumber);
            }
        }
        return orgNumbers;
    }

    /**
     * Reads data.org.number and returns null both when the org object is absent and when its
     * number is empty.
     */
    private String getOrgNumberFromBillData(ImportBillData billdata) {
        JSONObject jsonData = billdata.getData().getJSONObject("org");
        if (jsonData != null) {
            String orgNumber = jsonData.getString("number");
            if (StringUtils.isNotEmpty(orgNumber)) {
                return orgNumber;
            }
        }
        return null;
    }

    /**
     * 在保存前，把不是千喜云供应商的组织忽略掉导入的三个配置
     * @param billdatas
     * @param logger
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        List<String> orgNumbers = getOrgNumbersFromBillData(billdatas);
        TaxResult<DynamicObject[]> orgResult = TaxcOrgDataServiceHelper.queryTaxcOrgByNumber(orgNumbers);
        // A failed lookup returns here, so no field is stripped and super.beforeSave is not
        // reached for this batch.
        if (!orgResult.isSuccess()) {
            // 不做出错，简单的跳过
            return;
        }
        DynamicObject[] orgDyns = orgResult.getData();
        // Collectors.toMap throws IllegalStateException if two returned organizations share the
        // same number.
        Map<String, Long> orgNumberWithIds = Arrays.stream(orgDyns).collect(Collectors.toMap(org -> org.getString("org.number"), org -> org.getLong("org.id")));
        TsateCommonConfig tsateCfg = TsateCommonConfig.getInstance();
        for (ImportBillData billData : billdatas) {
            String orgNumber = getOrgNumberFromBillData(billData);
            // A null number or one the query did not return gives a null id, and that row is left
            // untouched.
            Long orgId = orgNumberWithIds.get(orgNumber);
            if (orgId == null) {
                continue;
            }
            Set<SupplierEnum> suppliers = tsateCfg.getAllSupplier(orgId);
            // For example, an organization whose suppliers lack QXY loses exactly these three
            // keys, while its other imported fields are kept.
            if (!suppliers.contains(SupplierEnum.QXY)) {
                // do not import qxy config for not qxy supplier
                billData.getData().remove("specificsubjectlogin");
                billData.getData().remove("taxofficelocation");
                billData.getData().remove("specificsubjecttype");
            }
        }
        super.beforeSave(billdatas, logger);
    }
}
