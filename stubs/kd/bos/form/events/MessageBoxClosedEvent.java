// Stand-in for the host platform's answer to a confirm box.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The answer as the client sends it: "6" for Yes, "2" for Cancel, "7" for No, "1" for OK. */
    public String getResultValue() {
        switch (result) {
            case Yes:
                return "6";
            case No:
                return "7";
            case OK:
                return "1";
            default:
                return "2";
        }
    }

    public String getCustomVaule() {
        return customVaule;
    }
}
