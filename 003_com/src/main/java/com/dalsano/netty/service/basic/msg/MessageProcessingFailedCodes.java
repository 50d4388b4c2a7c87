/*
 * Error codes 1 to 3, reported when routing, sending or finding a handler for a message fails.
 */
package com.dalsano.netty.service.basic.msg;

public interface MessageProcessingFailedCodes {
    int ROUTING_FAILED = 1;
    int SEND_FAILED = 2;
    int MESSAGE_HANDLER_NOT_FOUND = 3;
}
