// Replacement for the sibling tax application's declaration main data service: declaration main
// rows (tcvat_nsrxx) by their ids.
package kd.taxc.bdtaxr.common.helper.tpo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class MultiDeclareDataServiceHelper {

    public static final String DECLARE_MAIN = "tcvat_nsrxx";

    /** The declaration main rows with the given ids, whole; a failed load answers with its message. */
    public static TaxResult<List<DynamicObject>> queryDeclareMainByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return TaxResult.success(new ArrayList<>());
        }
        try {
            DynamicObject[] rows = BusinessDataServiceHelper.load(DECLARE_MAIN, "id", new QFilter[]{new QFilter("id", "in", ids)});
            return TaxResult.success(new ArrayList<>(Arrays.asList(rows)));
        } catch (RuntimeException e) {
            return TaxResult.fail(e.getMessage());
        }
    }
}
