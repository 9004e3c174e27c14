/*
 * Checks each bill being deleted by calling SplitAndResDelValidator.billPresetDelValidate with the
 * header flag syspreset, the entry flag ispreset and the entry collection entryentity. Any
 * non-empty text it returns becomes that bill's error message.
 */
package kd.bd.mpdm.opplugin.manusysconfig;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.splitresworkcheck.SplitAndResDelValidator;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 生产系统预设参数配置单-删除操作校验器
 */
public class ManuSysConfigDelValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = new HashSet<>(16);
		fields.add("number");
		fields.add("syspreset");
		fields.add("entryentity");
		fields.add("entryentity.ispreset");
		return fields;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
			// 返回预设删除校验错误信息
			String res = SplitAndResDelValidator.billPresetDelValidate(rowDataEntity, "syspreset",
					"ispreset", "entryentity");
			// An empty result means the bill passed, so no error is added.
			if (res.length() != 0) {
				addErrorMessage(rowDataEntity, res);
			}
		}
	}
}
