// Stand-in for the host platform's list model.
package kd.bos.entity.datamodel;

public interface IListModel {

    void setFieldCotnrolRules(Object rules);
}
