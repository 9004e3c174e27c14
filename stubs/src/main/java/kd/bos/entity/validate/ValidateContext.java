// Stand-in for the platform's kd.bos.entity.validate.ValidateContext: what a validator knows of the running operation.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }
}
