/*
 * Propagates feature spec-value changes into the configuration schemes that use those features,
 * and then into the products tied to them, before the operation's transaction runs.
 * beforeExecuteOperationTransaction builds a map from feature id to spec values out of the
 * operated entities. The scheme pass splits scheme ids into batches of 1000, edits each scheme's
 * spec-value subentries, saves the changed ones and hands every fetched scheme to beginGetDefInfo
 * together with updateInfo. The product pass then reads updateInfo's keys, so it must run after
 * the scheme pass.
 */
package kd.bd.mpdm.opplugin.proConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.productConfig.ProductConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FeatureUpdateConfigOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog( FeatureUpdateConfigOp.class );

    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e ) {

        super.onPreparePropertys( e );
        // Only listed fields are loaded onto the entities the operation receives, so without these
        // the entry rows and their featurenum would be missing when
        // beforeExecuteOperationTransaction reads them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add( "id" );
        fieldKeys.add( "entryentity" );
        fieldKeys.add( "entryentity.featurenum" );
    }


    @Override
    public void onAddValidators( AddValidatorsEventArgs e ) {

        super.onAddValidators( e );
    }

    /*
      整体逻辑说明：
       1.根据当前操作的数据封装map<特征id,<规格值id,规格值对象>> 方便后续操作
       2.获取特征关联的方案信息，一个特征存在多个方案，根据特征id的map信息，存在则更新，不存在则新增
       3.修改完成后，根据方案信息，获取其下存在的所有产品
       4.根据产品，更新产品下的特征信息
    */
    @Override
    public void beforeExecuteOperationTransaction( BeforeOperationArgs e ) {

        super.beforeExecuteOperationTransaction( e );
        DynamicObject[] dataEntities = e.getDataEntities();
        // 特征id -> (规格值id -> 规格值对象)
        Map<Long,Map<Long,DynamicObject>> featureMap = ProductConfigUtils.getDataInfo( dataEntities );
        // Starts empty; it is passed into every scheme batch and only afterwards read by the
        // product pass.
        Map<Long,List<DynamicObject>> updateInfo = new HashMap<>( 16 );
        updateProconfigSchemesFeatureInfo( featureMap,updateInfo );
        updateProductconfigureFeatureInfo( updateInfo );
    }

    /**
     * <p>更新方案下关联特征的规格值</p>
     * @param featureMap 特征规格值map
     * @param updateInfo 需要更新产品的map
     */
    private void updateProconfigSchemesFeatureInfo( Map<Long,Map<Long,DynamicObject>> featureMap ,
                                                    Map<Long,List<DynamicObject>> updateInfo ) {

        // 获取方案的信息 - 方案的id大于1000时分批处理
        Set<Long> proConfigSchemeIds = ProductConfigUtils.getProconfigSchemeInfoIds( featureMap.keySet() );
        // With 2500 ids, the loop below makes calls of 1000 and 1000, and the remainder check
        // makes a call of 500; exactly 1000 ids, or an empty set, take the single call in the else
        // branch.
        if( proConfigSchemeIds.size() > 1000 ) {
            Iterator<Long>  iterator = proConfigSchemeIds.iterator();
            Set<Long> schemeIds = new HashSet<>( 1000 );
            while ( iterator.hasNext() ) {
                Long next = iterator.next();
                schemeIds.add( next );
                if( schemeIds.size() == 1000 ) {
                    // The same set instance is reused and cleared right after each call, so the
                    // callee may only read it during the call.
                    batchUpdateProconfigSchemesFeatureInfo( schemeIds, updateInfo ,featureMap);
                    // 处理完成后，清理数据
                    schemeIds.clear();
                }
            }
            if( !schemeIds.isEmpty() ) {
                // 处理剩余不足1000的方案
                batchUpdateProconfigSchemesFeatureInfo( schemeIds, updateInfo , featureMap);
            }
        }else {
            batchUpdateProconfigSchemesFeatureInfo( proConfigSchemeIds, updateInfo , featureMap);
        }
    }

    /**
     * <p>批量查询方案并更新其下面特征列表</p>
     * @param proConfigSchemeIds  方案id集合
     * @param updateInfo  需要更新的产品n+n列表
     * @param featureMap 特征规格值map
     */
    private void batchUpdateProconfigSchemesFeatureInfo( Set<Long> proConfigSchemeIds,
                                                         Map<Long,List<DynamicObject>> updateInfo ,
                                                         Map<Long,Map<Long,DynamicObject>> featureMap ) {

        // 获取方案的信息
        DynamicObject[] dataEntity = ProductConfigUtils.getProconfigSchemeInfo( proConfigSchemeIds );
        // Lock lookup takes string ids plus the entity name, hence the conversion.
        Set<String> proSchemeIds = Arrays.stream( dataEntity ).map( t ->
                String.valueOf( t.getLong( "id" ) ) ).collect( Collectors.toSet( ) );
        Set<String> lockIds = ProductConfigUtils.getLockStringIds( proSchemeIds, "pdm_proconfigscheme" );
        List<DynamicObject> needUpadteObjs = new ArrayList<>( 16 );
        for( DynamicObject data:dataEntity ) {
            long schemeId = data.getLong( "id" );
            // 排除被锁定的方案
            if( lockIds.contains(String.valueOf( schemeId ) ) ) {
                // A locked scheme is neither edited nor saved, but it is still in dataEntity when
                // beginGetDefInfo is called below.
                continue;
            }

            DynamicObjectCollection featureinfo = data.getDynamicObjectCollection( "featureinfo" );
            boolean isUpdate = false;
            // 分录feature
            for( DynamicObject feature:featureinfo ) {
                DynamicObject featuretype = feature.getDynamicObject( "featuretype" );
                if( featuretype == null ) {
                    // 没有特征时跳过
                    continue;
                }
                long featureTypeId = featuretype.getLong( "id" );
                // 方案下的属性集合
                DynamicObjectCollection subentryentity = feature.getDynamicObjectCollection( "subentryentity" );
                // A null map means this feature is not part of the current operation; an empty map
                // means none of its spec values remain, handled next.
                Map<Long, DynamicObject> map = featureMap.get( featureTypeId );
                if( map == null ) {
                    // 当前分录的特征不在本次需要修改的特征中
                    continue;
                }
                // 特征下没有需要保留的规格值，则全部删除分录即可
                if( map.isEmpty() ) {
                    if( !subentryentity.isEmpty() ) {
                        // 说明需要进行修改
                        isUpdate = true;
                        subentryentity.clear();
                    }
                    continue;
                }
                Set<Long> hasUsedIds = new HashSet<>( 16 );
                // 开始删除的逻辑 - 当删除的数据有更新
                isUpdate = isUpdate | ProductConfigUtils.productBeginDelete( subentryentity, map, hasUsedIds );
                boolean isAdd = productBeginAdd( subentryentity, map, hasUsedIds );
                isUpdate = isUpdate | isAdd;
            }
            // 只记录需要更新的方案信息
            if( isUpdate ) {
                needUpadteObjs.add( data );
            }
        }
        // 获取需要更新产品的信息
        ProductConfigUtils.beginGetDefInfo( dataEntity, updateInfo );
        if ( !needUpadteObjs.isEmpty() ) {
            // One save per batch, holding only the schemes whose subentries changed.
            SaveServiceHelper.save( needUpadteObjs.toArray( new DynamicObject[0] ) );
        }
    }


    /**
     * <p>新增操作 - 遍历规格值Map,hasUsedIds集合中不存在则新增</p>
     * @param subentryentity 方案下的特征集合
     * @param map  特征关联的规格值
     * @param hasUsedIds  统计已添加的集合信息
     * @return 是否添加成功  true表示有更新
     */
    private boolean productBeginAdd( DynamicObjectCollection subentryentity,Map<Long, DynamicObject> map,
                                  Set<Long> hasUsedIds ) {

        // 遍历剩余的属性值是否需要开始新增
        boolean isUpdate = false;
        // For map keys {11, 12, 13} with hasUsedIds {11}, rows for 12 and 13 are appended and true
        // is returned; if every key is already used, nothing is added and false is returned. Each
        // row gets the spec object as featureid and the id text as featurenumberid.
        Set<Map.Entry<Long, DynamicObject>> entries = map.entrySet();
        for( Map.Entry<Long, DynamicObject> entry:entries ) {
            Long key = entry.getKey();
            if( !hasUsedIds.contains( key ) ) {
                DynamicObject value = entry.getValue();
                DynamicObject addNew = subentryentity.addNew();
                // 给特征赋值
                addNew.set( "featureid", value );
                // 给value赋值
                addNew.set( "featurenumberid", String.valueOf( key ) );
                isUpdate = true;
            }
        }
        return isUpdate;
    }

    /**
     * <p> 更新产品下对应的特征信息 </p>
     * @param updateInfo 需要修改的产品 n+n
     */
    private void updateProductconfigureFeatureInfo( Map<Long, List<DynamicObject>> updateInfo ) {

        // 获取需要的产品的信息，大于1000时分批处理
        Set<Long> productIds = ProductConfigUtils.getProductInfoIds( updateInfo.keySet() );
        // Same 1000-id batching as the scheme pass, except that an empty id set makes no call
        // here.
        if( productIds.size() > 1000 ) {
            Iterator<Long> iterator = productIds.iterator();
            Set<Long> productIdsOnce = new HashSet<>( 1000 );
            while (iterator.hasNext()) {
                Long next = iterator.next();
                productIdsOnce.add( next );
                if( productIdsOnce.size() == 1000 ) {
                    ProductConfigUtils.batchUpdateProductconfigureFeatureInfo( productIdsOnce, updateInfo );
                    productIdsOnce.clear();
                }
            }
            // 处理剩余不足1000的产品
            if( !productIdsOnce.isEmpty() ) {
                ProductConfigUtils.batchUpdateProductconfigureFeatureInfo( productIdsOnce, updateInfo );
            }
        }else if( !productIds.isEmpty() ) {
            // 不超过1000时一次更新
            ProductConfigUtils.batchUpdateProductconfigureFeatureInfo( productIds, updateInfo );
        }
    }
}
