package com.torvevio.platform.security.sdk.vo;

import com.torvevio.platform.common.vo.AbstractTenantInfo;

/**
 * Adds no members; a concrete type for AbstractTenantInfo.
 */
public class SimpleTenantInfo extends AbstractTenantInfo {
}
