/*
 * Checks that the declare base form offers login types according to the selected declare types,
 * both while editing and when a stored base is opened. iit_zhsd_sbb alone gives 2 and 9, and
 * zzsybnsr alone gives 1 to 8. Both together give all nine, and none selected gives none.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclareBaseInfoEditPluginTest {

    private long personal;
    private long vat;

    @Before
    public void setUp() {
        Host.reset();
        personal = declareType("iit_zhsd_sbb");
        vat = declareType("zzsybnsr");
    }

    /**
     * Saves a template type whose number and name are both the given text, and returns its
     * generated id.
     */
    private static long declareType(String number) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bdtaxr_templatetype");
        type.set("number", number);
        type.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{type});
        return (Long) type.getPkValue();
    }

    /**
     * Values of the logintype combo items the form currently offers, in order.
     */
    private static List<String> loginTypes(Screen bill) {
        return bill.ui().comboItems.get("logintype").stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    public void loginTypesFollowTheDeclareTypes() {
        Screen bill = Screen.openBill("tsate_declare_base", null);
        bill.set("sblx", new Object[]{personal});
        assertEquals(java.util.Arrays.asList("2", "9"), loginTypes(bill));
        bill.set("sblx", new Object[]{personal, vat});
        assertEquals(9, loginTypes(bill).size());
        bill.set("sblx", new Object[]{vat});
        assertEquals(java.util.Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), loginTypes(bill));
        bill.set("sblx", new Object[0]);
        assertEquals(0, loginTypes(bill).size());
    }

    @Test
    public void aStoredBaseGetsItsLoginTypesWhenItOpens() {
        // The base is saved without the form, so only opening it can fill the login types.
        DynamicObject base = BusinessDataServiceHelper.newDynamicObject("tsate_declare_base");
        base.set("sblx", new Object[]{personal});
        SaveServiceHelper.save(new DynamicObject[]{base});
        Screen bill = Screen.openBill("tsate_declare_base", base.getPkValue());
        assertEquals(java.util.Arrays.asList("2", "9"), loginTypes(bill));
    }
}
