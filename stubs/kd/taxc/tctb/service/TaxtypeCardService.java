// Replacement for the tax base application's tax type card service (taxc/tctb TaxtypeCardService):
// compares the tax type information downloaded from the bureau (tsate_taxtype_verify rows) with
// the org's tax type card (tctb_taxtype_card rows) and writes the downloaded information onto the
// card. A card row matches a verify row by org, info type ("0" tax and fee items, "1" financial
// report filing) and the info type's key fields.
package kd.taxc.tctb.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaxtypeCardService {

    private static final Log LOGGER = LogFactory.getLog(TaxtypeCardService.class);

    private static final String TSATE_TAXTYPE_VERIFY = "tsate_taxtype_verify";
    private static final String TCTB_TAXTYPE_CARD = "tctb_taxtype_card";

    /** Key fields, then compared fields, of info type "0" (tax and fee items). */
    private static final List<String> SFXX_KEYS = Arrays.asList("zsxm", "zspm");
    private static final List<String> SFXX_FIELDS = Arrays.asList("taxrate", "levytype", "zszm");
    /** Key fields, then compared fields, of info type "1" (financial report filing). */
    private static final List<String> CWBB_KEYS = Arrays.asList("zlbszlmc", "zlbsxlmc");
    private static final List<String> CWBB_FIELDS = Arrays.asList("tkjzd", "skssqz", "bsqjdm", "wbabd", "ybabd");

    /**
     * Compares each verify row with its card row: comparestatus becomes "same" when the card row
     * holds the same values, "diff" when it differs or is missing, "fail" when the row can not be
     * compared.
     *
     * @param pkIdsJson JSON array of tsate_taxtype_verify ids
     * @param optionJson JSON object of options (none are read)
     */
    public void compare(String pkIdsJson, String optionJson) {
        for (DynamicObject verify : load(pkIdsJson)) {
            try {
                DynamicObject card = findCard(verify);
                boolean same = card != null && fields(verify).stream().allMatch(f -> value(card, f).equals(value(verify, f)));
                verify.set("comparestatus", same ? "same" : "diff");
            } catch (RuntimeException e) {
                LOGGER.error("compare " + verify.getPkValue() + " failed", e);
                verify.set("comparestatus", "fail");
            }
            SaveServiceHelper.save(new DynamicObject[]{verify});
        }
    }

    /**
     * Writes each differing verify row onto the org's card (adding the card row when missing):
     * updatestatus becomes "success", or "fail" when the card can not be written.
     *
     * @param pkIdsJson JSON array of tsate_taxtype_verify ids
     */
    public void convert(String pkIdsJson) {
        for (DynamicObject verify : load(pkIdsJson)) {
            if (!"diff".equals(verify.getString("comparestatus"))) {
                continue;
            }
            try {
                DynamicObject card = findCard(verify);
                if (card == null) {
                    card = BusinessDataServiceHelper.newDynamicObject(TCTB_TAXTYPE_CARD);
                    card.set("org", verify.get("org"));
                    card.set("infotype", verify.getString("infotype"));
                    for (String key : keys(verify)) {
                        card.set(key, verify.get(key));
                    }
                }
                for (String field : fields(verify)) {
                    card.set(field, verify.get(field));
                }
                SaveServiceHelper.save(new DynamicObject[]{card});
                verify.set("updatestatus", "success");
            } catch (RuntimeException e) {
                LOGGER.error("convert " + verify.getPkValue() + " failed", e);
                verify.set("updatestatus", "fail");
            }
            SaveServiceHelper.save(new DynamicObject[]{verify});
        }
    }

    private static DynamicObject[] load(String pkIdsJson) {
        List<Long> ids = JSON.parseArray(pkIdsJson, Long.class);
        return BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(TSATE_TAXTYPE_VERIFY));
    }

    private static boolean cwbb(DynamicObject verify) {
        return "1".equals(verify.getString("infotype"));
    }

    private static List<String> keys(DynamicObject verify) {
        return cwbb(verify) ? CWBB_KEYS : SFXX_KEYS;
    }

    private static List<String> fields(DynamicObject verify) {
        return cwbb(verify) ? CWBB_FIELDS : SFXX_FIELDS;
    }

    /** The org's card row of the verify row's info type and key values, or null. */
    private static DynamicObject findCard(DynamicObject verify) {
        DynamicObject org = verify.getDynamicObject("org");
        Object orgId = org == null ? verify.get("org") : org.getPkValue();
        DynamicObject[] cards = BusinessDataServiceHelper.load(TCTB_TAXTYPE_CARD, "id",
                new QFilter[]{new QFilter("org", "=", orgId).and("infotype", "=", verify.getString("infotype"))});
        for (DynamicObject card : cards) {
            if (keys(verify).stream().allMatch(k -> value(card, k).equals(value(verify, k)))) {
                return card;
            }
        }
        return null;
    }

    /** A field's value as text for comparing: references by id, numbers without trailing zeros. */
    private static String value(DynamicObject row, String field) {
        Object v = row.get(field);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return "";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }
}
