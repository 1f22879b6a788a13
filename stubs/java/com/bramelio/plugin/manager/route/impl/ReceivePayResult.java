/*
 * Stand-in for the pay plug-in's API (not served; the pay service is not rebuilt here).
 */
package com.bramelio.plugin.manager.route.impl;

import com.bramelio.plugin.manager.route.dto.ResponseParams;

public interface ReceivePayResult {
    void onBramelioTransResult(ResponseParams response);
}
