/*
 * Limits the options of the "logintype" combo to the declaration types chosen in the multi-select
 * "sblx" field. The options are recomputed after the bill's data is bound and again whenever
 * "sblx" changes, so the combo always reflects the current selection. The class also registers
 * itself as the F7 listener on "sblx".
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.tsate.formplugin.enums.TaxBureauTypeEnum;
import kd.taxc.tsate.formplugin.enums.TsateBusinessEnum;

public class DeclareBaseInfoEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit sblxEdit = this.getControl("sblx");
        sblxEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        controlLoginTypeCombos();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("sblx".equals(name)) {
            controlLoginTypeCombos();
        }
    }

    /**
     * Builds the option list from the set of selected type numbers. With one type, "iit_zhsd_sbb"
     * gives the personal-tax options and anything else gives the corporate ones. With several
     * types, "iit_zhsd_sbb" among them gives every option, otherwise corporate only. An empty
     * selection clears the options, and a null value leaves the combo as it is.
     */
    private void controlLoginTypeCombos() {
        Object value = getModel().getValue("sblx");// 申报类型 值
        if (value != null) {
            MulBasedataDynamicObjectCollection mul = (MulBasedataDynamicObjectCollection) value;
            // A set is used, so two rows that carry the same number count as one type and take the
            // single-type branch.
            Set<String> typeSets = mul.stream().map(item -> item.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
            boolean grsds = typeSets.contains("iit_zhsd_sbb");
            // 所得税自行申报表是个人
            List<ComboItem> comboItems;
            if (typeSets.size() == 1) {
                if (grsds) {
                    comboItems = TaxBureauTypeEnum.getMatchEnums(TsateBusinessEnum.PERSONAL_TAX);
                } else {
                    comboItems = TaxBureauTypeEnum.getMatchEnums(TsateBusinessEnum.CORPORATE_TAX);
                }
                updateLoginType(comboItems);
            } else if (typeSets.size() > 1) {
                if (grsds) {
                    comboItems = TaxBureauTypeEnum.getAllEnums();
                } else {
                    comboItems = TaxBureauTypeEnum.getMatchEnums(TsateBusinessEnum.CORPORATE_TAX);
                }
                updateLoginType(comboItems);
            } else {
                // 清空取值范围
                updateLoginType(new ArrayList<>());
            }

        }
    }

    /**
     * Replacing the items does not refresh the client on its own; updateView pushes the new list
     * to the page.
     */
    private void updateLoginType(List<ComboItem> comboItems) {
        ComboEdit loginTypeEdit = this.getView().getControl("logintype");
        loginTypeEdit.setComboItems(comboItems);
        getView().updateView("logintype");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }


}
