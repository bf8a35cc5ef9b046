/*
 * Adds no behaviour; the constructor only hands the SdkService to ServerConfigService.
 */
package com.qx.wz.pop.local;

import com.qx.wz.pop.rpc.apiService.SdkService;

/**
 * Server config lookups for the algorithms; the same lookups as ServerConfigService.
 */
public class AlgServerConfigService extends ServerConfigService {

    public AlgServerConfigService(SdkService sdkService) {
        super(sdkService);
    }
}
