package kd.bd.mpdm.opplugin.manufacturemodel;

/**
 * 工单自动填充日期服务，在服务工厂中以“OrderAutoFullData”注册；目前没有调用方使用其方法
 */
public class OrderAutoFillDateServiceImpl {
}
