// Stand-in for the host platform's import plug-in: it sees the rows before they are saved.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Called by the host's import. */
    public void runBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
