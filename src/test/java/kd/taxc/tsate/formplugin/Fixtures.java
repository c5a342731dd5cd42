package kd.taxc.tsate.formplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.LoginCategoryFormEnum;
import taxchannel.TaxChannel;

/**
 * User data the tests create: tax offices, taxpayer organisations, channel configurations and
 * declare bases, as a user (or the sibling applications) would enter them.
 */
public final class Fixtures {

    /** The Beijing top tax office id, which TaxOfficeAreaMapEnum maps to area 110000. */
    public static final long BEIJING = 11000000000L;

    private Fixtures() {
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /** A tax office under a parent (null for a top office), with the id given or a new one. */
    public static long taxOffice(Long id, String name, Long parentId) {
        DynamicObject office = save("bastax_taxorgan", "id", id, "number", name, "name", name, "parent", parentId);
        return (Long) office.getPkValue();
    }

    /**
     * A taxpayer organisation: the org, its taxpayer info (same id, mainland entry with the
     * competent tax office) and its tax main card; the bureau knows its taxpayer number.
     */
    public static long taxpayer(String name, String nsrsbh, long taxOfficeId) {
        long orgId = (Long) save("bos_org", "number", nsrsbh, "name", name, "enable", "1").getPkValue();
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxorg.set("id", orgId);
        taxorg.set("org", orgId);
        taxorg.set("taxpayer", name);
        taxorg.set("unifiedsocialcode", nsrsbh);
        taxorg.set("istaxpayer", Boolean.TRUE);
        taxorg.set("status", "1");
        entry(taxorg.getDynamicObjectCollection("taxorgentry"), name, nsrsbh, taxOfficeId);
        SaveServiceHelper.save(new DynamicObject[]{taxorg});
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", orgId);
        main.set("number", nsrsbh);
        main.set("taxoffice", taxOfficeId);
        main.set("istaxpayer", Boolean.TRUE);
        main.set("status", "1");
        entry(main.getDynamicObjectCollection("taxorgentry"), name, nsrsbh, taxOfficeId);
        SaveServiceHelper.save(new DynamicObject[]{main});
        TaxChannel.enrol(nsrsbh);
        return orgId;
    }

    private static void entry(DynamicObjectCollection entries, String name, String nsrsbh, long taxOfficeId) {
        DynamicObject entry = entries.addNew();
        entry.set("taxationsys", TaxationSysEnum.CHAIN_MAINLAND.getId());
        entry.set("entry_taxpayer", name);
        entry.set("entry_unifiedsocialcode", nsrsbh);
        entry.set("entry_taxorgan", taxOfficeId);
    }

    /** An enabled channel configuration of a supplier for a top tax office and declare types. */
    public static DynamicObject channel(SupplierEnum supplier, long topTaxOfficeId, DeclareTypeEnum... types) {
        return save("tsate_declare_channel", "billno", "QD-" + supplier.getCode() + "-" + topTaxOfficeId, "declarechannel", supplier.getId(),
                "enable", "1", "taxorgan", topTaxOfficeId, "taxorgancopy", new Object[]{topTaxOfficeId},
                "taxtypecopy", Arrays.stream(types).map(t -> Long.valueOf(t.getId())).toArray());
    }

    /** A declare base of a top tax office: its channel, login types ("1,7") and declare types. */
    public static DynamicObject declareBase(long topTaxOfficeId, SupplierEnum supplier, String loginTypes, DeclareTypeEnum... types) {
        return save("tsate_declare_base", "taxorgan", topTaxOfficeId, "declarechannel", supplier.getId(), "logintype", loginTypes,
                "sblx", Arrays.stream(types).map(t -> Long.valueOf(t.getId())).toArray());
    }

    /** A login configuration of an org in a login category, with its top tax office and more fields. */
    public static long config(LoginCategoryFormEnum category, long orgId, long topTaxOfficeId, Object... fieldsAndValues) {
        Object[] all = java.util.Arrays.copyOf(new Object[]{"org", orgId, "taxorgan", topTaxOfficeId, "group", category.getLoginCategoryId(),
                "logincategory", category.getLoginCategoryId(), "specificsubjectlogin", false}, 10 + fieldsAndValues.length);
        System.arraycopy(fieldsAndValues, 0, all, 10, fieldsAndValues.length);
        return (Long) save("tsate_declare_config", all).getPkValue();
    }
}
