/*
 * File transfer error codes, each 256 plus a distinct step from 1 to 14, so they cover 257 to 270.
 * Zero is not among them, and FileTransferAckMsg treats zero as success.
 */
package com.dalsano.netty.service.file.msg;

public interface FTReturnCodes {
	
	int FILE_SIZE_MISMATCH = 256 + 1;
	int FILE_HASH_MISMATCH = 256 + 2;
	int UNSUPPORTED_HASHING_ALGORITHM = 256 + 3;
	int NOT_ENOUGH_DISC_SPACE = 256 + 4;
	int IO_ERROR = 256 + 5;
	int WRONG_CHUNK = 256 + 6;
	int UNKNOWN_OPERATION_ID = 256 + 7;
	int PATH_TRAVERSAL = 256 + 8;
	int TIMEOUT = 256 + 9;
	int CANCELED = 256 + 10;
	int DEVICE_DISCONNECTED = 256 + 11;
	int ANOTHER_TRANSFER_RUNNING = 256 + 12;
	int FILE_NOT_FOUND = 256 + 13;
	int DUPLICATED_OPERATION_ID = 256 + 14;
	
}
