// Stand-in for the platform's kd.bos.entity.validate.AbstractValidator: an operation's check over the bills; errors drop a bill.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected OperateOption option;
    protected ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<Object> failed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    public abstract void validate();

    /** Called by the operation before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ValidateContext context,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = context;
        this.dataEntities = dataEntities;
        validateResult.setValidatorKey(getClass().getName());
    }

    /** Fields the validator reads; the operation loads whole bills, so this is informative only. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** The bills (DynamicObject, by identity) that got an error or fatal error. */
    public Set<Object> getFailedDataEntities() {
        return failed;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (dataEntity != null && level != ErrorLevel.Warning) {
            failed.add(dataEntity.getDataEntity());
        }
        Object pk = dataEntity == null || dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
        OperateErrorInfo info = new OperateErrorInfo(getClass().getName(), level, pk);
        info.setMessage(message);
        validateResult.getAllErrorInfo().add(info);
    }
}
