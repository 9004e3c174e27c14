package kd.bd.mpdm.business.tree;

/**
 * 描述树查询逻辑的引擎
 *
 *
 */
public interface TreeQueryEngine<T> {

    /**
     * 第一层级
     */
    int FIRST_LEVEL = 1;

    /**
     * 获取树的实体编码
     *
     * @return 实体编码
     */
    String entityNumber();

    /**
     * 执行树的查询逻辑，可以分以下几个步骤
     * 1.查询初始数据
     * 2.循环查询下一层级的数据
     * 3.按照展开方式处理结果
     * ...
     *
     * @param treeQueryContext 树查询上下文
     * @return 最终查询结果
     */
    T executeQuery(TreeQueryContext treeQueryContext);
}
