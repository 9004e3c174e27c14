/*
 * Runs split-and-restructure processing for manufacturing order entries. batchSplitAndRestruct
 * groups the split/restructure bills by their type and calls runTask once per group. For product
 * type A, remaining-quantity bills then run as type "Z", limited to bills whose source entries no
 * group reported as failed, and their results are merged into the matching group's response.
 * runTask loads the configuration, builds the configured service chain, runs the forward steps
 * until the first exception and then the backward steps in reverse. It then rolls back downstream
 * bills of failed bills when configured, and updates source bills and statuses in a new
 * transaction; errors are collected into the response message rather than thrown.
 */
package kd.bd.mpdm.business.splitandrestruct.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.SplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 分割改制工具类
 *
 */
public class SplitAndRestructHelper {

	private static final Log logger = LogFactory.getLog(SplitAndRestructHelper.class);
	public SplitAndRestructHelper() {
	}

	/**
	 *
	 * @param productType 产品类型：A-pom_mftorder，B-om_mftorder
	 * @param segResList 业务数据
	 * @param splitAndRestructEntity 分割改制单实体标识
	 * @return 按分割改制类型分组的响应信息
	 */
	public Map<String, SplitAndRestructResponse> batchSplitAndRestruct(String productType,
			List<DynamicObject> segResList, String splitAndRestructEntity) {
		// Any product type other than "A" or "B" yields an empty source order key, which is passed
		// on to every runTask call below.
		String srcOrderEntityKey = getSrcOrderEntityKey(productType);

		// 用分割改制类型分组
		Map<String, List<DynamicObject>> sAndRGroup = new HashMap<>(16);
		// 剩余数量重整数据
		Map<String, List<DynamicObject>> remainingGroup = new HashMap<>(16);

		for (DynamicObject segResObj : segResList) {
			boolean remainingQty = segResObj.getBoolean("remainingqtysr");
			// 产品类型为A的剩余数量重整数据单独处理
			if (remainingQty && productType.equals("A")) {
				// Only product type A separates remaining-quantity bills; for type B they fall
				// through to the regular grouping below.
				remainingGroup.computeIfAbsent(segResObj.getString("segmentrestructurtype"), x -> new LinkedList<>())
						.add(segResObj);
				continue;
			}
			// Bills are grouped by their split/restructure type value, so each distinct type
			// becomes one runTask call with its own response.
			sAndRGroup.computeIfAbsent(segResObj.getString("segmentrestructurtype"), x -> new LinkedList<>())
					.add(segResObj);
		}

		//记录来源分录id，来源分录id如果服务处理失败那么表示已拆分分录更新到来源单据和来源分录会失败
		Set<Long> orderEntryIdSet = new HashSet<>(16);
		// Collects every source entry id that any group's response marked false; a failure in one
		// group therefore excludes that entry from the remaining-quantity run for all types.
		Set<Long> failedOrderEntryIdSet = new HashSet<>(16);
		Map<String, SplitAndRestructResponse> sAndRResponseGroup = new HashMap<>(16);

		sAndRGroup.forEach((type, dataList) -> {
			Object[] pkValueArr = dataList.stream().map(DataEntityBase::getPkValue).toArray();
			// Bills without a source order entry reference contribute no id, so they can never
			// appear in the success set used for remaining-quantity bills.
			orderEntryIdSet.addAll(dataList.stream().filter(x -> null != x.getDynamicObject("pborderentryid"))
					.map(x -> x.getDynamicObject("pborderentryid").getLong("id")).collect(Collectors.toSet()));
			// Each group runs independently, so an exception or failure in one group does not stop
			// the next group from running.
			SplitAndRestructResponse response = runTask(srcOrderEntityKey, type, splitAndRestructEntity, pkValueArr);

			response.getEntryResultMap().forEach((entryId, entryResult) -> {
				if (!entryResult) {
					failedOrderEntryIdSet.add(entryId);
				}
			});
			sAndRResponseGroup.put(type, response);
		});

		// 找出来源分录id成功的数据
		Set<Long> succesIdSet = orderEntryIdSet.stream().filter(x -> !failedOrderEntryIdSet.contains(x))
				.collect(Collectors.toSet());

		// 剩余数量重整数据处理
		if (MapUtils.isNotEmpty(remainingGroup)) {
			remainingGroup.forEach((type, remainingList) -> {
				// Keeps only remaining-quantity bills whose source entry succeeded; when none
				// qualify the array is empty and runTask is still called with it.
				Object[] pkValueArr = remainingList.stream().filter(x -> null != x.getDynamicObject("pborderentryid")
						&& succesIdSet.contains(x.getDynamicObject("pborderentryid").getLong("id")))
						.map(DataEntityBase::getPkValue).toArray();
				// Type "Z" makes runTask set ignoreValid on its args, and the configuration is
				// looked up under "Z" rather than under the group's own type.
				SplitAndRestructResponse remainningResponse = runTask(srcOrderEntityKey, "Z", splitAndRestructEntity,
						pkValueArr);
				// If a regular group of the same type exists, the remaining-quantity result is
				// folded into it: an overall failure downgrades the group result, and each failed
				// entry gets the remaining run's message appended.
				SplitAndRestructResponse response = sAndRResponseGroup.get(type);
				if (null != response) {
					if (!remainningResponse.getResult()) {
						response.setResult(false);
					}
					remainningResponse.getEntryResultMap().forEach((entryId, entryResult) -> {
						if (!entryResult) {
							response.getEntryResultMap().computeIfAbsent(entryId, x -> false);
							response.getEntryMessageMap().computeIfAbsent(entryId, x -> new LinkedList<>())
									.add(remainningResponse.getMessage());
						}
					});
					// New order ids produced by the remaining run are added to the same map, so
					// callers see one combined map per type.
					response.getSegResNewOrderMap().putAll(remainningResponse.getSegResNewOrderMap());
				}
				// With no regular group of that type, the remaining-quantity response is stored on
				// its own under the type key.
				sAndRResponseGroup.put(type, null != response ? response : remainningResponse);
			});
		}

		return sAndRResponseGroup;
	}

	/**
	 * 执行分割改制
	 *
	 * @param srcOrderEntityKey          主单类型
	 * @param splitAndRestructType       分割改制类型
	 * @param splitAndRestructEntity     分割/重构单实体
	 * @param splitAndRestructPkArr      分割/重构单主键
	 * @return SplitAndRestructResponse 分割改制响应信息
	 */
	public SplitAndRestructResponse runTask(String srcOrderEntityKey, String splitAndRestructType,
			String splitAndRestructEntity, Object[] splitAndRestructPkArr) {

		// Loads the full bill objects by primary key using the runtime metadata of the given
		// entity.
		DynamicObject[] splitAndRestructArr = BusinessDataServiceHelper.load(splitAndRestructPkArr,
				MetadataServiceHelper.getDataEntityType(splitAndRestructEntity));

		SplitAndRestructRequest request = new SplitAndRestructRequest();
		request.setSplitAndRestructEntityNumber(splitAndRestructEntity);
		request.setSrcOrderEntityKey(srcOrderEntityKey);
		request.setSplitAndRestructType(splitAndRestructType);
		request.setSplitAndRestructList(Arrays.asList(splitAndRestructArr));

		// Delegates to the request-based overload, which holds the whole execution flow.
		return runTask(request);
	}

	/**
	 * 执行分割改制
	 *
	 * @param request 分割/重构请求信息
	 * @return SplitAndRestructResponse 分割改制响应信息
	 */
	public SplitAndRestructResponse runTask(SplitAndRestructRequest request) {
		if (logger.isInfoEnabled()) {
			logger.info("---------开始执行分割改制-------------");
		}
		// 0-初始化参数
		SplitAndRestructResponse response = new SplitAndRestructResponse();
		SplitAndRestructContext context = new SplitAndRestructContext();
		context.setSplitAndRestructRequest(request);
		SplitAndRestructBizData bizData = new SplitAndRestructBizData();
		context.setSplitAndRestructBizData(bizData);
		SplitAndRestructArgs args = new SplitAndRestructArgs();
		// Type "Z" is the remaining-quantity run from batchSplitAndRestruct; it is the only type
		// that sets ignoreValid here.
		if ("Z".equals(request.getSplitAndRestructType())) {
			args.setIgnoreValid(Boolean.TRUE);
		}
		context.setSplitAndRestructArgs(args);
		// 1.获取参数
		Boolean havConfig = SplitAndRestructService.setSplitAndRestructConfig(request.getSrcOrderEntityKey(),
				request.getSplitAndRestructType(), context);
		// Without configuration no service runs and no rollback or status update happens; the
		// result is false and only this message is returned.
		if (!havConfig) {
			response.setResult(Boolean.FALSE);
			response.setMessage(ResManager.loadKDString("分割改制的配置信息不存在，请检查配置后重试。", "SplitAndRestructHelper_0",
					"bd-mpdm-business", new Object[0]));
			return response;
		}
		// 拼装异常信息
		StringBuilder reponseMsg = new StringBuilder();
		try {
			// 2.构造服务流程
			SplitAndRestructConfig config = context.getSplitAndRestructConfig();
			// The order of classes returned by the configuration is the forward execution order;
			// the backward pass uses the reverse of it.
			List<Class<? extends AbstractSplitAndRestructService>> serviceClassList = config
					.getServiceList(request.getSrcOrderEntityKey(), request.getSplitAndRestructType());
			List<AbstractSplitAndRestructService> serviceList = new LinkedList<>();
			serviceClassList.forEach(serviceClass -> {
				serviceList.add(TypesContainer.createInstance(serviceClass));
			});
			// 3.正向：拆解->服务流程：从上往下
			// 4.反向：熔断->服务流程：从下往上
			int serviceExcuteIndex = 0;
			for (AbstractSplitAndRestructService service : serviceList) {
				serviceExcuteIndex++;
				try {
					if (logger.isInfoEnabled()) {
						logger.info("--------正向服务流程：serviceName:{},orderEntryIds:{}----------", service.getClass().getName(),
								bizData.getOrderEntryIds());
					}
					service.init(context);
					SplitAndRestructServiceResponse serviceResponse = service.forward(request, bizData, args);
					// Failed entries are removed from bizData here, so later services in the chain
					// no longer process them.
					serviceResponse = removeErrEntryIds(service, serviceResponse, bizData);
					response.mergeResponse(serviceResponse);
				} catch (Exception e) {
					if (logger.isInfoEnabled()) {
						logger.info("--------正向服务流程：serviceName:{}发生异常----------", service.getClass().getName());
					}
					// The compensation call below gets the same exception; if it also throws, both
					// messages are appended to the collected text.
					dealException(e, reponseMsg, service.getClass().getSimpleName());
					try {
						// 调用当前服务的补偿方法进行事务完善
						SplitAndRestructServiceResponse dealForwardExceptionRes = service.dealForwardException(request,
								bizData, args, e);
						response.mergeResponse(dealForwardExceptionRes);
					} catch (Exception exception) {
						dealException(exception, reponseMsg, service.getClass().getSimpleName());
					}
					// 跳出正向服务
					break;
				}
			}
			if (logger.isInfoEnabled()) {
				logger.info("--------正向服务流程执行结束，serviceExcuteIndex={}----------", serviceExcuteIndex);
			}
			// A backward exception is recorded and the loop continues, so every service that ran
			// gets its backward call.
			for (int i = serviceExcuteIndex - 1; i >= 0; i--) {
				AbstractSplitAndRestructService service = serviceList.get(i);
				try {
					if (logger.isInfoEnabled()) {
						logger.info("--------反向服务流程：service={}----------", service.getClass().getName());
					}
					SplitAndRestructServiceResponse backwardRes = service.backward(request, bizData, args);
					response.mergeResponse(backwardRes);
				} catch (Exception e) {
					if (logger.isInfoEnabled()) {
						logger.info("--------反向服务流程：service={}发生异常----------", service.getClass().getName());
					}
					dealException(e, reponseMsg, service.getClass().getSimpleName());
				}
			}

			if (logger.isInfoEnabled()) {
				logger.info("--------异常数据回滚前：bizData.getOrderEntryIds()={}----------", bizData.getOrderEntryIds());
				logger.info("--------异常数据回滚前：bizData.getBackwardOrderEntryIds()={}----------",
						bizData.getBackwardOrderEntryIds());
				logger.info("--------异常数据回滚前：response----------", response);
			}
			// Any recorded exception text counts as a failure in the rollback step, which can mark
			// every bill of the request for rollback.
			rollbackSegmentDownLink(response, reponseMsg.toString(), bizData, request, config);
			if (logger.isInfoEnabled()) {
				logger.info("--------异常数据回滚后：bizData.getOrderEntryIds()={}----------", bizData.getOrderEntryIds());
				logger.info("--------异常数据回滚后：bizData.getBackwardOrderEntryIds()={}----------",
						bizData.getBackwardOrderEntryIds());
			}
			// 开启新事务处理原工单和分割改制状态
			try (TXHandle tx = TX.requiresNew()) {
				// TX.requiresNew gives these updates their own transaction, committed or rolled
				// back apart from the surrounding one; type A skips the source-bill update.
				try {
					if (logger.isInfoEnabled()) {
						logger.info("--------开始处理原工单信息和分割改制状态信息，request.getSplitAndRestructType()={}----------",
								request.getSplitAndRestructType());
					}
					// 处理原工单信息
					if (!request.getSplitAndRestructType().equals("A")) {
						SplitAndRestructService.updateSourceBills(config, bizData);
					}
					// 处理分割改制状态信息
					SplitAndRestructService.updateSplitAndRestructStatus(bizData, config);
					// 提交
					tx.commit();
				} catch (Exception e) {
					if (logger.isInfoEnabled()) {
						logger.info("--------事务异常回滚----------");
					}
					// 回滚
					tx.markRollback();
					// The rethrown exception reaches the outer catch, which records it with an
					// empty service name; the finally block still copies the new order map into
					// the response.
					throw e;
				}
			}
		} catch (Exception e) {
			// 顶层异常
			dealException(e, reponseMsg, "");
		} finally {
			// 提取需要响应的数据
			extractResponseDateFromBizDate(response, bizData);
		}

		// Errors are returned in the response text; the result flag is set only by the
		// configuration check and by merged service responses.
		if (reponseMsg.length() > 0) {
			response.setErrorMessage(reponseMsg.toString());
		}
		return response;

	}

	/**
	 * 按配置删除处理失败的分割改制单的下游单据，并记录回滚结果
	 */
	private void rollbackSegmentDownLink(SplitAndRestructResponse response, String exceptionMsg,
			SplitAndRestructBizData bizData, SplitAndRestructRequest request, SplitAndRestructConfig config) {
		String entityName = request.getSplitAndRestructEntityNumber();
		List<Long> segResIds = request.getSplitAndRestructIds();
		// 根据配置判断是否需要自动回退异常单据
		if (Boolean.parseBoolean(config.getAutoBackExceptionBill())) {
			// A set, so a bill marked by both the overall failure and a per-entry failure is
			// deleted only once.
			Set<Long> needBackSegResIds = new HashSet<>(8);
			// 整体处理失败或服务抛出异常
			if (!response.getResult() || StringUtils.isNotEmpty(exceptionMsg)) {
				// 所有都需要回退
				needBackSegResIds.addAll(segResIds);
			}
			// 处理服务返回的异常信息
			Map<Long, Long> segSplitToSourceEntry = bizData.getSegSplitToSourceEntry();
			// 类型A直接按分割改制单id处理
			if ("A".equals(request.getSplitAndRestructType())) {
				// For type A the entry result map is keyed by bill id, so failed keys are used
				// directly.
				response.getEntryResultMap().forEach((segResId, value) -> {
					if (!value) {
						needBackSegResIds.add(segResId);
					}
				});

			} else {
				// Inverts bill-to-source-entry into source-entry-to-bills, e.g. {101→5, 102→5}
				// becomes {5→[101, 102]}, so a failure on entry 5 rolls back both bills.
				Map<Long, List<Long>> orderEntryIdToSegSplit = segSplitToSourceEntry.entrySet().stream()
						// 按原分录id分组分割改制单id
						.collect(Collectors.groupingBy(Map.Entry::getValue,
								Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

				response.getEntryResultMap().forEach((oldOrderEntryId, value) -> {
					if (!value) {
						// 批量处理所有因为该分录失败的分割改制单
						needBackSegResIds.addAll(orderEntryIdToSegSplit.containsKey(oldOrderEntryId)
								? orderEntryIdToSegSplit.get(oldOrderEntryId) : new ArrayList<>());
					}
				});
			}
			// Bills of this entity are excluded from the downstream deletion.
			List<String> excludeNumber = new ArrayList<>(8);
			excludeNumber.add("pom_segres_log_order");
			// An empty SegResLogId is set first; the fixed operation variables are added after it
			// and overwrite a key of the same name.
			Map<String, String> opParam = new HashMap<>();
			opParam.put("SegResLogId", "");
			opParam.putAll(getOperateOption().getVariables());
			// Called even when no bill needs rollback; the returned text is attached to every
			// failed bill below.
			String rollbackResult = BotpLinkBillDealHelper.deleteAllDownLink(true, true, entityName,
					needBackSegResIds.toArray(new Long[0]), excludeNumber, opParam);
			if (!needBackSegResIds.isEmpty()) {
				// The message is keyed by the bill's source entry id when one is mapped, otherwise
				// by the bill id itself, matching the key style of the entry result map.
				needBackSegResIds.forEach(segResId -> response.setErrorMessage(
						segSplitToSourceEntry.getOrDefault(segResId, segResId), rollbackResult));
			}
		}
	}

	/**
	 * 处理异常信息
	 */
	private void dealException(Exception e, StringBuilder reponseMsg, String serviceName) {
		// The full stack trace is always logged; for KDBizException only its message goes into the
		// response text.
		String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
		logger.error("分割改制微服务{}执行异常：{}", serviceName, traceMessage);
		if (e instanceof KDBizException) {
			traceMessage = e.getMessage();
		}
		String log = String.format(ResManager.loadKDString("分割改制微服务%1$s执行异常：%2$s", "SplitAndRestructHelper_1",
				"bd-mpdm-business", new Object[0]), serviceName, traceMessage);
		// Messages are appended with no separator, so several failures appear as one concatenated
		// string.
		reponseMsg.append(log);
	}

	/**
	 * 不同类型取不同原始单据类型
	 */
	private String getSrcOrderEntityKey(String productType) {
		// Maps the product type to the source order entity key: "A" gives pom_mftorder and "B"
		// gives om_mftorder.
		String srcOrderEntityKey = null;
		switch (productType) {
		case "A":
			srcOrderEntityKey = "pom_mftorder";
			break;
		case "B":
			srcOrderEntityKey = "om_mftorder";
			break;
		default:
			srcOrderEntityKey = "";
		}
		return srcOrderEntityKey;
	}

	/**
	 * 固定参数
	 */
	public static OperateOption getOperateOption() {
		// Each call creates a fresh option, so callers may add variables without affecting others;
		// all values are set as strings.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("WF", "false");
		option.setVariableValue("isIgnoreTaskValidate", "true");
		option.setVariableValue("checkSplitOrRestruct", "false");
		option.setVariableValue("queryOrderFromDataBase", "true");
		option.setVariableValue("isIgnoreVirualBillValidate", "true");

		return option;
	}

	/**
	 * 提取需要响应给前台的数据
	 */
	private void extractResponseDateFromBizDate(SplitAndRestructResponse response, SplitAndRestructBizData bizData) {
		// 返回新原始单据id
		response.getSegResNewOrderMap().putAll(bizData.getSegSplitToNewOrder());
	}

	/**
	 * Normalises one forward service's response and prunes failed entries from the shared bizData.
	 * An entry missing from the result map counts as successful. A failed entry gets a default
	 * message naming the service only when the service gave none. Every failed entry is then
	 * removed from bizData's order entry ids, so later services skip it.
	 */
	private SplitAndRestructServiceResponse removeErrEntryIds(AbstractSplitAndRestructService service,
			SplitAndRestructServiceResponse serviceResponse, SplitAndRestructBizData bizData) {
		// A service returning null is treated as a response with no failures.
		if (null == serviceResponse) {
			serviceResponse = new SplitAndRestructServiceResponse();
			if (logger.isInfoEnabled()) {
				logger.info("--------removeErrEntryIds：serviceName:{},serviceResponse为空，构建一个response----------",
						service.getClass().getName());
			}
		}

		Map<Long, Boolean> entryResultMap = serviceResponse.getEntryResultMap();
		Map<Long, List<String>> entryMessageMap = serviceResponse.getEntryMessageMap();
		bizData.getOrderEntryIds().forEach(orderEntryId -> {
			Boolean entryResult = entryResultMap.getOrDefault(orderEntryId, Boolean.TRUE);
			// An empty message list is created for every current entry, so the returned map has a
			// key for each of them even when they succeed.
			List<String> errMSg = entryMessageMap.computeIfAbsent(orderEntryId, x -> new LinkedList<>());
			if (!entryResult) {
				if (CollectionUtils.isEmpty(errMSg)) {
					entryResultMap.put(orderEntryId, Boolean.FALSE);
					errMSg.add(String.format(ResManager.loadKDString("分割改制服务%s处理失败。", "SplitAndRestructHelper_2",
							"bd-mpdm-business", new Object[0]), service.getClass().getName()));
				}
				bizData.removeErrOrderEntryIds(orderEntryId);
			}
		});
		return serviceResponse;
	}

}
