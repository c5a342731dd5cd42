// Stand-in for the host platform's proxy that sets client-side properties of a control.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
