/*
 * Tests the declare channel list. Enabling a disabled configuration is refused when its tax office
 * and a tax type clash with an enabled one. The channel filter hides disabled channels and decides
 * whether the user and merchant sync buttons show. Deleting with nothing selected only gives a
 * tip. setUp leaves one enabled QXY channel for Beijing that serves ZZSYBNSR.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.formplugin.Fixtures;

public class DeclareChannelInfoConfigListPluginTest {

    private static final long SHANGHAI = 31000000000L;

    @Before
    public void setUp() {
        Host.reset();
        Fixtures.taxOffice(Fixtures.BEIJING, "北京市税务局", null);
        Fixtures.taxOffice(SHANGHAI, "上海市税务局", null);
        Fixtures.channel(SupplierEnum.QXY, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR);
    }

    /**
     * Disables a freshly built channel configuration and returns its id, so the tests start from a
     * disabled record to enable.
     */
    private static Object disabled(DynamicObject channel) {
        channel.set("enable", "0");
        Store.save(channel);
        return channel.getPkValue();
    }

    @Test
    public void enableIsRefusedWhenTaxOfficeAndTaxTypeClashWithAnEnabledConfig() {
        // Shares Beijing and ZZSYBNSR with the enabled QXY configuration from setUp, and the
        // refusal names only that shared tax type.
        Object clashing = disabled(Fixtures.channel(SupplierEnum.SZYH, Fixtures.BEIJING, DeclareTypeEnum.ZZSYBNSR, DeclareTypeEnum.YHS));
        // Same supplier and tax type but a different office, so no enabled configuration clashes
        // with it.
        Object free = disabled(Fixtures.channel(SupplierEnum.SZYH, SHANGHAI, DeclareTypeEnum.ZZSYBNSR));
        Screen list = Screen.openList("tsate_declare_channel");
        list.select(clashing).operate("enable");
        // The message names the enabled record by supplier name and by the bill number
        // Fixtures.channel built from the supplier code and office id.
        assertEquals("申报税局为“北京市税务局”、税种为“" + DeclareTypeEnum.ZZSYBNSR.getName() + "”的组合值已存在可用的通道记录“千喜云 编号QD-1-11000000000”，不可重复指定。",
                list.ui().last("error").trim());
        assertEquals("0", Store.find("tsate_declare_channel", clashing).getString("enable"));
        list.select(free).operate("enable");
        assertEquals("1", Store.find("tsate_declare_channel", free).getString("enable"));
    }

    @Test
    public void theChannelFilterDecidesTheSyncButtonsWhichOpenTheirLists() {
        // Disabling the CLOUDCC channel row is what removes it from the filter items and the F7
        // choices below.
        DynamicObject cloud = Store.find("tsate_channel", SupplierEnum.CLOUDCC.getId());
        cloud.set("enable", "0");
        Store.save(cloud);
        Screen list = Screen.openList("tsate_declare_channel");
        CommonFilterColumn column = (CommonFilterColumn) list.list().getCommonFilterColumns().get(0);
        assertEquals(String.valueOf(SupplierEnum.SZYH.getId()), column.getComboItems().get(0).getValue());
        assertEquals(7, column.getComboItems().size());
        // With no channel filter, both sync buttons show.
        assertTrue(list.ui().isVisible("tbsynuser") && list.ui().isVisible("tbsynsh"));
        List<Object> offered = list.filterF7("declarechannel.id").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(7, offered.size());
        assertFalse(offered.contains(SupplierEnum.CLOUDCC.getId()));

        list.filter("declarechannel.id", SupplierEnum.QXY.getId());
        // A QXY filter hides both sync buttons, and an SZYH filter shows them again.
        assertFalse(list.ui().isVisible("tbsynuser") || list.ui().isVisible("tbsynsh"));
        list.filter("declarechannel.id", SupplierEnum.SZYH.getId());
        assertTrue(list.ui().isVisible("tbsynuser"));
        list.operate("tbsynuser");
        // Each sync button opens its own list, and shownForms records them in order.
        assertEquals("tsate_declare_dynuser", ((ListShowParameter) list.ui().shownForms.get(0)).getBillFormId());
        list.operate("tbsynsh");
        assertEquals("tsate_declare_dynsh", ((ListShowParameter) list.ui().shownForms.get(1)).getBillFormId());
    }

    @Test
    public void deleteWithoutSelectionGivesATip() {
        Screen list = Screen.openList("tsate_declare_channel");
        list.select().operate("delete");
        assertEquals("请选择要执行的数据。", list.ui().last("tip"));
        // The single configuration from setUp is still there.
        assertEquals(1, Store.all("tsate_declare_channel").size());
    }
}
