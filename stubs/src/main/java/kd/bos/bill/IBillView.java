// Stand-in for the platform's kd.bos.bill.IBillView: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
