/*
 * Rejects material distribution records whose createorg, mftorg, workcentre, material and
 * workstation ids repeat, either within the batch being validated or against an enabled record
 * already stored in mpdm_materialdistr. Each entity's five ids are joined into one key. The first
 * entity with a key is checked against the database and then remembered. Any later entity in the
 * batch with the same key is flagged without a query.
 */
package kd.bd.mpdm.opplugin.distr;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验供应组织、需求组织、工作中心、物料、工位的组合值不重复
 **/
public class MaterialDistrValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] extendedDataEntities = this.dataEntities;
		String errMsg = ResManager.loadKDString("“供应组织”“需求组织”“工作中心”“物料编码”“工位”的组合值与其他表单重复，请至少修改一项。",
				"MaterialDistrValidator_0", "bd-mpdm-opplugin", new Object[0]);
		// Keys already seen in this batch; only presence matters, and the stored value is always
		// 1.
		Map<String, Integer> uniqueMap = new HashMap<>(16);

		for (int i = 0; i < extendedDataEntities.length; i++) {
			DynamicObject obj = extendedDataEntities[i].getDataEntity();

			StringBuilder key = new StringBuilder();
			// Example: ids 1, 2, 3, 4 and 5 give "1#2#3#4#5#"; the separator keeps ids such as 1
			// and 23 apart from 12 and 3.
			key.append(obj.getLong("createorg.id")).append("#");
			key.append(obj.getLong("mftorg.id")).append("#");
			key.append(obj.getLong("workcentre.id")).append("#");
			key.append(obj.getLong("material.id")).append("#");
			key.append(obj.getLong("workstation.id")).append("#");
			Integer count = uniqueMap.get(key.toString());
			if (count != null) {
				// 本次保存存在重复
				this.addErrorMessage(extendedDataEntities[i], errMsg);
			} else {
				// 数据库查询是否存在重复
				QFilter qFilter = new QFilter("createorg.id", "=", obj.getLong("createorg.id"));
				qFilter.and("mftorg.id", "=", obj.getLong("mftorg.id"));
				qFilter.and("workcentre.id", "=", obj.getLong("workcentre.id"));
				qFilter.and("material.id", "=", obj.getLong("material.id"));
				qFilter.and("workstation.id", "=", obj.getLong("workstation.id"));
				// Only enabled stored records count as conflicts, so a disabled record may share
				// the combination.
				qFilter.and("enable", "=", "1");
				// When the entity has a primary key, its own stored row is excluded so that
				// re-saving it does not match itself.
				Object pkValue = obj.getPkValue();
				if (pkValue != null) {
					qFilter.and("id", "<>", pkValue);
				}

				DynamicObject distr = QueryServiceHelper.queryOne("mpdm_materialdistr", "id", new QFilter[] { qFilter });
				if (distr != null) {
					// 存在重复，且并非当前单据
					this.addErrorMessage(extendedDataEntities[i], errMsg);
				}
				// The key is recorded even when the database query flagged the entity, so later
				// batch entries with the same key are reported as in-batch duplicates.
				uniqueMap.put(key.toString(), 1);
			}
		}
	}
}
