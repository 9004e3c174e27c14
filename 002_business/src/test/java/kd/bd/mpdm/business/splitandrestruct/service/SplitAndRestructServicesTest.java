/*
 * Runs the split/restructure chain against data that Host loads from a JSON resource before each
 * test. Each test builds a request from segment restructure bills chosen by id and runs
 * SplitInitService to fill the bizData, then EntryLockService where needed. Results and messages
 * are checked per order entry id. The lock test depends on call order: a second run on the same
 * entry is refused while the first holds the lock, and accepted once backward has released it.
 */
package kd.bd.mpdm.business.splitandrestruct.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.business.splitandrestruct.service.init.EntryLockService;
import kd.bd.mpdm.business.splitandrestruct.service.init.SplitInitService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Rules the split/restructure chain rests on: the init service's quantity and change-bill checks, the entry locks
 * between runs, and a run without configuration. Orders: entry 7001 separable 10, 7002 separable 6 (4 stocked),
 * 7003 has an unaudited change bill.
 */
public class SplitAndRestructServicesTest {

    /**
     * Rebuilt before each test; request() stores every new request on it.
     */
    private SplitAndRestructContext context;

    @Before
    public void fillStore() {
        // Reloads the store for every test, then attaches a fresh configuration and args.
        Host.run(getClass().getResourceAsStream("/segres-services.json"));
        SplitAndRestructConfig config = new SplitAndRestructConfig();
        config.setSrcOrderEntityKey("pom_mftorder");
        config.setxOrderEntityKey("pom_xmftorder");
        config.setxStockEntityKey("pom_xmftstock");
        context = new SplitAndRestructContext();
        context.setSplitAndRestructConfig(config);
        context.setSplitAndRestructArgs(new SplitAndRestructArgs());
    }

    private SplitAndRestructRequest request(Long... segResIds) {
        SplitAndRestructRequest request = new SplitAndRestructRequest();
        request.setSrcOrderEntityKey("pom_mftorder");
        request.setSplitAndRestructType("C");
        request.setSplitAndRestructEntityNumber("pom_segresbill");
        // Only bills whose ids were passed are loaded, with the fields listed.
        request.setSplitAndRestructList(Arrays.asList(BusinessDataServiceHelper.load("pom_segresbill",
                "id,billno,pborderid,pborderentryid,pbrestructurqty,pbrestructurbaseqty,paauxptyqty,sourceorderexecute",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(segResIds))})));
        context.setSplitAndRestructRequest(request);
        return request;
    }

    @Test
    public void initRejectsOverSeparableQtyAndUnauditedChangeBill() {
        SplitAndRestructRequest request = request(1L, 2L, 3L, 4L);
        SplitAndRestructBizData bizData = new SplitAndRestructBizData();
        SplitInitService init = new SplitInitService();
        init.init(context);
        SplitAndRestructServiceResponse response = init.forward(request, bizData, context.getSplitAndRestructArgs());
        // Each entry gets its own result, so one rejected entry does not fail the others.
        assertEquals(Boolean.TRUE, response.getEntryResultMap().get(7001L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(7002L));
        assertEquals(Collections.singletonList("可分割改制数量不足。"), response.getEntryMessageMap().get(7002L));
        assertEquals(Boolean.FALSE, response.getEntryResultMap().get(7003L));
        assertEquals(Collections.singletonList("存在未审核的生产工单变更单。"), response.getEntryMessageMap().get(7003L));
    }

    @Test
    public void entryLockedByAnotherRunIsDroppedUntilReleased() {
        SplitAndRestructRequest request = request(1L);
        // Init runs first so the bizData holds the loaded entries before locking.
        SplitAndRestructBizData first = initialized(request);
        EntryLockService firstLock = new EntryLockService();
        SplitAndRestructServiceResponse firstResponse = firstLock.forward(request, first, context.getSplitAndRestructArgs());
        assertTrue(firstResponse.getEntryMessageMap().toString(), firstResponse.getEntryMessageMap().isEmpty());

        SplitAndRestructBizData second = initialized(request);
        SplitAndRestructServiceResponse secondResponse =
                new EntryLockService().forward(request, second, context.getSplitAndRestructArgs());
        // The second run is refused for 7001, and its message names MO-001, the order holding the
        // entry.
        assertEquals(Boolean.FALSE, secondResponse.getEntryResultMap().get(7001L));
        assertTrue(secondResponse.getEntryMessageMap().get(7001L).get(0), secondResponse.getEntryMessageMap().get(7001L).get(0).contains("MO-001"));

        // backward releases the first run's lock, so the third run can lock 7001 again.
        firstLock.backward(request, first, context.getSplitAndRestructArgs());
        SplitAndRestructBizData third = initialized(request);
        EntryLockService thirdLock = new EntryLockService();
        SplitAndRestructServiceResponse thirdResponse = thirdLock.forward(request, third, context.getSplitAndRestructArgs());
        // Released again so no lock remains after the test.
        thirdLock.backward(request, third, context.getSplitAndRestructArgs());
        assertTrue(thirdResponse.getEntryMessageMap().toString(), thirdResponse.getEntryMessageMap().isEmpty());
    }

    /**
     * Each call uses a new SplitInitService and bizData; only the context is shared.
     */
    private SplitAndRestructBizData initialized(SplitAndRestructRequest request) {
        SplitAndRestructBizData bizData = new SplitAndRestructBizData();
        SplitInitService init = new SplitInitService();
        init.init(context);
        init.forward(request, bizData, context.getSplitAndRestructArgs());
        return bizData;
    }

    @Test
    public void runWithoutConfigurationStops() {
        // runTask is given only the request, not the context that holds the configuration, so it
        // stops with the configuration-missing message.
        SplitAndRestructResponse response = new SplitAndRestructHelper().runTask(request(1L));
        assertEquals("分割改制的配置信息不存在，请检查配置后重试。", response.getMessage());
    }
}
