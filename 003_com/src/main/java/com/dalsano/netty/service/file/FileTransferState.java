/*
 * Stages of a transfer; FileTransfer starts every transfer at SEND_HEADER.
 */
package com.dalsano.netty.service.file;

public enum FileTransferState {
    SEND_HEADER,
    SEND_CHUNK,
    SEND_FOOTER,
    TIME_OUT
}
