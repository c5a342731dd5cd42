package kd.taxc.tsate.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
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
        main.set("taxorg", orgId);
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

    /** A QXY hosted account (not registered) with its personal phone; bound marks it bound at the channel too. */
    public static DynamicObject tgzh(String tgzh, String telephone, boolean bound) {
        if (bound) {
            TaxChannel.bindPhone(tgzh, telephone);
        }
        return save("tsate_tgzhpz", "tgzh", tgzh, "channel", SupplierEnum.QXY.getCode(), "telephone", telephone,
                "bandstatus", bound ? "ybd" : "wbd", "registerstatus", "wzc");
    }

    /**
     * A fast login configuration (type 7, QXY channel) of a new taxpayer with a hosted account; the
     * bureau knows its personal user name (taxmanname) with the password "pw".
     */
    public static DynamicObject loginConfig(String nsrsbh, String taxmanname, DynamicObject account) {
        long office = taxOffice(null, "税务局" + nsrsbh, null);
        long org = taxpayer("纳税人" + nsrsbh, nsrsbh, office);
        channel(SupplierEnum.QXY, office);
        declareBase(office, SupplierEnum.QXY, "1,7");
        TaxChannel.enrolAccount(nsrsbh, taxmanname, "pw");
        return save("tsate_declare_config", "org", org, "taxorgan", office, "nsrsbh", nsrsbh, "nsrmc", "纳税人" + nsrsbh,
                "logintype", "7", "specificsubjectlogin", false, "taxmanname", taxmanname, "taxmanpassword", "pw",
                "tgzhconfig", account.getPkValue());
    }

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    /** Starts reading standard output, where the channel prints the verification codes it sends. */
    public static synchronized void watchCodes() {
        if (!(System.out instanceof Tee)) {
            System.setOut(new Tee(System.out));
        }
        PRINTED.reset();
    }

    /** The last verification code the channel sent, as the user reads it on the phone. */
    public static synchronized String lastCode() {
        Matcher m = Pattern.compile("verification code for task \\S+ sent to \\d+: (\\d+)").matcher(PRINTED.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    private static final class Tee extends PrintStream {
        Tee(PrintStream out) {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    PRINTED.write(b, off, len);
                    out.write(b, off, len);
                }
            }, true);
        }
    }
}
