/*
 * Base for one service in a split-and-restructure chain, holding a shared context that init or the
 * setter fills. Subclasses implement forward; backward by default only wraps the bizData's order
 * entry ids in a response. dealForwardException turns a forward failure into a per-entry failure
 * result holding a shortened stack trace.
 */
package kd.bd.mpdm.business.splitandrestruct.abstractservice;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

/**
 * 拆分重组服务基类，提供正向、反向两条操作链的处理接口
 */
public abstract class AbstractSplitAndRestructService {
	public static final Log logger = LogFactory.getLog(AbstractSplitAndRestructService.class);
	
	/**
	 * Null until init or setSplitAndRestructContext is called; both assign the same field.
	 */
	private SplitAndRestructContext splitAndRestructContext;
	
	/**
	 * @return the splitAndRestructContext
	 */
	public SplitAndRestructContext getSplitAndRestructContext() {
		return splitAndRestructContext;
	}
	/**
	 * @param splitAndRestructContext the splitAndRestructContext to set
	 */
	public void setSplitAndRestructContext(SplitAndRestructContext splitAndRestructContext) {
		this.splitAndRestructContext = splitAndRestructContext;
	}
	public void init(SplitAndRestructContext splitAndRestructContext){
		this.splitAndRestructContext = splitAndRestructContext;
	}
	/**
	 * 正向操作处理
	 */
	public abstract SplitAndRestructServiceResponse forward(SplitAndRestructRequest request ,SplitAndRestructBizData bizData , SplitAndRestructArgs args);
	
	/**
	 * 反向操作处理
	 */
	public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request ,SplitAndRestructBizData bizData , SplitAndRestructArgs args){
		// No undo work is done here, so a subclass with forward side effects has to override this.
		return new SplitAndRestructServiceResponse(bizData.getOrderEntryIds());
	}
	
	/**
	 * 正向操作异常时处理
	 */
	public SplitAndRestructServiceResponse dealForwardException(SplitAndRestructRequest request ,SplitAndRestructBizData bizData , SplitAndRestructArgs args,Exception exception){
		SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
		// 添加错误分录到 服务反向操作范围内
		Set<Long> orderEntryIds = bizData.getOrderEntryIds();
		// Each entry id of this bizData is passed to removeErrOrderEntryIds; the results below are
		// built from getBackwardOrderEntryIds, not from this set.
		for(Long orderEntryId:orderEntryIds){
			bizData.removeErrOrderEntryIds(orderEntryId);
		}
		// 错误分录填充到 错误数据中
		String traceMessage = this.getClass().getName()+":"+ExceptionUtils.getExceptionStackTraceMessage(exception);
		logger.info("dealForwardException:" + traceMessage);
		// 最大不超过2000
		int endIndex = traceMessage.length()<2000?traceMessage.length():2000;
		String subTraceMessage = traceMessage.substring(0, endIndex);
		// Every backward entry is marked false and gets the message appended, with a LinkedList
		// created on its first message.
		bizData.getBackwardOrderEntryIds().forEach(orderEntryId->{
			response.getEntryResultMap().put(orderEntryId, false);
			((List<String>)response.getEntryMessageMap().computeIfAbsent(orderEntryId, k -> new LinkedList<String>())).add(subTraceMessage);
		});
		return response;
	}
}
