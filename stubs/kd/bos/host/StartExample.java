// The start example, the host's part: the host loads the presets, a taxpayer organisation is
// created, and a user opens the received-message list by its form number and downloads a message.
// Run: mvn -q compile exec:java
package kd.bos.host;

import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StartExample {

    public static void main(String[] args) throws Exception {
        Host.reset();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG01");
        org.set("name", "示例纳税人");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxorg.set("id", org.getPkValue());
        taxorg.set("org", org.getPkValue());
        taxorg.set("taxpayer", "示例纳税人");
        taxorg.set("unifiedsocialcode", "91110000000000000X");
        SaveServiceHelper.save(new DynamicObject[]{taxorg});

        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("tsate_msg_receive");
        msg.set("transeq", "TS0001");
        msg.set("data", "{\"nsrsbh\":\"91110000000000000X\",\"status\":\"success\"}");
        SaveServiceHelper.save(new DynamicObject[]{msg});

        Screen list = Screen.openList("tsate_msg_receive");
        list.link("data", msg.getPkValue());
        String url = list.ui().urls.get(0);
        byte[] body = Meta.bytes(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
        System.out.println("downloaded TS0001.txt: " + new String(body, StandardCharsets.UTF_8));
    }
}
