/*
 * Integer reason codes, 1 to 5, for rejecting an operation.
 */
package com.dalsano.netty.service.basic.msg;

public interface BasicRejectOperationCodes {
    int SERVICE_NOT_AVAILABLE = 1;
    int OPERATION_NOT_SUPPORTED = 2;
    int PARAMETER_ERROR = 3;
    int NOT_AUTHORIZED = 4;
    int WRONG_SERVER = 5;
}
