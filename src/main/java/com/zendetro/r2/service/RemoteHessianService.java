package com.zendetro.r2.service;

/**
 * Hessian contract of the OBD service (Constants.OBD_URL) that data.HessianUtil.getRemote creates a
 * proxy for; the app calls none of its methods.
 */
public interface RemoteHessianService {
}
