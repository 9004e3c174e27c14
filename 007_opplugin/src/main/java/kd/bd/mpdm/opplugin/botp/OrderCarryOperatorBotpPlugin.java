/*
 * Fills the operator, operator group and department on pushed bills from the current user.
 * afterConvert finds the target bills by main type and passes them to handleOperatorByBotp. That
 * method chooses one of two paths for each bill. If the bill has an org but no operator,
 * setOperator looks for the current user's operator record. Otherwise setDept works from the
 * operator already on the bill. Both paths fill the department through initDeptByOperator, which
 * shares one lookup cache with every bill in the call.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 下推时，带出操作员
 */
public class OrderCarryOperatorBotpPlugin extends AbstractConvertPlugIn {
  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    super.afterConvert(e);

    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    // The target entity key is the main type's string form. Every matched bill is then passed to
    // the shared static handler.
    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
    handleOperatorByBotp(entitys, getTgtMainType());
  }


  /**
   * 下推时，操作员为空，业务组织在操作员组中，则带出当前登录用户对应的操作员和部门
   * @param billEntityType 单据实体类型
   */
  public static void handleOperatorByBotp(ExtendedDataEntity[] entitys,
      BillEntityType billEntityType) {
    // Cache of resolved departments shared across all bills in this call, keyed by org id followed
    // by user id. It lets bills with the same org and user avoid repeat department queries.
    Map<String, DynamicObject> deptMap = new HashMap<>(entitys.length);
    // A null entity type returns before any bill is touched.
    if (null == billEntityType) {
      return;
    }
    for (ExtendedDataEntity entity : entitys) {
      DynamicObject bill = entity.getDataEntity();
      IDataEntityProperty operatProp = billEntityType.findProperty("operator");
      // 有些单据无操作员等字段
      IDataEntityProperty operatGroupProp = billEntityType.findProperty("operatorgroup");
      IDataEntityProperty deptProp = billEntityType.findProperty("dept");
      DynamicObject org = bill.getDynamicObject("org");
      // 非物流字段
      if (operatProp == null || operatGroupProp == null || deptProp == null) {
        continue;
      }
      DynamicObject operator = bill.getDynamicObject("operator");
      // 业务组织为空或操作员不为空时 不带出操作员
      boolean isNotUpdDept = org == null || operator != null;
      // Only an org-bearing bill with an empty operator goes to setOperator. Every other bill goes
      // to setDept, which itself does nothing when org is null.
      if (!isNotUpdDept) {
        setOperator(bill, org, deptMap);
      } else {
        setDept(bill, org, deptMap, operator);
      }
    }

  }

  private static void setOperator(DynamicObject bill, DynamicObject org, Map<String, DynamicObject> deptMap) {
    DynamicObject dept = bill.getDynamicObject("dept");
    // 操作员组有效
    QFilter groupQFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", org.getLong("id"));
    // Only enabled operator groups of type KCZ pass, and only within the org's base-data scope.
    QFilter groupQFilter02 = new QFilter("operatorgrouptype", "=", "KCZ").and("enable", "=", "1");
    Map<Object, DynamicObject> map =
        BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{groupQFilter01, groupQFilter02});
    long userId = UserServiceHelper.getCurrentUserId();
    // If the org has no matching group, the bill's operator, group and department are all left as
    // they are.
    if (map.size() != 0) {
      // 当前操作员有效
      QFilter operatorQFilter = new QFilter("operatorgrpid", "in", map.keySet()).and("operatorid", "=", userId)
          .and("invalid", "=", "0");
      DynamicObject operator =
          BusinessDataServiceHelper.loadSingleFromCache("bd_operator",
              "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
              new QFilter[]{operatorQFilter});
      if (null != operator) {
        bill.set("operator", operator);
        // The group is reloaded with only its id, taken from the operator record's operatorgrpid.
        DynamicObject operatorGroup = BusinessDataServiceHelper.loadSingleFromCache("bd_operatorgroup", "id",
            new QFilter("id", "=", operator.getLong("operatorgrpid")).toArray());
        bill.set("operatorgroup", operatorGroup);
        // 当前部门为空时 进行赋值
        if (dept == null) {
          // Cache key example: org id 100 and user id 200 give "100200".
          initDeptByOperator(bill, deptMap, operator, org.getString("id") + userId);
        }
      } else {
        // A group exists but the current user is not a valid operator in it, so any operator or
        // group carried over by conversion is cleared.
        bill.set("operator", null);
        bill.set("operatorgroup", null);
      }
    }
  }

  private static void setDept(DynamicObject bill, DynamicObject org, Map<String, DynamicObject> deptMap,
      DynamicObject operator) {
    DynamicObject dept;
    dept = bill.getDynamicObject("dept");
    // 部门为空时 业务组织不为空取操作员默认部门
    if (dept == null && org != null) {
      // Here the user id is taken from the operator already on the bill, not from the logged-in
      // user. The department therefore follows that operator's user.
      long userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
      initDeptByOperator(bill, deptMap, operator, org.getString("id") + userId);
    }
  }

  private static void initDeptByOperator(DynamicObject bill, Map<String, DynamicObject> deptMap,
      DynamicObject operator, String cacheKey) {
    DynamicObject dept;
    // 按业务组织和操作员对应用户取缓存的部门
    dept = deptMap.get(cacheKey);
    // 缓存中有部门时直接赋值
    if (dept != null) {
      bill.set("dept", dept);
      return;
    }
    // 获取当前操作员部门列表
    List<Long> userdeptIds =
        UserServiceHelper.getUserDepartments((Long) operator.getDynamicObject("operatorid").getPkValue(), true, false);
    // 部门列表不为空 取第一个
    if (userdeptIds != null && userdeptIds.size() > 0) {
      Long deptId = userdeptIds.get(0);
      // A new bos_org object with only its id set is placed on the bill. It is cached only when a
      // department was found, so an empty result is queried again for the next bill.
      dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
      dept.set("id", deptId);
      bill.set("dept", dept);
      deptMap.put(cacheKey, dept);
    }
  }

}
