package kd.bd.mpdm.business.tree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.tree.support.TreeQueryErrors;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.exception.KDBizException;

/**
 * 树查询上下文，保存与树查询相关的条件及配置信息
 *
 */
public class TreeQueryContext implements Serializable {

	/**
	 * Serialization works only if every value in customParams is Serializable.
	 */
	private static final long serialVersionUID = -4609235302272635352L;

	/**
	 * 查询上下文ID
	 */
	private String contextId;

	/**
	 * rowid的缓存标识
	 */
	private String rowIdCacheKey;

	/**
	 * 展开最大层级（1-30之间）
	 */
	private int maxLevel;

	/**
	 * 展开的目标层级
	 */
	private int targetLevel;

	/**
	 * 展开方式
	 */
	private ExpandMethod expandMethod;

	/**
	 * 自定义参数
	 */
	private Map<String, Object> customParams;

	/**
	 * Sets context id.
	 *
	 * @param contextId 查询上下文ID
	 */
	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	/**
	 * Sets row id cache key.
	 *
	 * @param rowIdCacheKey rowid的缓存标识
	 */
	public void setRowIdCacheKey(String rowIdCacheKey) {
		this.rowIdCacheKey = rowIdCacheKey;
	}

	/**
	 * Gets expand method.
	 *
	 * @return 展开方式 expand method
	 */
	public ExpandMethod getExpandMethod() {
		return expandMethod;
	}

	/**
	 * Sets expand method.
	 *
	 * @param expandMethod 展开方式
	 */
	public void setExpandMethod(ExpandMethod expandMethod) {
		this.expandMethod = expandMethod;
	}

	/**
	 * Gets max level.
	 *
	 * @return 展开最大层级 max level
	 */
	public int getMaxLevel() {
		return maxLevel;
	}

	/**
	 * Sets max level.
	 *
	 * @param maxLevel 展开最大层级
	 */
	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	/**
	 * Gets context id.
	 *
	 * @return 查询上下文ID context id
	 */
	public String getContextId() {
		return contextId;
	}

	/**
	 * Gets row id cache key.
	 *
	 * @return rowid的缓存标识 row id cache key
	 */
	public String getRowIdCacheKey() {
		return rowIdCacheKey;
	}

	/**
	 * Gets target level.
	 *
	 * @return 展开的目标层级 target level
	 */
	public int getTargetLevel() {
		return targetLevel;
	}

	/**
	 * Sets target level.
	 *
	 * @param targetLevel 展开的目标层级
	 */
	public void setTargetLevel(int targetLevel) {
		this.targetLevel = targetLevel;
	}

	/**
	 * Gets custom params.
	 *
	 * @return 自定义参数 custom params
	 */
	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	/**
	 * Sets custom params.
	 *
	 * @param customParams 自定义参数
	 */
	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	@Override
	public String toString() {
		// executeQuery logs this string, so customParams values appear in the log.
		return "TreeQueryContext{" +
				"contextId='" + contextId + '\'' +
				", rowIdCacheKey='" + rowIdCacheKey + '\'' +
				", maxLevel=" + maxLevel +
				", targetLevel=" + targetLevel +
				", expandMethod=" + expandMethod +
				", customParams=" + customParams +
				'}';
	}

	/**
	 * TreeQueryContext 构造器类
	 */
	public static class TreeQueryContextBuilder {

		private int maxLevel;

		private int targetLevel;

		private ExpandMethod expandMethod;

		/**
		 * The id is fixed per builder. Building twice gives contexts with the same contextId and
		 * rowIdCacheKey.
		 */
		private final String contextId = Uuid8.generateShortUuid();

		private final Map<String, Object> customParams = new HashMap<>(16);

		/**
		 * 设置展开最大层级
		 *
		 * @param maxLevel 展开的最大层级
		 * @return builder TreeQueryContextBuilder
		 */
		public TreeQueryContextBuilder maxLevel(int maxLevel) {
			this.maxLevel = maxLevel;
			return this;
		}

		/**
		 * 设置展开的目标层级
		 *
		 * @param targetLevel 目标层级
		 * @return builder TreeQueryContextBuilder
		 */
		public TreeQueryContextBuilder targetLevel(int targetLevel) {
			this.targetLevel = targetLevel;
			return this;
		}

		/**
		 * 设置展开方式
		 *
		 * @param expandMethod 展开方式
		 * @return builder TreeQueryContextBuilder
		 */
		public TreeQueryContextBuilder expandMethod(ExpandMethod expandMethod) {
			this.expandMethod = expandMethod;
			return this;
		}

		/**
		 * 添加自定义参数
		 *
		 * @param key 键
		 * @param val 值
		 * @return builder TreeQueryContextBuilder
		 */
		public TreeQueryContextBuilder addCustomParam(String key, Object val) {
			customParams.put(key, val);
			return this;
		}

		/**
		 * 构建展开的上下文信息
		 *
		 * @return TreeQueryContext
		 */
		public TreeQueryContext build() {

			// 校验展开最大层级
			if (this.maxLevel <= 0 || this.maxLevel > 30) {
				// The valid range is 1 to 30 inclusive; 0 and 31 are both rejected.
				throw new KDBizException(TreeQueryErrors.maxLevelOutOfRange());
			}

			// 校验目标层级
			if (this.targetLevel == 0) {
				// Only 0 is rejected, so a negative target level passes this check.
				throw new KDBizException(TreeQueryErrors.targetLevelException());
			}

			// 校验展开方式
			if (this.expandMethod == null) {
				throw new KDBizException(TreeQueryErrors.expandMethodOutOfRange());

			}

			// 构建上下文
			TreeQueryContext treeQueryContext = new TreeQueryContext();
			treeQueryContext.setMaxLevel(this.maxLevel);
			treeQueryContext.setContextId(this.contextId);
			treeQueryContext.setTargetLevel(this.targetLevel);
			treeQueryContext.setExpandMethod(this.expandMethod);
			// The builder's own map is passed as it is, so contexts built from one builder share
			// it, and later addCustomParam calls change them.
			treeQueryContext.setCustomParams(this.customParams);
			// The key is the context id plus "_rowid", for example "<contextId>_rowid".
			treeQueryContext.setRowIdCacheKey(this.contextId + "_rowid");

			return treeQueryContext;
		}
	}
}
