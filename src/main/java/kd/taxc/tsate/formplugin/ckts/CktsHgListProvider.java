/*
 * A list data provider that adds taxpayer ID, taxpayer name and tax authority to each row of every
 * page fetched by the base provider. It runs a single taxmain load for all org ids on the page and
 * a single load of bastax_taxorgan records, then fills the rows from a map keyed by id.
 */
package kd.taxc.tsate.formplugin.ckts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;

/**
 * 列表数据补全纳税人识别号、纳税人名称、主管税务机关
 *
 */
public class CktsHgListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        return extDeal(super.getData(start, limit));
    }
    public DynamicObjectCollection extDeal(DynamicObjectCollection dyns) {
        // One id per row, in row order; duplicates are kept.
        List<Long> orgIds = dyns.stream().map(dyn -> dyn.getLong("org.id")).collect(Collectors.toList());
        TaxmainDomain taxmain = new TaxmainDomain();
        taxmain.setQueryFileds(taxmain.getQueryFileds() + ",taxorgentry.entry_unifiedsocialcode,taxorgentry.entry_taxpayer");
        taxmain.loadByOrgIds(orgIds);
        List<Long> taxofficeIds = new ArrayList<>(10);
        for (Long orgId : orgIds) {
            taxofficeIds.add(taxmain.getTaxOffice(orgId, 1L));
        }

        DynamicObject[] taxOffices =  BusinessDataServiceHelper.load("bastax_taxorgan", "name,number,id",
                new QFilter[]{
                        new QFilter("id","in",taxofficeIds)
                });
        // The merge function keeps the first record when an id repeats.
        Map<Long, DynamicObject> taxOfficeMap = Arrays.stream(taxOffices).collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (k, v) -> k));
        for (DynamicObject dyn : dyns) {
            Long orgId = dyn.getLong("org.id");
            dyn.set("nsrsbh", taxmain.getNsrsbh(orgId,1L));
            dyn.set("nsrmc",taxmain.getNsrsmc(orgId,1L));
            // Stores the loaded tax authority record itself, or null when its id was not loaded.
            dyn.set("taxorgan", taxOfficeMap.get(taxmain.getTaxOffice(orgId,1L)));
        }

        return dyns;
    }
}
