// Stand-in for the platform's kd.bos.entity.datamodel.IBillModel: the data model of a bill form.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
