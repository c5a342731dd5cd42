/*
 * Builds mapping records from JSON pasted into two large-text fields. A click on btnok reads the
 * fb and zb texts and calls genData once for each non-blank one, fb first. genData parses the JSON
 * into JmxzdmVo items and looks each swsxdm up by number in a tree entity chosen by the flag. For
 * each item it finds, it saves a new tsate_jmxzdm_mapping row, unless the item already equals the
 * tree entry or a mapping already exists.
 */
package kd.taxc.tsate.formplugin.tool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

public class GenJmxzdmToolPlugin extends AbstractFormPlugin {

    /**
     * ZB_TREE is searched for the zb text and FB_TREE for the fb text; SAVE_TREE receives the
     * generated mappings.
     */
    private static final String ZB_TREE = "tpo_discount_tree";
    private static final String FB_TREE = "tpo_yearitems_tree";
    private static final String SAVE_TREE = "tsate_jmxzdm_mapping";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String itemKey = source.getKey();
        if (StringUtils.equals(itemKey, "btnok")) {
            LargeTextEdit fbLargeTextEdit = this.getView().getControl("fbtext");
            LargeTextEdit zbLargeTextEdit = this.getView().getControl("zbtext");
            String fbDm = "";
            String zbDm = "";
            // fb
            if (EmptyCheckUtils.isNotEmpty(fbLargeTextEdit)) {
                fbDm = (String) this.getModel().getValue(fbLargeTextEdit.getTagFieldKey());
            }
            // zb
            if (EmptyCheckUtils.isNotEmpty(zbLargeTextEdit)) {
                zbDm = (String) this.getModel().getValue(zbLargeTextEdit.getTagFieldKey());
            }
            if (StringUtils.isNotBlank(fbDm)) {
                genData(fbDm, Boolean.FALSE);
            }
            if (StringUtils.isNotBlank(zbDm)) {
                genData(zbDm, Boolean.TRUE);
            }

        }

    }

    /**
     * isZb picks both the tree entity to search and the mapping field, discount or discountfb,
     * that receives the found tree row's primary key. A parse failure shows a notification and
     * saves nothing. New rows are saved in one batch at the end, and the success notification
     * appears even when that batch is empty.
     */
    private void genData(String json, Boolean isZb) {
        List<DynamicObject> saveData = new ArrayList<>();
        String discountFlag = "";
        String metadata = "";
        if (isZb) {
            discountFlag = "discount";
            metadata = ZB_TREE;
        } else {
            discountFlag = "discountfb";
            metadata = FB_TREE;
        }
        List<JmxzdmVo> result = null;
        //json check
        try {
            result = JSON.parseArray(json, JmxzdmVo.class);
        }catch (Exception e){
            this.getView().showErrorNotification("parse Json error" + e.getMessage());
            return;
        }
        for (JmxzdmVo jmxzdm : result) {
            // check third metadata have swsxdm ,when not continue
            // get swsxdm
            String swsxdm = jmxzdm.getSwsxdm();
            // The same number filter is used twice: to find the tree row and to check whether a
            // mapping with that number already exists.
            QFilter[] numberFilters = new QFilter("number", "=", swsxdm).toArray();
            // load swsxdm by number
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(metadata, MetadataUtil.getAllFieldString(metadata), numberFilters);
            if (EmptyCheckUtils.isNotEmpty(dynamicObject)) {
                String jmxzmc = jmxzdm.getJmxzmc();
                String jmxzdmValue = jmxzdm.getJmxzdm();
                String name = dynamicObject.getString("name");
                String deductionNumber = dynamicObject.getString("deductiontype.number");
                // The deduction type number gets a 00 prefix before it is compared with jmxzdm, so
                // a tree entry whose deduction type number is 1 matches a jmxzdm of 001.
                deductionNumber = "00" + deductionNumber;
                // compatible insert and modify
                if ((StringUtils.equals(jmxzmc, name) && StringUtils.equals(jmxzdmValue, deductionNumber)) || EmptyCheckUtils.isNotEmpty(QueryServiceHelper.queryOne(SAVE_TREE, "id", numberFilters))) {
                    // Rerunning the tool with the same JSON creates no duplicates, because any
                    // number that already has a mapping is skipped here.
                    continue;
                }
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(SAVE_TREE);
                // Every new mapping goes into the tsate_channel group whose number is 5; enable
                // and sbtype are fixed values.
                DynamicObject group = QueryServiceHelper.queryOne("tsate_channel", "id", new QFilter("number", "=", "5").toArray());
                mapping.set("group", group.getLong("id"));
                mapping.set("enable", "1");
                mapping.set("number", swsxdm);
                mapping.set("sbtype", "qysdsjb");
                mapping.set(discountFlag, dynamicObject.getPkValue());
                mapping.set("jmxzdm", jmxzdmValue);
                mapping.set("name", jmxzmc);
                saveData.add(mapping);
            }
        }
        DynamicObject[] objects = new DynamicObject[saveData.size()];
        SaveServiceHelper.save(saveData.toArray(objects));
        this.getView().showSuccessNotification("gen data success!");
    }

    /**
     * fastjson binds parsed items to this class, and the setters are what let parseArray fill
     * jmxzmc, swsxdm and jmxzdm from JSON keys of the same names.
     */
    static class JmxzdmVo {

        private String jmxzmc;
        private String swsxdm;
        private String jmxzdm;

        public String getJmxzmc() {
            return jmxzmc;
        }

        public String getSwsxdm() {
            return swsxdm;
        }

        public String getJmxzdm() {
            return jmxzdm;
        }

        public void setJmxzmc(String jmxzmc) {
            this.jmxzmc = jmxzmc;
        }

        public void setSwsxdm(String swsxdm) {
            this.swsxdm = swsxdm;
        }

        public void setJmxzdm(String jmxzdm) {
            this.jmxzdm = jmxzdm;
        }
    }
}
