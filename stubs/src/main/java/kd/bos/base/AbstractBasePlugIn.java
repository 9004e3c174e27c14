// Stand-in for the platform's kd.bos.base.AbstractBasePlugIn: the base of base-data form plugins (a bill plugin here).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
