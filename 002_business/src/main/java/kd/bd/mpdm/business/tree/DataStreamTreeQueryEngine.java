package kd.bd.mpdm.business.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.business.datastream.CommonCoGroupFunction;
import kd.bd.mpdm.business.datastream.CommonJoinFunction;
import kd.bd.mpdm.business.datastream.DataStream;
import kd.bd.mpdm.business.datastream.DataStreamInput;
import kd.bd.mpdm.business.datastream.ExecutionEnvironment;
import kd.bd.mpdm.business.datastream.ExecutionEnvironmentFactory;
import kd.bd.mpdm.business.datastream.JoinDataStream;
import kd.bd.mpdm.business.tree.function.GenericFirstLevelDataInitFunction;
import kd.bd.mpdm.business.tree.function.GenericLevelDataJoinFunction;
import kd.bd.mpdm.business.tree.function.ParentLevelDataCoGroupFunction;
import kd.bd.mpdm.business.tree.support.TreeQueryEngineUtils;
import kd.bd.mpdm.business.tree.support.TreeQueryErrors;
import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;

/**
 * 基于 DataStream 的查询引擎，按层级逐层构建树的数据
 *
 */
public abstract class DataStreamTreeQueryEngine extends AbstractTreeQueryEngine<DataSet> {

	/**
	 * 以当前类名创建的Algo上下文
	 */
	protected final Algo algo = Algo.create(getClass().getSimpleName());

	/**
	 * 按树层级依次入库的数据
	 */
	private final Map<Integer, DataSet> levelDataMap = new LinkedHashMap<>(16);

	@Override
	protected DataSet doExecuteQuery() {

		// 第一层数据
		DataSet firstLevelData = getFirstLevelData();
		// This early return never puts the dataset into levelDataMap, so neither releaseIfError
		// nor release closes it; the caller owns it.
		if (firstLevelData.isEmpty() || TreeQueryEngineUtils.isOnlyFirstLevel(treeQueryContext)) {

			// 如果没有获取到第一层数据或者只展开第一层，直接返回
			return firstLevelData;
		}

		// 使用一个双端队列确定树的访问路径，同时记录节点的数据及层级信息
		Deque<TreeNode<DataSet>> deque = new ArrayDeque<>();
		// add() and poll() make this a FIFO queue. Each node holds a whole level, so the queue
		// never has more than one node and levels expand in ascending order.
		deque.add(new TreeNode<>(FIRST_LEVEL, firstLevelData));

		// 第一层数据入库
		levelDataMap.put(FIRST_LEVEL, firstLevelData);

		// 依次构建各层级的数据，从队列中取出一个节点的数据，再构建其子节点数据
		// 同时将子节点重新加入队列中，不断循环
		while (!deque.isEmpty()) {

			TreeNode<DataSet> treeNode = deque.poll();
			int currentLevel = treeNode.getLevel();

			// A level equal to maxLevel is never expanded. Reaching one in the queue throws before
			// its children are queried; with maxLevel 3, polling level 3 throws.
			if (currentLevel >= treeQueryContext.getMaxLevel()) {
				throw new KDBizException(TreeQueryErrors.maxLevelExceededException(),
						String.valueOf(treeQueryContext.getMaxLevel()));
			}

			DataSet parentData = treeNode.getData();

			// 查询出子节点的数据
			DataSet levelData = queryCurrentLevelData(parentData);
			// Having no children ends the loop, because nothing more is queued. The parent level
			// then keeps its earlier dataset without the coGroup result.
			if (levelData == null || levelData.isEmpty()) {
				if (levelData != null) {
					levelData.close();
				}
				continue;
			}

			// The filter runs before the join, so rows it removes never get tree fields.
			levelData = filterDataSet(levelData);
			if (levelData.isEmpty()) {
				levelData.close();
				continue;
			}

			// 1.建立数据流执行环境
			DataStreamInput dataStreamInput = new DataStreamInput(levelData);
			// The job title has the form contextId_entityNumber_levelN, where N is the child
			// level.
			ExecutionEnvironment env = ExecutionEnvironmentFactory.getExecutionEnvironment(dataStreamInput, // 设计时指定DataSet输入类型
					getJobTitle(currentLevel + 1));
			// 2.装载源数据
			DataStream levelDataStream = env.fromInputs(dataStreamInput);
			// 3.转换DataStream
			levelDataStream = transformDataStream(env, levelDataStream);

			// 4.装载源数据
			DataStream parentLevelDataStream = env.fromInputs(new DataSetInput(parentData));
			// Each source feeds two operators. The parent stream drives the coGroup and its copy
			// joins; the child stream drives the join and its copy goes into the coGroup.
			DataStream reserveLevelDataStream = parentLevelDataStream.copy();
			DataStream reserveLevelData = levelDataStream.copy();

			// 5.构建Join算子
			JoinDataStream joinDataStream = levelDataStream.join(reserveLevelDataStream,
					JoinType.INNER, true);// 此次Join字段关联需要检查，可能有些模型关联条件需要is null才能匹配，如果自己检查关联null值，导致数据只有上层节点。

			// 获取关联字段
			List<Tuple<String, String>> reverseOnFieldList = new ArrayList<>(10);
			List<Tuple<String, String>> onFieldList = getOnFieldList();

			for (Tuple<String, String> tuple : onFieldList) {

				String field1 = tuple.item1;
				String field2 = tuple.item2;
				// Pairs are (child field, parent field). The coGroup puts the parent on the left,
				// so each pair is swapped: ("key_number", "fpid") becomes ("fpid", "key_number").
				reverseOnFieldList.add(new Tuple<>(field2, field1));

				joinDataStream = joinDataStream.on(field1, field2);
			}

			// 6.构建结果集元数据
			RowMeta commonJoinRowMtea = getResultRowMeta(levelDataStream.getRowMeta());
			CommonJoinFunction commonJoinFunction = getLevelDataJoinFunction(treeQueryContext,
					currentLevel + 1, commonJoinRowMtea);
			// 7.处理并返回 join 结果
			levelDataStream = joinDataStream.with(commonJoinFunction);

			// 父级数据集补充明细数据
			CommonCoGroupFunction coGroupFunction = new ParentLevelDataCoGroupFunction(parentData.getRowMeta(),
					treeQueryContext);

			// 8.构建Coblock算子，并指定分组字段，需要注意的是Join的输出当前层数据和将来父层数据的关联字段：（currentLevelField1,parentLevelField1)
			parentLevelDataStream = parentLevelDataStream.coGroup(reserveLevelData, reverseOnFieldList,
					coGroupFunction, true);

			// 触发计算，结果存入中间库
			String parentLevelResultId = env.output(parentLevelDataStream);
			// Both outputs must be registered before commit so that a single commit computes them
			// both.
			String levelResultId = env.output(levelDataStream);

			// 提交执行
			env.commit(1, TimeUnit.HOURS);

			// 返回当前节点的父节点
			parentData = env.readDataSet(parentLevelResultId);
			// 返回当前节点的子节点
			levelData = env.readDataSet(levelResultId);

			// 父节点
			DataSet parentDataTemp = levelDataMap.remove(currentLevel);
			// Every queued level was put into the map earlier, so remove() returns a dataset. The
			// old one is closed so that only one open dataset is held per level.
			parentDataTemp.close();
			levelDataMap.put(currentLevel, parentData);
			// 子节点
			levelDataMap.put(currentLevel + 1, levelData);

			// 判断是否到最后一层
			if (TreeQueryEngineUtils.reachedTargetLevel(currentLevel + 1, treeQueryContext)) {
				// Children at the target level are stored but not queued, so expansion stops
				// there.
				continue;
			}
			deque.add(new TreeNode<>(currentLevel + 1, levelData));
		}

		return getReturnData();
	}

	/**
	 * This closes only the datasets stored in the map, not any dataset returned early by
	 * doExecuteQuery.
	 */
	@Override
	protected void releaseIfError() {

		// 发生异常，释放内存资源
		levelDataMap.values().forEach(DataSet::close);
	}

	/**
	 * 获取树的第一层数据，得到的 DataSet 会输入数据栈处理，最终的流程为：
	 * 1.@see filterDataSet();
	 * 2.@see initFirstLevelDataSet();
	 *
	 * @return 第一层数据
	 */
	protected abstract DataSet queryFirstLevelData();

	/**
	 * 获取当前节点的下一层数据，即子节点数据，得到的 DataSet 会输入数据栈处理，最终的流程为：
	 * 1.@see filterDataSet() ;
	 * 2.@see transformDataStream() ;
	 * 3.@see getLevelDataJoinFunction();
	 *
	 * @param parentData 父级数据集
	 * @return 子级数据集
	 */
	protected abstract DataSet queryCurrentLevelData(DataSet parentData);

	/**
	 * 返回基于子级与父级字段的关联关系，完整关联关系需包含基础字段以及业务字段，例如：
	 * List<Tuple<String, String>> onFieldList = new ArrayList<>(2);
	 * onFieldList.add(new Tuple<>("key_manufacturerversion", "key_manufacturerversion"));
	 * onFieldList.add(new Tuple<>("key_number", "fpid"));
	 * <p>
	 * 等同于：
	 * <p>
	 * SELECT
	 * curr_level.* ,
	 * parent_level.*
	 * FROM level curr_level
	 * INNER JOIN
	 * parent_level ON curr_level.f1 = parent_level.f1
	 * AND curr_level.f2 = parent_level.f2
	 *
	 * @return 字段关联关系，最完整的关联关系如下：
	 * List<Tuple<String, String>> onFieldList = new ArrayList<>(8);
	 * onFieldList.add(new Tuple<>("variantname", "variantname"));
	 * onFieldList.add(new Tuple<>("fmasterid", "fmasterid"));
	 * onFieldList.add(new Tuple<>("renewversion", "renewversion"));
	 * onFieldList.add(new Tuple<>("number", "basematerialid"));
	 */
	protected abstract List<Tuple<String, String>> getOnFieldList();

	/**
	 * 添加附加字段
	 *
	 * @param fields 字段集合
	 */
	protected void onAddFields(List<Field> fields) {
	}

	/**
	 * 第一层数据初始化
	 *
	 * @param rowMeta 集合元数据
	 * @return 初始化方法
	 */
	protected GenericFirstLevelDataInitFunction getFirstLevelDataInitFunction(RowMeta rowMeta) {
		return new GenericFirstLevelDataInitFunction(0, FIRST_LEVEL, rowMeta, treeQueryContext);
	}

	/**
	 * 子层数据关联初始化方法
	 *
	 * @param treeQueryContext 执行上下文
	 * @param currentLevel     当前层级
	 * @param rowMeta          当前层元数据
	 * @return 关联功能方法
	 */
	protected GenericLevelDataJoinFunction getLevelDataJoinFunction(TreeQueryContext treeQueryContext, int currentLevel, RowMeta rowMeta) {
		return new GenericLevelDataJoinFunction(treeQueryContext, currentLevel, rowMeta);
	}

	/**
	 * 转换数据栈
	 * 重写此方法可用于 filter 场景，即过滤每一层返回的数据集，用于树查询时的各种场景：
	 * 1.过滤失效版本，各种业务状态等
	 * 2.指定主版本展开
	 * 3.指定日期展开
	 * 4.指定日期主版本展开
	 * 5.指定主控组织主版本展开
	 *
	 * @param environment 执行环境
	 * @param dataStream 数据流栈
	 * @return 转换后的数据流
	 */
	protected DataStream transformDataStream(ExecutionEnvironment environment, DataStream dataStream) {
		return dataStream;
	}

	/**
	 * 获取job名字
	 *
	 * @param level 层级
	 * @return job名字
	 */
	private String getJobTitle(int level) {

		return treeQueryContext.getContextId() + "_" + entityNumber() + "_level" + level;
	}

	/**
	 * 获取返回数据集
	 *
	 * @return 返回树的数据集
	 */
	private DataSet getReturnData() {
		// Levels are put in ascending order and each level is re-put before its child, so the
		// remaining values reach union in ascending level order.
		DataSet return_data = levelDataMap.remove(FIRST_LEVEL);
		// If only level 1 was stored, it is returned as it is, without a union.
		return levelDataMap.isEmpty() ? return_data : return_data.union(levelDataMap.values()
				.toArray(new DataSet[0]));
	}

	/**
	 * 获取第一层数据集，入库逻辑如下：
	 * 1.@see queryFirstLevelData();
	 * 2.@see filterDataSet();
	 * 3.@see initFirstLevelDataSet();
	 *
	 * @return 第一层数据集
	 */
	private DataSet getFirstLevelData() {
		DataSet return_data = queryFirstLevelData();
		return_data = filterDataSet(return_data);
		return_data = initFirstLevelDataSet(return_data);
		// An empty level 1 after filtering and init returns without building a job.
		if (return_data.isEmpty()) {
			return return_data;
		}

		// 1.建立数据流执行环境
		DataStreamInput dataStreamInput = new DataStreamInput(return_data);
		ExecutionEnvironment env = ExecutionEnvironmentFactory.getExecutionEnvironment(dataStreamInput, // 设计时指定DataSet输入类型
				getJobTitle(FIRST_LEVEL));
		// 2.装载源数据
		DataStream dataStream = env.fromInputs(dataStreamInput);
		// 3.转换DataStream
		dataStream = transformDataStream(env, dataStream);

		// 触发计算，结果存入中间库
		String resultId = env.output(dataStream);

		// 提交执行
		env.commit(1, TimeUnit.HOURS);
		return env.readDataSet(resultId);
	}

	/**
	 * 数据中间过滤转换
	 * 过滤失效版本、处理各种业务场景
	 *
	 * @param dataSet 数据栈
	 * @return 重写返回符合特定业务条件的数据集
	 */
	protected DataSet filterDataSet(DataSet dataSet) {
		return dataSet;
	}

	/**
	 * 初始化第一层数据集，回写 pid、rowid、level、isleaf、longnumber 字段信息
	 *
	 * @param return_data 第一层数据集
	 * @return 初始化后的数据集
	 */
	private DataSet initFirstLevelDataSet(DataSet return_data) {
		// Level 1 uses the same appended fields as the child levels so that the columns line up in
		// the final union.
		RowMeta rowMeta = getResultRowMeta(return_data.getRowMeta());
		return_data = return_data.map(getFirstLevelDataInitFunction(rowMeta));
		return return_data;
	}

	/**
	 * 获取集合元数据
	 * 追加字段：pid、rowid、level、isleaf、longnumber
	 *
	 * @param rowMeta 原集合元数据
	 * @return 追加字段后的集合元数据
	 */
	private RowMeta getResultRowMeta(RowMeta rowMeta) {
		// pid、rowid、level、isleaf、longnumber
		List<Field> fields = getAddFields();
		// Subclasses may only add fields after the five base fields. The same list is built for
		// every level, so the columns stay aligned.
		onAddFields(fields);
		return DataSetUtils.newRowMeta(rowMeta, fields.toArray(new Field[0]));
	}

	/**
	 * 回写字段：pid、rowid、level、isleaf、longnumber
	 *
	 * @return 字段集合
	 */
	private List<Field> getAddFields() {

		List<Field> fields = new ArrayList<>(10);
		fields.add(new Field("pid", DataType.IntegerType));
		fields.add(new Field("rowid", DataType.IntegerType));
		fields.add(new Field("level", DataType.IntegerType));
		fields.add(new Field("isleaf", DataType.BooleanType));
		fields.add(new Field("longnumber", DataType.StringType));

		return fields;
	}
}
