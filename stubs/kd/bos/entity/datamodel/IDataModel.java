// Stand-in for the form platform's IDataModel: the form's data that the plug-in fills.
package kd.bos.entity.datamodel;

public interface IDataModel {

    void setValue(String key, Object value);
}
