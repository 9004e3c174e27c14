// Stand-in for the platform's kd.bos.entity.validate.ValidateResultCollection: the validators' results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** The results of the validators that found errors. */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }
}
