/*
 * Decides which channels can download opening data (type 0) and historical declaration data (type
 * 1) for a template type. A private enum holds, per supplier, the template types supported for
 * each data type, and its declaration order is the priority. selectSupportSupplierFirst walks that
 * order and returns the first supplier the organization has that supports the request.
 * getDeclareDataType applies that choice across organizations.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 历史申报数据下载：各通道能下载哪些申报表类型的历史申报数据（数据类型 1）与期初数据（数据类型 0）
 */
public class TsateDeclareHistoryBusiness {

    /**
     * 数据类型：期初数据
     */
    private static final String DATA_TYPE_QC = "0";

    /**
     * 数据类型：历史申报数据
     */
    private static final String DATA_TYPE_LS = "1";

    /**
     * 通道对各数据类型支持的申报表类型；排在前面的通道优先
     */
    private enum SupportEnum {

        /**
         * Constant order sets the priority: when an organization has both QXY and ZWY and both
         * support a type, QXY is returned.
         */
        QXY(SupplierEnum.QXY,
                EnumSet.of(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.FR0002, DeclareTypeEnum.FR0003,
                        DeclareTypeEnum.ZDSYBS_YD, DeclareTypeEnum.ZDSYBS_JD, DeclareTypeEnum.TOTF_CJRJYBZJ),
                EnumSet.of(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB, DeclareTypeEnum.FR0002,
                        DeclareTypeEnum.FR0003, DeclareTypeEnum.ZDSYBS_YD, DeclareTypeEnum.ZDSYBS_JD, DeclareTypeEnum.YHS,
                        DeclareTypeEnum.CCXWS, DeclareTypeEnum.TOTF_CJRJYBZJ)),
        ZWY(SupplierEnum.ZWY,
                EnumSet.of(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR),
                EnumSet.of(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB, DeclareTypeEnum.FR0002,
                        DeclareTypeEnum.FR0003)),
        /**
         * The empty opening-data set means YZF is never chosen for data type 0.
         */
        YZF(SupplierEnum.YZF,
                EnumSet.noneOf(DeclareTypeEnum.class),
                EnumSet.of(DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.ZZSXGMNSR, DeclareTypeEnum.QYSDSJB));

        private final SupplierEnum supplier;
        private final Set<DeclareTypeEnum> qcTypes;
        private final Set<DeclareTypeEnum> lsTypes;

        SupportEnum(SupplierEnum supplier, Set<DeclareTypeEnum> qcTypes, Set<DeclareTypeEnum> lsTypes) {
            this.supplier = supplier;
            this.qcTypes = qcTypes;
            this.lsTypes = lsTypes;
        }

        /**
         * Any data type other than "0" or "1", including null, is unsupported.
         */
        boolean support(String dataType, DeclareTypeEnum declareType) {
            if (DATA_TYPE_QC.equals(dataType)) {
                return qcTypes.contains(declareType);
            }
            if (DATA_TYPE_LS.equals(dataType)) {
                return lsTypes.contains(declareType);
            }
            return false;
        }
    }

    /**
     * 在组织已有的通道中，按优先顺序选出第一个能下载该数据类型、该申报表类型的通道
     *
     * @param suppliers   组织已有的通道
     * @param dataType    数据类型：0 期初数据，1 历史申报数据
     * @param declareType 申报表类型
     * @return 通道，都不支持时为 null
     */
    public static SupplierEnum selectSupportSupplierFirst(Set<SupplierEnum> suppliers, String dataType, DeclareTypeEnum declareType) {
        // Null suppliers or a null declare type return null. A null dataType is passed on and is
        // rejected in support.
        if (suppliers == null || declareType == null) {
            return null;
        }
        // Example: suppliers {ZWY, YZF}, type "1", QYSDSJB. QXY is skipped because it is not
        // owned, and ZWY supports the request, so ZWY is returned.
        for (SupportEnum support : SupportEnum.values()) {
            if (suppliers.contains(support.supplier) && support.support(dataType, declareType)) {
                return support.supplier;
            }
        }
        return null;
    }

    /**
     * 所选组织中任一组织的通道能下载的数据类型
     *
     * @param orgIds      组织
     * @param declareType 申报表类型
     * @return 数据类型（0、1）
     */
    public static Set<String> getDeclareDataType(List<Long> orgIds, DeclareTypeEnum declareType) {
        Set<String> dataTypes = new LinkedHashSet<>(2);
        if (orgIds == null || declareType == null) {
            return dataTypes;
        }
        // Each organization's suppliers are read from TsateCommonConfig. A data type is added once
        // any single organization has a supporting supplier, so the result is a union.
        for (Long orgId : orgIds) {
            Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId);
            for (String dataType : Arrays.asList(DATA_TYPE_QC, DATA_TYPE_LS)) {
                if (selectSupportSupplierFirst(suppliers, dataType, declareType) != null) {
                    dataTypes.add(dataType);
                }
            }
        }
        return dataTypes;
    }
}
