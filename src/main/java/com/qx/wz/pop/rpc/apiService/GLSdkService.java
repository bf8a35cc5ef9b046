package com.qx.wz.pop.rpc.apiService;

/**
 * POP接口，PopApiServiceFactory为其创建代理；目前没有方法。
 */
public interface GLSdkService {
}
