/*
 * Builds test data by saving rows through SaveServiceHelper, and records at TaxChannel whatever
 * the tax bureau must also know: taxpayer numbers, personal accounts and bound phones. Small
 * builders such as taxOffice, taxpayer, channel and declareBase are combined by larger ones.
 * loginConfig and declaringTaxpayer build a whole taxpayer setup, and vatDeclaration adds a
 * declaration on top of one. Standard output is also teed into a shared buffer so tests can read
 * the verification codes the channel prints. Call watchCodes before the code is sent and lastCode
 * afterwards.
 */
package kd.taxc.tsate.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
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

    /**
     * Creates, fills and saves one row of the entity, and returns it after saving so its primary
     * key can be read. fieldsAndValues alternates field names and values, and an odd count fails
     * on the last name. A field named twice keeps its later value, which record and config rely on
     * so callers can override defaults.
     */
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
        // A null id leaves the key to the save, which assigns a new one that is then read back
        // through getPkValue.
        DynamicObject office = save("bastax_taxorgan", "id", id, "number", name, "name", name, "parent", parentId);
        return (Long) office.getPkValue();
    }

    /**
     * A taxpayer organisation: the org, its taxpayer info (same id, mainland entry with the
     * competent tax office) and its tax main card; the bureau knows its taxpayer number.
     */
    public static long taxpayer(String name, String nsrsbh, long taxOfficeId) {
        // The org is saved first because its generated id is reused as the id and org of the
        // taxpayer info and as the orgid and taxorg of the tax main card.
        long orgId = (Long) save("bos_org", "number", nsrsbh, "name", name, "enable", "1").getPkValue();
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        // Sharing the org id is what lets declaration() load this row by orgId to read the
        // taxpayer number.
        taxorg.set("id", orgId);
        taxorg.set("org", orgId);
        taxorg.set("taxpayer", name);
        taxorg.set("unifiedsocialcode", nsrsbh);
        taxorg.set("istaxpayer", Boolean.TRUE);
        taxorg.set("status", "1");
        // The taxpayer info and the main card each get the same single mainland entry, which
        // points at the competent office.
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
        // Saved rows alone are not enough for channel calls, so the taxpayer number is also
        // enrolled at TaxChannel.
        TaxChannel.enrol(nsrsbh);
        return orgId;
    }

    /**
     * Adds one entry row to the collection; the caller saves the parent afterwards.
     */
    private static void entry(DynamicObjectCollection entries, String name, String nsrsbh, long taxOfficeId) {
        DynamicObject entry = entries.addNew();
        entry.set("taxationsys", TaxationSysEnum.CHAIN_MAINLAND.getId());
        entry.set("entry_taxpayer", name);
        entry.set("entry_unifiedsocialcode", nsrsbh);
        entry.set("entry_taxorgan", taxOfficeId);
    }

    /** An enabled channel configuration of a supplier for a top tax office and declare types. */
    public static DynamicObject channel(SupplierEnum supplier, long topTaxOfficeId, DeclareTypeEnum... types) {
        // The bill number is built from the supplier code and the office id. The office and the
        // declare types are also stored as multi-value copies, with the types stored as their ids.
        return save("tsate_declare_channel", "billno", "QD-" + supplier.getCode() + "-" + topTaxOfficeId, "declarechannel", supplier.getId(),
                "enable", "1", "taxorgan", topTaxOfficeId, "taxorgancopy", new Object[]{topTaxOfficeId},
                "taxtypecopy", Arrays.stream(types).map(t -> t.getId()).toArray());
    }

    /** A declare base of a top tax office: its channel, login types ("1,7") and declare types. */
    public static DynamicObject declareBase(long topTaxOfficeId, SupplierEnum supplier, String loginTypes, DeclareTypeEnum... types) {
        return save("tsate_declare_base", "taxorgan", topTaxOfficeId, "declarechannel", supplier.getId(), "logintype", loginTypes,
                "sblx", Arrays.stream(types).map(t -> t.getId()).toArray());
    }

    /** A QXY hosted account (not registered) with its personal phone; bound marks it bound at the channel too. */
    public static DynamicObject tgzh(String tgzh, String telephone, boolean bound) {
        // With bound false the channel is never told about the phone, so only the saved row
        // records it, as unbound.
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
        // Each call makes its own top office named after nsrsbh, so configurations for different
        // taxpayer numbers never share a channel or declare base.
        long office = taxOffice(null, "税务局" + nsrsbh, null);
        long org = taxpayer("纳税人" + nsrsbh, nsrsbh, office);
        channel(SupplierEnum.QXY, office);
        declareBase(office, SupplierEnum.QXY, "1,7");
        // The bureau side gets the same user name and the password "pw" that the configuration
        // stores, so an account check of this configuration matches.
        TaxChannel.enrolAccount(nsrsbh, taxmanname, "pw");
        return save("tsate_declare_config", "org", org, "taxorgan", office, "nsrsbh", nsrsbh, "nsrmc", "纳税人" + nsrsbh,
                "logintype", "7", "specificsubjectlogin", false, "taxmanname", taxmanname, "taxmanpassword", "pw",
                "tgzhconfig", account.getPkValue());
    }

    /**
     * Shared buffer of everything printed since the last watchCodes. Tee writes to it and lastCode
     * reads it.
     */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    /** Starts reading standard output, where the channel prints the verification codes it sends. */
    public static synchronized void watchCodes() {
        // Wrapping only once matters, because a second Tee around the first would copy every byte
        // into PRINTED twice.
        if (!(System.out instanceof Tee)) {
            System.setOut(new Tee(System.out));
        }
        // Clearing the buffer makes lastCode see only codes sent after this call.
        PRINTED.reset();
    }

    /** The last verification code the channel sent, as the user reads it on the phone. */
    public static synchronized String lastCode() {
        // Scans the whole buffer and keeps the last match. For example, after two sends with codes
        // 111111 and 222222 the loop ends on 222222. Returns null when no code line was printed.
        Matcher m = Pattern.compile("verification code for task \\S+ sent to \\d+: (\\d+)").matcher(PRINTED.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /**
     * An autoflushing PrintStream that writes each byte both to PRINTED and to the stream it
     * wrapped, so output still reaches the console.
     */
    private static final class Tee extends PrintStream {
        Tee(PrintStream out) {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                    // Single bytes go through the array write, so both destinations are fed in one
                    // place.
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

    /** The forced-declaration items a channel returns (piclog content). */
    public static final String FORCED = "{\"forceCodeList\":[{\"forceCode\":\"510001\",\"forceDesc\":\"申报表比对不符\"}]}";

    /** A taxpayer under a top tax office whose channel configuration and declare base serve the declare types. */
    public static long declaringTaxpayer(String name, String nsrsbh, long topTaxOfficeId, SupplierEnum supplier, DeclareTypeEnum... types) {
        // The taxpayer, channel and declare base all use the same top office, so the channel and
        // base serve exactly the declare types given, with login type "1".
        long orgId = taxpayer(name, nsrsbh, topTaxOfficeId);
        channel(supplier, topTaxOfficeId, types);
        declareBase(topTaxOfficeId, supplier, "1", types);
        return orgId;
    }

    /** The January 2024 VAT return of 甲公司, a Beijing taxpayer whose channel of the supplier serves it. */
    public static DynamicObject vatDeclaration(SupplierEnum supplier, String declareStatus) {
        // Saves the Beijing top office with its fixed id before building the taxpayer under it.
        long org = declaringTaxpayer("甲公司", "91110000J", taxOffice(BEIJING, "北京", null), supplier, DeclareTypeEnum.ZZSYBNSR);
        return declaration(org, DeclareTypeEnum.ZZSYBNSR, "2024-01-01", "2024-01-31", declareStatus);
    }

    /** The popup a channel returned for a declaration, in a status (INIT, SELECTED, USED). */
    public static DynamicObject popup(DynamicObject declaration, SupplierEnum supplier, String status, String popupData) {
        // The declaration id and the supplier id are stored as text, and createtime is the current
        // time.
        return save("tsate_declare_popup", "sbbid", declaration.getString("id"), "channel", String.valueOf(supplier.getId()),
                "pupupstatus", status, "popupdata_tag", popupData, "createtime", new Date());
    }

    /** A date from its text (yyyy-MM-dd). */
    public static Date date(String text) {
        // The text must be in the yyyy-MM-dd form that java.sql.Date.valueOf requires; other text
        // makes it throw IllegalArgumentException.
        return java.sql.Date.valueOf(text);
    }

    /** A declaration (tcvat_nsrxx, bill status C, unpaid) of an org, declare type and period. */
    public static DynamicObject declaration(long orgId, DeclareTypeEnum type, String skssqq, String skssqz, String declareStatus) {
        // The taxpayer number is read from the org's taxpayer info, so orgId must come from
        // taxpayer() or from a builder that calls it.
        return save("tcvat_nsrxx", "org", orgId, "templatetype", type.getId(), "type", type.getCode(), "skssqq", date(skssqq),
                "skssqz", date(skssqz), "declarestatus", declareStatus, "paystatus", "unpaid", "billstatus", "C",
                "nsrsbh", BusinessDataServiceHelper.loadSingle(orgId, "bastax_taxorg").getString("unifiedsocialcode"));
    }

    /** A task record of a declaration on a channel, with its task type, status and further fields. */
    public static DynamicObject record(DynamicObject declaration, SupplierEnum supplier, ExecuteTypeEnums type, ExecuteStatusEnum status,
            Object... more) {
        // Copies the org, declaration id, declare type and period from the declaration. The
        // nanoTime suffix gives each record a distinct bill number.
        Object[] fields = {"billno", "JL" + System.nanoTime(), "billstatus", "C", "org", declaration.getLong("org"), "sbbid",
                declaration.getString("id"), "channel", supplier.getCode(), "declarechannel", supplier.getId(), "executetype",
                type.getExecuteType(), "tasktype", type.getId(), "executestatus", status.getCode(), "type", declaration.getString("type"),
                "skssqq", declaration.getDate("skssqq"), "skssqz", declaration.getDate("skssqz"), "createtime", new Date()};
        // The entries of more are appended after the defaults, so a field repeated in more
        // overrides its default when save sets the fields in order.
        Object[] all = Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return save("tsate_declare_record", all);
    }

    /** A text file kept in the attachment file service; its path. */
    public static String file(String path, String text) {
        // Uploads the UTF-8 bytes under path and returns the path the file service reports.
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(path, path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** A login configuration of an org in a login category, with its top tax office and more fields. */
    public static long config(LoginCategoryFormEnum category, long orgId, long topTaxOfficeId, Object... fieldsAndValues) {
        // The defaults are five name/value pairs, or ten slots, hence 10 as the offset. group and
        // logincategory both take the category's id, and extra pairs appended after them override
        // these defaults.
        Object[] all = java.util.Arrays.copyOf(new Object[]{"org", orgId, "taxorgan", topTaxOfficeId, "group", category.getLoginCategoryId(),
                "logincategory", category.getLoginCategoryId(), "specificsubjectlogin", false}, 10 + fieldsAndValues.length);
        System.arraycopy(fieldsAndValues, 0, all, 10, fieldsAndValues.length);
        return (Long) save("tsate_declare_config", all).getPkValue();
    }
}
