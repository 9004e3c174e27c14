package kd.bd.mpdm.business.state.mservice;

/**
 * 状态规则微服务（ServiceFactory 键 "StateService"）。本应用中没有代码调用它的方法，
 * 注册只要求按类名能创建实例。
 */
public class StateServiceImpl {
}
