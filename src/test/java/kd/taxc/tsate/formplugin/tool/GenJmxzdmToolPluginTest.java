/*
 * Checks the tool that turns two JSON arrays of relief items, fbtext and zbtext, into
 * tsate_jmxzdm_mapping rows by matching each swsxdm against node numbers in two item trees. setUp
 * saves deduction type 1 and one node in each tree, A01 in tpo_yearitems_tree and B01 in
 * tpo_discount_tree, both linked to that type.
 */
package kd.taxc.tsate.formplugin.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GenJmxzdmToolPluginTest {

    @Before
    public void setUp() {
        Host.reset();
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("tpo_deductiontype");
        type.set("number", "1");
        SaveServiceHelper.save(new DynamicObject[]{type});
        for (String tree : new String[]{"tpo_yearitems_tree", "tpo_discount_tree"}) {
            DynamicObject item = BusinessDataServiceHelper.newDynamicObject(tree);
            item.set("number", tree.equals("tpo_yearitems_tree") ? "A01" : "B01");
            item.set("name", "研发费用加计扣除");
            item.set("deductiontype", type.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{item});
        }
    }

    @Test
    public void okMapsTheEntriesFoundInTheTrees() {
        Screen tool = Screen.open("tsate_jmxzdm_tool");
        // Three fb entries: two name A01 and one names NONE, which is in neither tree.
        tool.set("fbtext", "[{\"jmxzmc\":\"加计扣除\",\"swsxdm\":\"A01\",\"jmxzdm\":\"0004\"},"
                + "{\"jmxzmc\":\"x\",\"swsxdm\":\"NONE\",\"jmxzdm\":\"1\"},"
                + "{\"jmxzmc\":\"研发费用加计扣除\",\"swsxdm\":\"A01\",\"jmxzdm\":\"001\"}]");
        tool.set("zbtext", "[{\"jmxzmc\":\"减免\",\"swsxdm\":\"B01\",\"jmxzdm\":\"0005\"}]");
        tool.click("btnok");
        assertEquals("gen data success!", tool.ui().last("success"));
        // Two mappings result, one per tree code. NONE is skipped, and the two A01 entries end up
        // as one row that keeps jmxzdm 0004 from the first entry.
        assertEquals(2, Store.all("tsate_jmxzdm_mapping").size());
        DynamicObject fb = BusinessDataServiceHelper.loadSingle("tsate_jmxzdm_mapping", "", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "A01")});
        assertEquals("0004", fb.getString("jmxzdm"));
        // The mapping's group is number 5 and discountfb points at the A01 tree node.
        assertEquals("5", fb.getDynamicObject("group").getString("number"));
        assertEquals("A01", fb.getDynamicObject("discountfb").getString("number"));
        // A second run adds no rows, so existing mappings are not duplicated.
        tool.click("btnok");
        assertEquals(2, Store.all("tsate_jmxzdm_mapping").size());
    }

    @Test
    public void badJsonShowsTheParseError() {
        Screen tool = Screen.open("tsate_jmxzdm_tool");
        // Malformed JSON is reported as an error that starts with parse Json error.
        tool.set("fbtext", "[{oops");
        tool.click("btnok");
        assertTrue(tool.ui().last("error").startsWith("parse Json error"));
    }
}
