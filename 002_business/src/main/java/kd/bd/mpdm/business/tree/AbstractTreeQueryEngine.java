package kd.bd.mpdm.business.tree;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 抽象树查询过程
 *
 */
public abstract class AbstractTreeQueryEngine<T> implements TreeQueryEngine<T> {

	/**
	 * logger
	 */
	protected static final Log log = LogFactory.getLog(AbstractTreeQueryEngine.class);

	/**
	 * 树查询上下文
	 */
	protected TreeQueryContext treeQueryContext;

	/**
	 * {@inheritDoc}
	 *
	 * @param treeQueryContext 树查询上下文
	 * @return 查询结果
	 */
	@Override
	public T executeQuery(TreeQueryContext treeQueryContext) {

		// The steps always run in this order: before, do, after. On an exception, releaseIfError
		// runs before release, and release runs on every path.
		try {
			// init treeQueryContext
			this.treeQueryContext = treeQueryContext;

			// record start time
			long startTime = System.currentTimeMillis();

			log.info("[TreeQueryEngine-{}] treeQueryContext:{}", treeQueryContext.getContextId(), treeQueryContext);

			// before query
			beforeExecuteQuery();

			// execute query
			T t = doExecuteQuery();

			// after query
			t = afterExecuteQuery(t);

			// record time spent
			log.info("[TreeQueryEngine-{}] totalExecutionTime:{}", treeQueryContext.getContextId(),
					(System.currentTimeMillis() - startTime));
			return t;
		} catch (Exception e) {

			// call releaseIfError() before throws
			releaseIfError();
			// The abstract steps declare no checked exceptions, so only unchecked ones can reach
			// this rethrow.
			throw e;
		} finally {

			// release
			release();
		}
	}

	/**
	 * 预处理方法，在执行真正的查询逻辑之前执行
	 *
	 */
	protected void beforeExecuteQuery() {
	}

	/**
	 * 完成实际的数据查询
	 *
	 * @return 返回树的数据
	 */
	protected abstract T doExecuteQuery();

	/**
	 * 对执行查询的结果进行处理，子类可以重写实现结果加工
	 *
	 * @param t 查询结果
	 * @return 加工后的结果
	 */
	protected T afterExecuteQuery(T t) {
		return t;
	}

	/**
	 * 方法doExecuteQuery()执行异常时的清理方法
	 * 可以进行数据缓存创建对象的关闭释放等
	 */
	protected void releaseIfError() {
	}

	/**
	 * 资源释放方法，在方法return之前执行，与方法finalize()不同
	 */
	protected void release() {
	}


	/**
	 * 树节点
	 *
	 * @param <T>
	 */
	protected static class TreeNode<T> {
		// 层级
		private int level;
		// 数据
		private T data;

		public TreeNode(int level, T data) {
			this.level = level;
			this.data = data;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public T getData() {
			return data;
		}

		public void setData(T data) {
			this.data = data;
		}
	}
}
