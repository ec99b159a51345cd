package com.galsaVo;

import com.FenraRio.SZPrinterCallback;

/** A payment request's outcome: the same two answers a printer job gives. */
public interface PayReqCallback extends SZPrinterCallback {
}
