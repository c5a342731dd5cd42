// Stand-in for the host platform's description of a bill to show: a form with the pk it opens.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private Object copyFromPkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The pk of the stored bill a new bill copies (the user's copy), or null. */
    public Object getCopyFromPkId() {
        return copyFromPkId;
    }

    public void setCopyFromPkId(Object copyFromPkId) {
        this.copyFromPkId = copyFromPkId;
    }

    /** The show parameter itself, where its custom parameters are kept. */
    public BillShowParameter getShowParameter() {
        return this;
    }
}
