// Stand-in for the platform's kd.bos.metadata.form.BillFormAp: the root of a bill form's layout, with its list and mobile forms
// (none are known here).
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    public FormMetadata getListMeta() {
        return null;
    }

    public FormMetadata getMobMeta() {
        return null;
    }

    public FormMetadata getMobListMeta() {
        return null;
    }
}
