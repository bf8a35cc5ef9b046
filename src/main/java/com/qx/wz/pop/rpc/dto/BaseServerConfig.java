package com.qx.wz.pop.rpc.dto;

/**
 * Base of the server config classes that ServerConfigService parses into.
 */
public class BaseServerConfig {
}
