/*
 * Checks the upgrade form, which loads an ITsateUpgradService by the class name typed into path.
 * It shows the service's explanation as a confirm and starts the upgrade under a new task id kept
 * in taskid; later it shows the service's result for that id. RecordingUpgrade is the service
 * named in the test. Its DONE map is static and shared across tests, so setUp clears it.
 */
package kd.taxc.tsate.formplugin.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Screen;
import kd.taxc.tsate.common.upgrade.ITsateUpgradService;
import kd.taxc.tsate.common.upgrade.UpgradeResult;

public class TsateUpgradePluginTest {

    /** An upgrade a user names on the form. */
    public static class RecordingUpgrade implements ITsateUpgradService {

        /**
         * Maps task id to result message; upgrade writes it and getResult reads it, so getResult
         * wraps null for an unknown id.
         */
        static final Map<String, String> DONE = new HashMap<>();

        @Override
        public String getExplain() {
            return "升级申报记录";
        }

        @Override
        public void upgrade(String taskId) {
            // Records a fixed result, so the test can check that the form passes the same task id
            // to upgrade and later to the result lookup.
            DONE.put(taskId, "已升级 3 条");
        }

        @Override
        public UpgradeResult getResult(String taskId) {
            return new UpgradeResult(DONE.get(taskId));
        }
    }

    @Before
    public void setUp() {
        Host.reset();
        RecordingUpgrade.DONE.clear();
    }

    @Test
    public void upgradeRunsAfterTheConfirmAndItsResultShows() {
        Screen form = Screen.open("tsate_upgrade");
        form.set("path", RecordingUpgrade.class.getName());
        form.click("result");
        // Asking for the result before any upgrade gives a tip, because taskid is still empty.
        assertEquals("不存在升级任务，请先发起升级。", form.ui().last("tip"));
        form.click("upgrade");
        assertEquals("升级申报记录", form.ui().last("confirm"));
        form.confirm(MessageBoxResult.Cancel);
        // Cancel at the confirm starts nothing and leaves taskid empty.
        assertNull(form.value("taskid"));
        form.click("upgrade").confirm(MessageBoxResult.Yes);
        String taskId = (String) form.value("taskid");
        assertNotNull(RecordingUpgrade.DONE.get(taskId));
        form.click("result");
        assertEquals("已升级 3 条", form.ui().last("message"));
    }

    @Test
    public void aMissingOrWrongClassGivesTheErrors() {
        Screen form = Screen.open("tsate_upgrade");
        form.click("upgrade");
        assertEquals("请选择一个升级任务", form.ui().last("error"));
        // An unknown class and a class that does not implement the service interface give the same
        // error. The messages are cleared so the last error read comes from the second attempt.
        form.set("path", "kd.taxc.tsate.NoSuchUpgrade");
        form.click("upgrade");
        assertEquals("服务获取失败，请联系开发人员（查看后台日志信息）。", form.ui().last("error"));
        form.set("path", String.class.getName());
        form.ui().messages.clear();
        form.click("upgrade");
        assertEquals("服务获取失败，请联系开发人员（查看后台日志信息）。", form.ui().last("error"));
    }
}
