/*
 * Declares one call, getAllServerInfo, which returns a list of ServerInfo records.
 */
package com.ralviria.hessian.api;

import com.ralviria.hessian.bean.ServerInfo;

import java.util.List;

public interface CommonAPI {
    
    List<ServerInfo> getAllServerInfo();
}
