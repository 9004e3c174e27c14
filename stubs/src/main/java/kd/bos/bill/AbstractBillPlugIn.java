// Stand-in for the platform's kd.bos.bill.AbstractBillPlugIn: the base of bill form plugins (all events are on AbstractFormPlugin).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
