/*
 * Scheduled task that runs data-initialization configs. It queries configs with status C, enabled,
 * and execution status A or D, optionally filtered by app. For each config it re-checks the status
 * under a per-config distributed lock, marks it B, instantiates the plugin class and calls
 * startInit, then writes end status C or D, the result text and the incremented count. A global
 * lock is only tried once and released at once, as a check that no other instance holds it.
 * Thread-mode configs get no end record from this task.
 */
package kd.bd.mpdm.mservice.init;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.mservice.init.impl.AbstractDataInitImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 物料主数据，数据初始化定时任务，查询数据初始化表，状态为未执行或执行失败，并且没超过最大失败次数<br>
 * 调用具体的初始化插件类
 * 
 * 数据初始化表，进行扩展
 * <p>
 * 1.单独的实体，自行登记
 * <p>
 * 2.继承实体，继承基类，通过插件控制动作
 */
@SuppressWarnings("unused")
public class MpdmDataInitExecTask extends AbstractTask {

	/**
	 * 日志记录器
	 */
	protected static final Log logger = LogFactory.getLog(MpdmDataInitExecTask.class);
	/** 功能实体 */
	private static final String ENTITY_INIT = "mpdm_datainitconfig";
	/** 允许的最大失败次数 */
	private static final int MAX_ERROR_COUNT = 6;
	/** 定时任务互斥锁标识 */
	private static final String LOCK_KEY = "mmc-datainit-exec";

	/**
	 * These are the only statuses accepted by the query and both re-checks. B marks a running
	 * config and C a successful one.
	 */
	private static final List<String> EXECSTATUSSET = Arrays.asList("A", "D");

	/** 更新数据初始化历史维护状态-开始执行-语句 */
	private static final String UPDATESQL_START_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecbegintime = ?,fexecendtime = ? where fid = ?";
	/** 更新数据初始化历史维护状态-执行结束-语句 */
	private static final String UPDATESQL_END_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecendtime = ?,fexecresult = ?,fexecresult_tag = ?,fexeccount = ? where fid = ?";
	public static final DBRoute scmDBRoute = new DBRoute("scm");

	/**
	 * 多语言资源所属应用
	 */
	private static final String KEY_APPLYNAME = "bd-mpdm-mservice";

	/**
	 * 如果某一个调用这段代码，把未执行/执行失败的初始化执行掉，适合后台触发<br>
	 * 如果执行前端操作，固定传参appNumber，用来判断当前是否为后台触发
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		// 后台调用时，参数为null
		Object appNumber = paramMap.get("appnumber");
		// 查询已启用且未执行/执行失败的初始化配置
		DynamicObjectCollection coll = getInitConfigDataColl(appNumber == null ? "" : appNumber.toString());
		// With nothing to run, no lock is taken.
		if(coll == null || coll.isEmpty()) {
			return;
		}
		String currentExecInstanceId = Instance.getInstanceId();
		// 获取互斥锁，加锁成功后立即释放
		try (DLock lock = DLock.create(LOCK_KEY);) {
			// 【互斥锁】
			if (!lock.tryLock()) {
				// Another instance holds the global lock at this moment, so this run ends without
				// touching any config.
				logger.info("--------mmc.MpdmDataInitExecTask.execute---addLockError---" + "初始化数据尝试加锁失败，数据正在执行中，本次操作终止，当前实例名称：" + currentExecInstanceId);
				return;
			}
		}
		// The global lock is already released here by try-with-resources. Serialization of each
		// config comes from the per-config lock taken below.
		for (DynamicObject data : coll) {
			String newStatus = getInitStatus(data);
			// The status is re-read from the database because the queried collection may be stale.
			if (!EXECSTATUSSET.contains(newStatus)) {
				logger.info(
						"--------mmc.MpdmDataInitExecTask.execute---execInit error,initNumber=" + data.getString("number")
								+ ",initName=" + data.getString("name") + ",当前实例名称：" + currentExecInstanceId
								+ ",执行状态（" + newStatus + "）不为未执行或执行失败，本次跳过执行。");
				continue;
			}
			// The defaults assume success and are overwritten on any error.
			String endStatus = "C";
			String execResult = "ok";
			String execResultText = String.format(ResManager.loadKDString("执行实例：%1$s", "MpdmDataInitExecTask_3",
					KEY_APPLYNAME, new Object[0]), currentExecInstanceId);
			Long id = data.getLong("id");
			int execCount = data.getInt("execcount");
			// 执行失败且超过最大失败次数时跳过
			if ("D".equals(newStatus) && execCount > MAX_ERROR_COUNT) {
				// For a non-thread-mode config whose count starts at 0, runs write counts 1
				// through 7, and a D config with count 7 is skipped, so it is tried at most seven
				// times.
				continue;
			}
			boolean isThreadMode = data.getBoolean("isthreadmode");
			String lockKeys = LOCK_KEY + "-" + data.getLong("id");
			String lockDesc = LOCK_KEY + "-" + data.getString("name");
			DLock lock1 = DLock.create(lockKeys, lockDesc);
			// lock() blocks until the lock is acquired, unlike the earlier tryLock.
			lock1.lock();
			try {
				// Re-read under the per-config lock, since another instance may have just run it.
				newStatus = getInitStatus(data);
				if (!EXECSTATUSSET.contains(newStatus)) {
					// continue still runs finally, so the lock is released, but no end status is
					// written.
					continue;
				}
				// Writing B before running makes the re-check of other instances see neither A nor
				// D, so they skip this config.
				setInitStartStatus(id);
				String errorMsg = execInit(data);
				// execInit returns an empty string on success or when no plugin is set. Any other
				// text is an error.
				if (!StringUtils.isEmpty(errorMsg)) {
					endStatus = "D";
					execResultText = errorMsg;
					execResult = String.format(
							ResManager.loadKDString("发生错误：%1$s", "MpdmDataInitExecTask_2", KEY_APPLYNAME,
									new Object[0]),
							execResultText);
				}
			} catch (Exception ex) {
				// Exceptions thrown by startInit are not caught in execInit and land here.
				logger.error(ex);
				endStatus = "D";
				execResultText = ExceptionUtils.getExceptionStackTraceMessage(ex);
				execResult = String.format(ResManager.loadKDString("发生错误：%1$s", "MpdmDataInitExecTask_2",
						KEY_APPLYNAME, new Object[0]), execResultText);
			} finally {
				// Unlocking in finally keeps a failing init from holding the lock.
				lock1.unlock();
				lock1.close();
			}
			// In thread mode the status stays B, and this task writes no end status or count.
			if (!isThreadMode) {
				setInitEndStatus(id, endStatus, execResult, execResultText, execCount + 1);
			}
		}
	}

	/**
	 * 调用方法，执行初始化
	 * 
	 * @param data
	 *            配置实例
	 * @return 错误信息，成功时为空
	 */
	private String execInit(DynamicObject data) {
		String pluginClass = data.getString("plugin");
		if (StringUtils.isEmpty(pluginClass)) {
			// An empty plugin class counts as success.
			return "";
		}
		String errorMsg = "";
		Long id = data.getLong("id");
		try {
			// The plugin class needs an accessible no-argument constructor. Reflection failures
			// become the error text.
			Object object = Class.forName(pluginClass).newInstance();
			if (AbstractDataInitImpl.class.isInstance(object)) {
				((AbstractDataInitImpl) object).startInit(id, data.getBoolean("isthreadmode"));
			} else {
				errorMsg = String.format(
						ResManager.loadKDString("执行插件（%1$s）未继承标准初始化接口类。", "MpdmDataInitExecTask_1",
								KEY_APPLYNAME, new Object[0]), pluginClass);
			}
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
			errorMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
		}
		return errorMsg;
	}

	/**
	 * 修改数据初始化历史维护状态-执行结束-结果
	 */
	private void setInitEndStatus(Long id, String endStatus, String execResult, String execResultText, int execCount) {
		// Only fexecresult is capped at 240 characters, so a 300-character message keeps its first
		// 240. execResultText is written in full.
		if (null != execResult && execResult.length() > 240) {
			execResult = execResult.substring(0, 240);
		}
		DB.execute(scmDBRoute, UPDATESQL_END_STATUS, new Object[] { endStatus, new Date(), execResult, execResultText, execCount, id });
	}

	/**
	 * 修改数据初始化历史维护状态-开始执行状态
	 */
	private void setInitStartStatus(Long id) {
		// Sets status B, the begin time to now, and clears the end time to null.
		DB.execute(scmDBRoute, UPDATESQL_START_STATUS, new Object[] { "B", new Date(), null, id });
	}

	/**
	 * 获取初始化的原状态
	 * 
	 * @param data
	 *            配置实例
	 * @return 当前执行状态
	 */
	private String getInitStatus(DynamicObject data) {
		// Reads the current status from the database, not from the passed row, which may be stale.
		DynamicObject newData = QueryServiceHelper.queryOne(ENTITY_INIT, "execstatus", new QFilter[] {
				new QFilter("id", "=", data.getLong("id")) });
		return newData.getString("execstatus");
	}

	/**
	 * 获取初始化的数据集合，已启用，未执行/执行失败 状态的单据
	 * 
	 * @param appNumber
	 *            参数为空代表后台自动触发，不为空时按所属应用编码过滤
	 * @return 初始化配置数据
	 */
	private DynamicObjectCollection getInitConfigDataColl(String appNumber) {
		// Only configs with status C, enable "1", and execution status A or D are loaded,
		// optionally narrowed by appnum.
		QFilter qf = new QFilter("status", "=", "C");
		qf.and(new QFilter("enable", "=", "1"));
		qf.and(new QFilter("execstatus", "in", EXECSTATUSSET));
		if (!StringUtils.isEmpty(appNumber)) {
			qf.and(new QFilter("appnum", "=", appNumber));
		}
		return QueryServiceHelper.query(ENTITY_INIT, getSelectProperties(), new QFilter[] { qf });
	}

	/**
	 * 获取查询字段
	 * 
	 * @return 逗号分隔的字段列表
	 */
	private String getSelectProperties() {
		// The list must include every property that execute and execInit read from each row.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",name");
		sb.append(",execstatus");
		sb.append(",plugin");
		sb.append(",appnum");
		sb.append(",execcount");
		sb.append(",isthreadmode");
		return sb.toString();
	}
}
