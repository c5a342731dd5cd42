/*
 * Checks the debug tool that renders the template in codeeditap2 with the JSON data in
 * codeeditap1. It writes the result, or the exception stack trace when rendering fails, into
 * codeeditap12 and shows a success or error message.
 */
package kd.taxc.tsate.formplugin.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.CodeEdit;
import kd.bos.host.Host;
import kd.bos.host.Screen;

public class BwDebugOnlineToolPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    private static String output(Screen tool) {
        return ((CodeEdit) tool.view().getControl("codeeditap12")).getText();
    }

    @Test
    public void okRendersTheTemplateWithTheData() {
        Screen tool = Screen.open("tsate_bwdebug_tool");
        // The data keys become template variables: $nsrsbh prints 9111 and the foreach loop emits
        // one element per item.
        tool.type("codeeditap1", "{\"nsrsbh\":\"9111\",\"items\":[1,2]}");
        tool.type("codeeditap2", "<nsrsbh>$nsrsbh</nsrsbh>#foreach($i in $items)<i>$i</i>#end");
        tool.click("btnok");
        assertEquals("<nsrsbh>9111</nsrsbh><i>1</i><i>2</i>", output(tool));
        assertEquals("运行成功！", tool.ui().last("success"));
    }

    @Test
    public void aBrokenTemplateShowsTheStackTrace() {
        Screen tool = Screen.open("tsate_bwdebug_tool");
        tool.type("codeeditap1", "{}");
        // An unclosed foreach cannot be parsed, so the output holds the stack trace.
        tool.type("codeeditap2", "#foreach(");
        tool.click("btnok");
        assertTrue(output(tool).contains("Exception"));
        assertEquals("运行失败！", tool.ui().last("error"));
    }
}
