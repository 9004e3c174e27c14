/*
 * Drives a work-centre list whose left tree holds a root node, work-centre groups and work centres
 * of the organisation in the createOrg page-cache entry; clicking a node filters the list.
 * initTree builds the tree from two queries and stores it as JSON under rootnode. treeNodeClick
 * saves the clicked node id under workcentid, which setFilter turns into an id or groupid filter.
 * search reads the stored tree and steps through the matching nodes on each call, keeping its
 * progress in page-cache keys prefixed with the page id. A filter-panel search resets the node
 * selection and rebuilds the tree when the organisation has changed.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.formplugin.calendar.CalendarSettingUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class MPDMWorkcentreList extends AbstractTreeListPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getControl("treeview");
        // Node clicks reach treeNodeClick, whose stored id drives setFilter.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String srcFormId = (String) param.getCustomParam("originFormId");
        String billFormId = param.getBillFormId();
        // The form id picks the product_type. mpdm_workcentre gets A. Other forms get B, except
        // the work-centre F7 view, bos_costcentersourcemap and forms whose id starts with cad_,
        // sca_, aca_ or eca_, which get no product_type filter. A null form id also gets B.
        if("mpdm_workcentre".equals(billFormId)){
            e.addCustomQFilter(new QFilter("product_type","=","A"));
        }else if(!("mpdm_workcentre_f7_list".equals(billFormId)//工作中心视图
                || (billFormId != null && ("bos_costcentersourcemap".equals(billFormId)
                || billFormId.startsWith("cad_")
                || billFormId.startsWith("sca_")
                || billFormId.startsWith("aca_")
                || billFormId.startsWith("eca_"))))){
            e.addCustomQFilter(new QFilter("product_type","=","B"));
        }

        // workcentid is written by treeNodeClick and reset to the root node's id by
        // filterContainerSearchClick; until one of these runs, no tree filter is added.
        if (this.getView().getPageCache().get("workcentid") != null) {
            String workId = this.getView().getPageCache().get("workcentid");
            // Work-centre node ids end with workcent, so 1001workcent filters the list to id 1001.
            // Any other id except the root node's is a group id and filters by groupid. The root
            // node adds no filter, so every row shows.
            if(workId.endsWith("workcent")) {
                Long id = Long.valueOf(workId.replaceAll("workcent", "").trim());
                QFilter qf1= new QFilter("id", "=", id);
                e.addCustomQFilter(qf1);
            } else if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(workId)) {
                Long id = Long.valueOf(workId);
                e.addCustomQFilter(new QFilter("groupid", "=", id));
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs evt) {
        IPageCache pageCache = this.getView().getPageCache();
        // When createOrg differs from lastorg, the organisation was switched, so the tree is
        // rebuilt for the new organisation before lastorg is updated.
        if (!pageCache.get("lastorg").equals(pageCache.get("createOrg"))) {
            // 切换组织
            this.initTree();
            pageCache.put("lastorg", pageCache.get("createOrg"));
        }
        // Resetting to the root node's id drops the tree filter from the next setFilter call.
        pageCache.put("workcentid", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
    }

    @Override
    public void search(SearchEnterEvent evt) {
        final String searchText = evt.getText();// 输入的搜索文本
        IPageCache pageCache = this.getPageCache();
        final String rootNodeJson = pageCache.get("rootnode");// 根节点
        List<TreeNode> treeNodes;// 所有匹配的节点
        TreeNode rootNode = null;
        if (StringUtils.isBlank(rootNodeJson)) {
            rootNode = null;
        }
        rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
        if (rootNode == null) {
            return;
        }
        // 获取缓存
        final String pageId = this.getView().getPageId();
        final String searchNodesCacheKey = pageId + "_searchNodes";// 每次搜索剩余的待定位节点
        final String matchNodesCacheKey = pageId + "_matchNodes";// 所有匹配的节点
        final String oldSearchTextCacheKey = pageId + "_oldSearchText";// 上次搜索的内容
        final String searchIndexCacheKey = pageId + "_searchIndex";// 索引，所有匹配的节点中，已经搜索到的下标值
        final String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);// 将本次搜索的内容保存到缓存中
        final String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // A fresh match list is computed when the text differs from the previous search or no
        // match list is cached. Otherwise the stored list is reused, so repeating the same search
        // steps through it.
        if ((oldSearchText != null && !oldSearchText.equals(searchText))
            || CalendarSettingUtils.isBlank(matchNodesCache)) {
            // 第一次搜索，或新变更了搜索条件
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 50);
            // 缓存搜索结果
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // **********初始化数据**********
            // 普通的滚动：获取正在搜索的TreeNodes
            final String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (CalendarSettingUtils.isBlank(searchNodesCache)) {
                // 已搜索完毕，还原全部待定位节点
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // With no matches, the list is computed and cached again with index 0, and the user is
        // told nothing was found.
        if (treeNodes.isEmpty()) {
            // 无搜索结果，重新搜索
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 50);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(
                ResManager.loadKDString("已完成搜索，没有找到搜索项。", "CalendarSettingFromPlugin_02", "bd-mpdm-formplugin", new Object[0]));
        } else {
            // **********定位到**********
            final TreeView treeView = this.getControl("treeview");
            // The index counts the matches already shown. Example with three matches: the first
            // three calls show matches 0, 1 and 2, the fourth shows the completed tip and resets
            // the index to 0, and the fifth starts again at match 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());// 需要先单击节点
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索。", "CalendarSettingFromPlugin_03", "bd-mpdm-formplugin", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));// 已遍历全部匹配节点，重置索引
                }
            } else {
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());// 需要先单击节点
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The match list is written back under the search-nodes key, so the next call with the
            // same text reads it from there.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        // The framework's tree initialisation builds the tree here; filterContainerSearchClick
        // also calls initTree after an organisation change.
        this.initTree();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Records the starting organisation so that filterContainerSearchClick can tell when
        // createOrg later changes.
        this.getView().getPageCache().put("lastorg",this.getView().getPageCache().get("createOrg"));
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // After the base toolbar setup, the tree's new, edit and delete buttons are hidden.
        this.getView().setVisible(false, new String[] {"btnnew"});
        this.getView().setVisible(false, new String[] {"btnedit"});
        this.getView().setVisible(false, new String[] {"btndel"});
    }

    private void initTree() {
        TreeView treeView = this.getControl("treeview");
        // Existing nodes are removed first, so a rebuild after an organisation switch keeps no
        // nodes of the old organisation.
        treeView.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689",
            ResManager.loadKDString("全部", "MPDMWorkcentreList_0", "bd-mpdm-formplugin", new Object[0]));
        rootNode.setIsOpened(true);
        Map<String, TreeNode> nodeMaps = new HashMap<>(16);
        nodeMaps.put(rootNode.getId(), rootNode);

        // Groups and work centres are collected in a flat list and keyed by id in nodeMaps. They
        // are linked to their parents only after both queries, so a child finds its parent
        // whatever the row order.
        List<TreeNode> childList = new ArrayList<>(16);
        getParentGroupNodes(childList, nodeMaps);
        getWorkCentNodes(childList,nodeMaps);
        //工作中心分组建立树结构
        for(TreeNode node : childList){
            String parentid = node.getParentid();
            TreeNode treeNode = nodeMaps.get(parentid);
            // A node whose parent id is not in nodeMaps, such as a work centre whose group was not
            // loaded, is not attached anywhere and so is left out of the tree.
            if(treeNode != null){
                if(treeNode.getChildren() == null){
                    treeNode.setChildren(new ArrayList<>());
                }
                treeNode.addChild(node);
            }
        }
        // The root is set both on the tree model, which refreshNode reads children from, and on
        // the view control.
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.setRootVisible(true);
        String str = rootNode == null ? "" : SerializationUtils.toJsonString(rootNode);
        IPageCache pageCache = this.getView().getPageCache();
        // search reads this JSON back to find matching nodes.
        pageCache.put("rootnode", str);
    }

    private void getWorkCentNodes(List<TreeNode> childList,Map<String, TreeNode> nodeMaps) {
        QFilter qf1=  new QFilter("enable", "=", "1");
        // Only enabled work centres that the createOrg organisation may use are loaded; createOrg
        // must hold a number, or Long.valueOf throws.
        QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre",Long.valueOf(this.getView().getPageCache().get("createOrg")));
        ListShowParameter param = (ListShowParameter)this.getView().getFormShowParameter();
        // mpdm_workcentre gets product type A here, and every other form gets B.
        if("mpdm_workcentre".equals(param.getBillFormId())){
            qf1.and(new QFilter("product_type","=","A"));
        }else{
            qf1.and(new QFilter("product_type","=","B"));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_workcentre", "id,name,groupid", new QFilter[]{qf1,qFilterUseOrg}, null)) {
        for (Row row : dataSet) {
            // The parent is the group id. The id gets the workcent suffix, so it cannot clash with
            // a group id in nodeMaps, and setFilter can tell a work centre from a group. Blue
            // marks work centres in the tree.
            TreeNode node = new TreeNode(row.getString("groupid"), row.getString("id") + "workcent", row.getString("name"));
            node.setColor("blue");
            childList.add(node);
            nodeMaps.put(node.getId(),node);
        }
        }
    }

    private void getParentGroupNodes(List<TreeNode> childList,Map<String, TreeNode> nodeMaps) {
        QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentgroup",Long.valueOf(this.getView().getPageCache().get("createOrg")));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mpdm_workcentgroup", "id,name,parent", new QFilter[] {new QFilter("enable", "=", "1"),qFilterUseOrg}, null)) {
        for (Row row : dataSet) {
            String parent = row.getString("parent");
            // Top-level groups store parent 0 and are hung under the root node instead.
            if ("0".equals(parent)) {
                parent = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
            }

            TreeNode node = new TreeNode(parent, row.getString("id"), row.getString("name"));
            childList.add(node);
            nodeMaps.put(node.getId(),node);
        }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Stores the clicked node id for setFilter to read.
        this.getView().getPageCache().put("workcentid", evt.getNodeId().toString());
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // When a node is expanded, its children are taken from the tree that initTree put in the
        // model; a node not found there gets no children set.
        if(e.getSource() != null && e.getSource() instanceof TreeListModel){
            TreeListModel model = (TreeListModel)e.getSource();
            if(model.getRoot() != null && model.getRoot().getTreeNode(e.getNodeId().toString()) != null) {
                e.setChildNodes(model.getRoot().getTreeNode(e.getNodeId().toString()).getChildren());
            }
        }
    }
}
