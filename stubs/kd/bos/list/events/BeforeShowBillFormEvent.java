// Stand-in for the host platform's event before a list opens one of its bills.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private final Parameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter showParameter) {
        super(source);
        this.parameter = new Parameter(showParameter);
    }

    public Parameter getParameter() {
        return parameter;
    }

    /** What the list is about to show. */
    public static class Parameter {

        private final BillShowParameter showParameter;

        Parameter(BillShowParameter showParameter) {
            this.showParameter = showParameter;
        }

        public BillShowParameter getShowParameter() {
            return showParameter;
        }
    }
}
