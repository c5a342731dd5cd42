/*
 * Fills the declaring-organization field and the taxpayer ID, taxpayer name and tax authority
 * fields that follow from it. On a new, non-copied form the organization is defaulted once per
 * page, with the page cache flag "org_init" marking that this has been done. setExtraInfo then
 * refreshes the three derived fields after new data and after every data binding. The organization
 * lookup is limited to the user's permitted organizations that BastaxTaxorgBusiness reports as
 * taxpayer and checked, and the same permission query picks the default.
 */
package kd.taxc.tsate.formplugin.ckts;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.tctb.taxmain.TaxmainDomain;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;

/**
 * 申报组织选择与纳税人信息补全
 */
public class CktsHgFormplugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here sends lookups on the org field to beforeF7Select in this class.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isInit = getPageCache().get("org_init");
        Boolean isCopyP = (Boolean) this.getView().getFormShowParameter().getCustomParams().get("iscopy");
        // A missing iscopy parameter counts as false; a copied record keeps its copied org instead
        // of being defaulted.
        boolean isCopy = isCopyP == null ? false : isCopyP.booleanValue();
        if (StringUtils.isEmpty(isInit) && !isCopy) {
            setDefaultOrgId();
            getPageCache().put("org_init", "true");
        }
        // Runs even when defaulting is skipped, so a copied org still gets its derived fields.
        setExtraInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setExtraInfo();
    }

    /**
     * 字段补全 {纳税人识别号 ,纳税人名称 ,主管税务机关}
     */
    public void setExtraInfo() {
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
        // With no org, the three fields are cleared so values from an earlier org do not remain.
        if (orgDyn == null) {
            this.getModel().setValue("nsrsbh", null);
            this.getModel().setValue("nsrmc", null);
            this.getModel().setValue("taxorgan", null);
            return;
        }
        Long orgId = orgDyn.getLong("id");
        TaxmainDomain taxmain = new TaxmainDomain();
        // Adds the unified social code and taxpayer entry fields to the domain's default query
        // field list before loading.
        taxmain.setQueryFileds(taxmain.getQueryFileds() + ",taxorgentry.entry_unifiedsocialcode,taxorgentry.entry_taxpayer");
        taxmain.loadByOrgIds(Collections.singletonList(orgId));

        // All three getters take the org id and 1L.
        this.getModel().setValue("nsrsbh", taxmain.getNsrsbh(orgId, 1L));
        this.getModel().setValue("nsrmc", taxmain.getNsrsmc(orgId, 1L));
        this.getModel().setValue("taxorgan", taxmain.getTaxOffice(orgId, 1L));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (name.equals("org")) {
            RequestContext rc = RequestContext.get();
            TaxResult<List<Long>> permOrgsResult = PermDataServiceHelper.getAllPermOrgs(Long.valueOf(rc.getUserId()), "tsate", "tsate_ckts_hg", "47150e89000000ac");
            // If the permission query fails, no filter is added and the lookup keeps its
            // unfiltered list.
            if (permOrgsResult.isSuccess()) {
                List<Long> taxpayerOrgIds;
                if (permOrgsResult.getData().size() > 0) {
                    taxpayerOrgIds = BastaxTaxorgBusiness.queryIsTaxpayerAndCheckedOrgIds(permOrgsResult.getData());
                } else {
                    // With no permitted orgs, the list holds only -1, so the "in" filter is not
                    // empty and narrows the lookup to id -1.
                    taxpayerOrgIds = Collections.singletonList(-1L);
                }

                evt.getCustomQFilters().add(new QFilter("id", "in", taxpayerOrgIds));
            }
        }
    }

    /**
     * 获取并设置默认申报组织
     */
    public void setDefaultOrgId() {
        RequestContext rc = RequestContext.get();
        Long currentOrgId = rc.getOrgId();
        TaxResult<List<Long>> permOrgsResult = PermDataServiceHelper.getAllPermOrgs(Long.valueOf(rc.getUserId()), "tsate", "tsate_ckts_hg", "47150e89000000ac");
        // On failure the org value is left as it is.
        if (permOrgsResult.isSuccess()) {
            List<Long> permOrgIds = permOrgsResult.getData();
            List<Long> taxpayerOrgIds = BastaxTaxorgBusiness.queryIsTaxpayerAndCheckedOrgIds(permOrgIds);
            // Example: current org 100 with taxpayer orgs [200, 100] selects 100; with [200, 300]
            // it falls back to 200; with an empty list the org is cleared.
            if (taxpayerOrgIds.contains(currentOrgId)) {
                this.getModel().setValue("org",currentOrgId);
            } else {
                if (taxpayerOrgIds.size() > 0) {
                    this.getModel().setValue("org", taxpayerOrgIds.get(0));
                } else {
                    this.getModel().setValue("org", null);
                }
            }
        }
    }

}
