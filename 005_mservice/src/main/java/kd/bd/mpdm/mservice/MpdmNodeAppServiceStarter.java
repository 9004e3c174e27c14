/*
 * Node lifecycle service that, when started, sets its started flag and, on a one-off pool thread,
 * loads a starter class named by a fixed string through reflection, puts it in the services map
 * and starts it. stop clears the flag and stops every service already in the map. The map is a
 * ConcurrentHashMap, so the pool thread's put and stop's loop can run on different threads.
 */
package kd.bd.mpdm.mservice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * <p>
 * ISV服务管理，支持各个应用指定的服务启动和停止
 */
public class MpdmNodeAppServiceStarter implements Service, AppStarter {
	private static final Log logger = LogFactory.getLog(MpdmNodeAppServiceStarter.class);
	/** 当前服务状态 */
	private boolean isStarted;

	/** 所有子服务 */
	private Map<String, Service> services = new ConcurrentHashMap<>();

	@Override
	public String getName() {
		return "MpdmService";
	}

	/**
	 * 每个应用节点服务启动时自动调用一次，如果需要启动主线程，则可以参照此方法编写启动代码。如果启动多个子线程，请将线程加入到services对象中
	 */
	@Override
	public void start() {
		logger.info("-------------MpdmNodeAppServiceStarter-inited---------------");
		isStarted = true;
		// 开启线程去做服务器的初始化
		ThreadPools.executeOnceIncludeRequestContext("QMC-INIT", new Runnable() {
			@Override
			public void run() {

				// 以下是服务线程的启动，如果没有服务不要执行下面的代码
				String clazzName = "kd.qmc.qcbd.mservice.appstart.QcbdAppStarter";
				Service service;
				try {
					Class<?> clazz = Class.forName(clazzName);
					service = (Service) clazz.newInstance();
					// The service is put in the map before start() is called, so stop() still
					// reaches it if its start() throws.
					services.put(clazzName, service);
					service.start();
				} catch (Throwable e) {
					// A missing class, a failed cast or a failing start is only logged, and node
					// startup carries on.
					logger.warn(String.format("failed to init service: %s", clazzName), e);
				}
			}
		});
	}

	/**
	 * ISV模块停止的时候动作，停止运行所有的服务线程
	 */
	@Override
	public void stop() {
		logger.info("------------MpdmNodeAppServiceStarter--stop---------------");
		isStarted = false;
		// Only services already in the map at this point are stopped.
		for (Map.Entry<String, Service> entry : this.services.entrySet()) {
			entry.getValue().stop();
		}
	}

	/**
	 * 返回当前的服务状态
	 * @return
	 *		true —— 已启动；false —— 已停止
	 */
	public boolean isStarted() {
		return isStarted;
	}
}
