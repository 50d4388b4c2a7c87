/*
 * Receives files that remote devices send over the messaging layer, writes each one under a base
 * directory, and checks it against the expected size and hash. A transfer starts either locally
 * through downloadFile, which sends a SendFileMsg, or when a FileHeaderMsg arrives. Each
 * FileChunkMsg is written at the transfer's current offset and answered with a
 * GetNextFileChunkMsg, and a FileFooterMsg ends the transfer with a final check. All paths share
 * two maps keyed by operation id, one for live transfers and one for completion callbacks.
 * dropFileTransfer removes entries from both, and a scheduled task drops transfers that have
 * stopped updating.
 */
package com.dalsano.netty.service.file;

import com.dalsano.netty.common.DataChunkFinishedListener;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.digest.DigestManager;
import com.dalsano.netty.digest.FileDigestInfo;
import com.dalsano.netty.digest.GeneralDigest;
import com.dalsano.netty.service.file.msg.FileChunkMsg;
import com.dalsano.netty.service.file.msg.FileFooterMsg;
import com.dalsano.netty.service.file.msg.FileHeaderMsg;
import com.dalsano.netty.service.file.msg.FileTransferAckMsg;
import com.dalsano.netty.service.file.msg.FileTransferFailedMsg;
import com.dalsano.netty.service.file.msg.GetNextFileChunkMsg;
import com.dalsano.netty.service.file.msg.SendFileMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileReceiveHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileReceiveHandler.class); 
	/**
	 * Overlap passed in SendFileMsg and to FileTransfer only for downloads started through
	 * downloadFile; transfers started by a header use the overlap carried in that header.
	 */
	private int defaultBytesOverlap = 2;
	private String baseDir;
	/**
	 * Live transfers keyed by operation id. An entry is added by downloadFile or
	 * createFileTransfer and removed only by the private dropFileTransfer.
	 */
	private Map<String, FileTransfer> operationIdToFileTransferMap = new ConcurrentHashMap<>();
	/**
	 * Callbacks registered by downloadFile. notifyCompletionConsumer invokes and removes them, so
	 * none stays behind once an operation ends.
	 */
	private Map<String, Consumer<OperationCompletion>> operationIdToCompletionConsumerMap = new ConcurrentHashMap<>();
	/**
	 * Null unless priority management is enabled in the constructor; when null, every transfer
	 * requests its chunks without waiting for others on the same device.
	 */
	private FileTransferPriorityManager fileTransferPriorityManager = null;
	private DataChunkFinishedListener dataChunkFinishedListener;
	private ScheduledExecutorService timeoutCheckScheduler = null;
	private long ftTimeoutMillis;
	private long timeoutCheckCycleMillis;
	private MessageSender messageSender;
	/**
	 * Changes how getDeviceDir places files: when true, the deviceId subdirectory is never
	 * appended.
	 */
	private boolean isDevice = false;

	public FileReceiveHandler(MessageSender messageSender, String path, long timeoutMillis, long timeoutCheckCycleMillis) {
		this(messageSender, path, timeoutMillis, timeoutCheckCycleMillis, false);
	}

	public FileReceiveHandler(MessageSender messageSender, String path, long timeoutMillis, long timeoutCheckCycleMillis,
							  boolean manageFilePriorities) {
		this.messageSender = messageSender;
		baseDir = path;
		ftTimeoutMillis = timeoutMillis;
		if (manageFilePriorities) {
			fileTransferPriorityManager = new FileTransferPriorityManager();
		}
		this.timeoutCheckCycleMillis = timeoutCheckCycleMillis;
		// Timeout checks begin as soon as the handler is constructed; the first run happens one
		// cycle after this call.
		startTimeoutChecks();
	}
	
	public void downloadFile(String deviceId, String fileName, String fullPathOnAgent, String downloadDirectory, int priority, String operationId, long fileSize, String fileHash) {
		// Passes a null callback, so nothing is notified when this operation ends.
		downloadFile(deviceId, fileName, fullPathOnAgent, downloadDirectory, operationId, priority, fileSize, fileHash, (Consumer<OperationCompletion>) null);
	}
	
	public DownloadFileResult downloadFile(String deviceId, String fileName, String fullPathOnAgent, String downloadDirectory, String operationId, int priority, long fileSize, String fileHash, Consumer<OperationCompletion> completionConsumer) {
		// Uses FileTransfer.DEFAULT_CHUNK_SIZE as the size requested for each chunk.
		return downloadFile(deviceId, fileName, fullPathOnAgent, downloadDirectory, operationId, priority, fileSize, fileHash,
				FileTransfer.DEFAULT_CHUNK_SIZE, completionConsumer);
	}

	public DownloadFileResult downloadFile(String deviceId, String fileName, String fullPathOnAgent, String downloadDirectory, String operationId,
									 int priority, long fileSize, String fileHash, int chunkSize, Consumer<OperationCompletion> completionConsumer) {

		// Resolves the target directory the same way as incoming headers do, so a later
		// FileHeaderMsg for this operation maps to the same file.
		File deviceDir = getDeviceDir(deviceId, baseDir, downloadDirectory);
		if (!deviceDir.exists()) {
			deviceDir.mkdirs();
		}
		long offset = 0;
		try {
			
			// Registered before the digest lookup so that the already-downloaded path and the
			// failure path below can still reach the callback through notifyCompletionConsumer.
			if (completionConsumer != null) {
				operationIdToCompletionConsumerMap.put(operationId, completionConsumer);
			}
			// SHA-256 is fixed here. Throws AlreadyDownloadedException when the file already
			// matches, otherwise yields the offset from which to resume any partial .tmp file.
			FileDigestInfo info = getFileDigestInfo(deviceDir, fileName, "SHA-256", fileHash, fileSize);
			GeneralDigest digest = info.getDigest();
			fileName = info.getFileName();
			offset = info.getOffset();
			File targetFile = new File(deviceDir, fileName);
			FileTransfer transfer = new FileTransfer(targetFile, deviceId, operationId, false,  defaultBytesOverlap, offset);
			transfer.setPriority(priority);
			transfer.setDigest(digest);
			transfer.setFileSize(fileSize);
			transfer.setFileHash(fileHash);
			transfer.setChunkSize(chunkSize);
			// Only another operation id counts as a previous transfer. That transfer is told to
			// the device as failed and then dropped, so two transfers never write the same path
			// for one device.
			Optional<FileTransfer> previousFTForSameFile = findFileTransferByFileNameAndDeviceId(operationId, deviceId, targetFile.toPath());
			if (previousFTForSameFile.isPresent()) {
				FileTransfer previousFT = previousFTForSameFile.get();
				FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(previousFT.getDeviceId(), previousFT.getOperationId(), 268, "Canceled due to new file transfer. New operationId=" + operationId);
				messageSender.sendMessage(ackMsg);
				dropFileTransfer(previousFT.getDeviceId(), previousFT.getOperationId(), false, 268, "Another transfer for the same file is running.");
			}
			// Registered before SendFileMsg is sent, so the FileHeaderMsg that answers it finds
			// this transfer and createFileTransfer reuses it.
			operationIdToFileTransferMap.put(transfer.getOperationId(), transfer);
			if (fileTransferPriorityManager != null) {
				fileTransferPriorityManager.addFileTransfer(deviceId, transfer);
			}
			if (messageSender != null) {
				// The resume offset goes to the device, so with a partial .tmp file of 5000 bytes
				// the device is asked to start at offset 5000 rather than 0.
				SendFileMsg msg = new SendFileMsg(deviceId, operationId, fullPathOnAgent, downloadDirectory, offset, defaultBytesOverlap);
				msg.setPriority(priority);
				messageSender.sendMessage(msg);
			}
		} catch (AlreadyDownloadedException e) {
			LOGGER.info("Skipping file transfer for {}", fileName);
			notifyCompletionConsumer(deviceId, operationId, true, 0, "Already downloaded");
			// True is returned only in this already-downloaded case; a transfer that was started
			// and one that failed to prepare both reach the false return below.
			return new DownloadFileResult(true);
		} catch (Exception e) {
			LOGGER.warn("Could not prepare file transfer : {}, deviceId {}, operationId {}", fileName, deviceId, operationId, e);
			// Any preparation error drops the operation. Since dropFileTransfer always calls
			// notifyCompletionConsumer, the registered callback is told of the failure even when
			// nothing had been put in the transfer map.
			dropFileTransfer(deviceId, operationId, false, 261, "Could not prepare file transfer " + fileName + " " + e.getMessage());
		}
		return new DownloadFileResult(false);
	}

	/**
	 * Has no effect for unknown ids. Otherwise the device is told of the cancel before the local
	 * drop, which also starts the next queued transfer for that device.
	 */
	public void cancelFileTransfer(String operationId) {
		FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
		if (fileTransfer != null) {
			LOGGER.info("File transfer has been canceled operationId {}", operationId);
			if (messageSender != null) {
				FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(fileTransfer.getDeviceId(), operationId, 266, "Canceled");
				messageSender.sendMessage(ackMsg);
			}
			dropFileTransfer(fileTransfer.getDeviceId(), operationId, false, 266, "Canceled locally");
		}
	}
	
	@MessageHandlerMethod
	public void handle(FileTransferFailedMsg msg) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("{}", msg);
		}
		FileTransfer fileTransfer = operationIdToFileTransferMap.get(msg.getOperationId());
		if (fileTransfer != null) {
			LOGGER.info("File transfer has been canceled operationId {}", msg.getOperationId());
			dropFileTransfer(fileTransfer.getDeviceId(), fileTransfer.getOperationId(), false, msg.getCode(), msg.getReason());
		}
	}
	
	@MessageHandlerMethod
	public void handle(FileHeaderMsg msg) {
		LOGGER.info("Received FileHeader operationId {}, fileName {}", msg.getOperationId(), msg.getFileName());
		try {
			// Checked before any directory is created or file is opened, so a header whose name or
			// directory would resolve outside the device directory never touches the disk.
			if (isPathTraversalAttempt(msg.getSource(), msg.getFileName(), msg.getDirectory())) {
				LOGGER.error("Path traversal attempt operationId: {}, deviceId: {}, fileName: {}, dir: {}", msg.getOperationId(), msg.getSource(), msg.getFileName(), msg.getDirectory());
				FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(), 264, "Path traversal not supported");
				messageSender.sendMessage(ackMsg);
				dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), false, ackMsg.getCode(), ackMsg.getReason());
			} else {
				FileTransfer transfer = createFileTransfer(msg);
				// Cleared first and set only when a chunk request is actually sent, so
				// continueFileTransfersForDevice can later tell that this transfer is still
				// waiting.
				transfer.setProcessing(false);
				LOGGER.debug("FileTransfer started operationId {}. offset={}, size={}", msg.getOperationId(), transfer.getOffset(), transfer.getFileSize());
				if (fileTransferPriorityManager == null) {
					transfer.setProcessing(true);
					GetNextFileChunkMsg ackMsg = new GetNextFileChunkMsg(transfer.getDeviceId(), transfer.getOperationId(), transfer.getOffset(), transfer.getChunkSize(), transfer.getPriority());
					messageSender.sendMessage(ackMsg);
				} else {
					// With priority management on, only the device's top-priority transfer
					// requests a chunk now; the others wait until a drop calls
					// continueFileTransfersForDevice.
					Optional<FileTransfer> topPriorityFileTransfer = fileTransferPriorityManager.getTopPriorityFileTransfer(transfer.getDeviceId());
					if (topPriorityFileTransfer.isPresent()) {
						FileTransfer topPrioTransfer = topPriorityFileTransfer.get();
						if (transfer.equals(topPrioTransfer)) {
							transfer.setProcessing(true);
							GetNextFileChunkMsg ackMsg = new GetNextFileChunkMsg(topPrioTransfer.getDeviceId(), topPrioTransfer.getOperationId(), topPrioTransfer.getOffset(), topPrioTransfer.getChunkSize(), topPrioTransfer.getPriority());
							messageSender.sendMessage(ackMsg);
						} else {
							LOGGER.debug("Skipping fileChunkRequest due to priority transfer : {}", topPrioTransfer.getOperationId());
						}
					}
				}
			}
		} catch (AlreadyDownloadedException e) {
			// A file that already matches is acknowledged as a success, and the transfer is
			// dropped with successful=true.
			FileTransferAckMsg ackMsg = new FileTransferAckMsg(msg.getSource(), msg.getOperationId());
			messageSender.sendMessage(ackMsg);
			dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), true, 0, "Already downloaded");
		} catch (Exception e) {
			LOGGER.warn("Could not open file {}", new File(baseDir, msg.getFileName()).getAbsolutePath(), e);
			FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(), 261, "Could not open file");
			messageSender.sendMessage(ackMsg);
			dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), false, ackMsg.getCode(), ackMsg.getReason());
		}
	}

	/**
	 * Returns the transfer already registered for this operation id when downloadFile created it;
	 * otherwise builds one from the header's hash algorithm, size, hash and overlap. Another
	 * operation on the same path and device is canceled in either case.
	 */
	private FileTransfer createFileTransfer(FileHeaderMsg msg) throws IOException, AlreadyDownloadedException {
		File deviceDir = getDeviceDir(msg.getSource(), baseDir, msg.getDirectory());
		File targetFile = new File(deviceDir, msg.getFileName());
		Optional<FileTransfer> previousFTForSameFile = findFileTransferByFileNameAndDeviceId(msg.getOperationId(), msg.getSource(), targetFile.toPath());
		if (previousFTForSameFile.isPresent()) {
			FileTransfer previousFT = previousFTForSameFile.get();
			FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(previousFT.getDeviceId(), previousFT.getOperationId(), 268, "Canceled due to new file transfer. New operationId=" + msg.getOperationId());
			messageSender.sendMessage(ackMsg);
			dropFileTransfer(previousFT.getDeviceId(), previousFT.getOperationId(), false, 268, "Another transfer for the same file is running.");
		}
		if (!deviceDir.exists()) {
			Files.createDirectories(deviceDir.toPath());
		}
		// The digest lookup runs only for new operations, so a transfer prepared by downloadFile
		// keeps the digest and offset it computed.
		FileTransfer tr = operationIdToFileTransferMap.get(msg.getOperationId());
		if (tr == null) {
			FileDigestInfo digestInfo = getFileDigestInfo(deviceDir, msg.getFileName(), msg.getHashAlgorithm(), msg.getFileHash(), msg.getFileSize());

			FileTransfer transfer = new FileTransfer(targetFile, msg.getSource(), msg.getOperationId(), false, msg.getBytesOverlap(), digestInfo);
			transfer.setFileSize(msg.getFileSize());
			transfer.setFileHash(msg.getFileHash());
			operationIdToFileTransferMap.put(transfer.getOperationId(), transfer);
			if (fileTransferPriorityManager != null) {
				fileTransferPriorityManager.addFileTransfer(msg.getSource(), transfer);
			}
			return transfer;
		} else {
			return tr;
		}
	}

	/**
	 * Example with baseDir "files", downloadDirectory "logs", deviceId "d1" and isDevice false:
	 * the absolute "logs" is not under the absolute "files", so the result is files/logs/d1. If
	 * "logs" contained "d1", or isDevice were true, the result would be files/logs instead.
	 */
	public File getDeviceDir(String deviceId, String baseDir, String downloadDirectory) {
		// Absolute base path
		Path basePath = Paths.get(baseDir).toAbsolutePath();
		// A null download directory puts files straight into the base directory, with no deviceId
		// subdirectory.
		if (downloadDirectory == null) {
			return basePath.toFile();
		}
		// This is a substring test, so a directory such as "d1-archive" also counts as containing
		// deviceId "d1".
		if (isDevice() || downloadDirectory.contains(deviceId)) {
			// Absolute form of the provided download directory
			Path ddPath = Paths.get(downloadDirectory).toAbsolutePath();
			// If the provided downloadDirectory is really under baseDir, return it
			if (ddPath.startsWith(basePath.normalize())) {
				return ddPath.toFile();
			} else {
				// Otherwise resolve it relative to baseDir
				return Paths.get(baseDir, downloadDirectory).toAbsolutePath().toFile();
			}
		} else {
			// Absolute form of the provided download directory
			Path ddPath = Paths.get(downloadDirectory).toAbsolutePath();
			// If the provided downloadDirectory is really under baseDir, append deviceId
			if (ddPath.startsWith(basePath.normalize())) {
				return Paths.get(downloadDirectory, deviceId).toAbsolutePath().toFile();
			} else {
				// Otherwise resolve it relative to baseDir and append deviceId
				return Paths.get(baseDir, downloadDirectory, deviceId).toAbsolutePath().toFile();
			}
		}
	}

	private Optional<FileTransfer> findFileTransferByFileNameAndDeviceId(String operationId, String deviceId, Path path) {
		// Matches on device and exact target path but skips the given operation id, so a header
		// for an operation already registered by downloadFile does not cancel itself.
		return operationIdToFileTransferMap.values()
				.stream()
				.filter(ft -> ft.getDeviceId().equals(deviceId))
				.filter(ft -> ft.getFile()
						.toPath().equals(path))
				.filter(ft -> !ft.getOperationId().equals(operationId)).findAny();
	}
	
	private boolean checkFileTransfersForSameFile(FileTransfer transfer, FileHeaderMsg msg) {
		
		boolean shouldContinue = true;
		
		String directory = msg.getDirectory() == null ? "." : msg.getDirectory();
		Path targetFilePath = Paths.get(baseDir, directory, msg.getSource(), msg.getFileName());
		
		List<FileTransfer> transfersByFileName = operationIdToFileTransferMap.values()
				.stream()
				.filter(f -> isChildPath(f.getFile().toPath(), targetFilePath))
				.filter(f -> f.getDeviceId().equals(msg.getSource()))
				.collect(Collectors.toList());
		
		if (transfer == null) {
			if (!transfersByFileName.isEmpty()) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Another transfer for file : {} is running with operation Id(s) : {}", msg.getFileName(), transfersByFileName.stream().map(FileTransfer::getOperationId).collect(Collectors.joining(",")));
				}
				shouldContinue = false;
			}
		} else {
			transfersByFileName.remove(transfer);
			//check if there is a bigger size transfer for this file.
			if (!transfersByFileName.isEmpty()) {
				FileTransfer highestOffsetTransfer = Collections.max(transfersByFileName, Comparator.comparing(FileTransfer::getOffset));
				if (!highestOffsetTransfer.getOperationId().equalsIgnoreCase(transfer.getOperationId())) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Another transfer for file : {} is running with operation Id(s) : {}", msg.getFileName(), transfersByFileName.stream().map(FileTransfer::getOperationId).collect(Collectors.joining(",")));
					}
					shouldContinue = false;
					transfersByFileName.remove(highestOffsetTransfer);
					dropFileTransfer(transfer.getDeviceId(), transfer.getOperationId(), false, 268, "Another transfer is running for file");
				}
				// cancel all other transfers.
				for (FileTransfer ft : transfersByFileName) {
					dropFileTransfer(ft.getDeviceId(), ft.getOperationId(), false, 268, "Another transfer is running for file");
				}
			}
		}
		return shouldContinue;
	}
	
	private FileDigestInfo getFileDigestInfo(File deviceDir, String fileName, String algorithm, String hash, long expectedFileSize) throws IOException, AlreadyDownloadedException {
		
		File targetFile = new File(deviceDir, fileName);
		File tempFile = new File(deviceDir, fileName + ".tmp");
		File hashFile = new File(deviceDir, fileName + ".@@sha256");
		// A complete target file ends the operation early; the leftover temporary and hash files
		// are deleted first so they cannot feed a later resume.
		if (targetFile.exists() && isDownloadedFileMatching(targetFile, expectedFileSize, algorithm, hash)) {
			Files.deleteIfExists(tempFile.toPath());
			Files.deleteIfExists(hashFile.toPath());
			throw new AlreadyDownloadedException();
		}
		if (tempFile.exists()) {
			// A saved digest is used only if it loads and was computed with the same algorithm;
			// otherwise resumeDigest deletes the hash file and returns null.
			GeneralDigest resumedDigest = resumeDigest(hashFile, algorithm);
			if (resumedDigest == null) {
				// no stored digest: compute it from the partial .tmp file
				GeneralDigest digest = FileUtils.getDigestOfFile(tempFile.toPath(), algorithm);
				// Without a saved digest the whole .tmp file is hashed again, and its byte count
				// becomes the offset, e.g. a 4096-byte .tmp file resumes at 4096.
				return new FileDigestInfo(digest, digest.getByteCount(), fileName);
			} else {
				// The saved digest must cover exactly the bytes in .tmp. A digest of 3000 bytes
				// against a 4096-byte .tmp file fails this test and both files are discarded.
				if (resumedDigest.getByteCount() == tempFile.length()) {
					return new FileDigestInfo(resumedDigest, resumedDigest.getByteCount(), fileName);
				}
				else {
					Files.delete(tempFile.toPath());
					Files.deleteIfExists(hashFile.toPath());
					return new FileDigestInfo(DigestManager.getDigest(algorithm), 0, fileName);
				}
			}
		} else {
			// A hash file without its .tmp data is useless, so it is removed and hashing starts
			// again from offset 0.
			Files.deleteIfExists(hashFile.toPath());
			return new FileDigestInfo(DigestManager.getDigest(algorithm), 0, fileName);
		}
	}

	/**
	 * Returns null when no hash file exists, when it does not load, or when it was made with
	 * another algorithm; in the last two cases the file is also deleted.
	 */
	private GeneralDigest resumeDigest(File hashFile, String algorithm) throws IOException {
		GeneralDigest digest = null;
		if (hashFile.exists()) {
			digest = DigestManager.loadDigestFromFile(hashFile);
			if (digest == null || !digest.getAlgorithmName()
					.equals(algorithm)) {
				Files.deleteIfExists(hashFile.toPath());
				digest = null;
			}
		}
		return digest;
	}

	private boolean isDownloadedFileMatching(File downloadedFile, long expectedFileSize, String algorithm, String hash) throws IOException {
		// Size is checked first, so a file of the wrong length is never hashed.
		if (expectedFileSize == downloadedFile.length()) {
			// With no expected hash, a matching size alone counts as already downloaded.
			if (hash == null || hash.isEmpty()) {
				return true;
			}
			// Unlike the footer check, this comparison is case-sensitive.
			GeneralDigest digest = FileUtils.getDigestOfFile(downloadedFile.toPath(), algorithm);
			return hash.equals(digest.copy()
					.asString());
		}
		return false;
	}

	/**
	 * With no base directory configured the check always passes. Otherwise the canonical form of
	 * baseDir/deviceDir/fileName, with links and ".." resolved, must lie inside both the base
	 * directory and the device directory.
	 */
	private boolean isPathTraversalAttempt(String deviceId, String fileName, String downloadDirectory) throws IOException {
		if (baseDir != null && !baseDir.isEmpty()) {
			try {
				File deviceDir = getDeviceDir(deviceId, baseDir, downloadDirectory);
				File file = new File(deviceDir, fileName);
				String deviceDirPath = deviceDir.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				File baseDirFile = new File(baseDir);
				String baseDirFilePath = baseDirFile.getCanonicalPath();
				LOGGER.trace("check traversal. basepath: {}, filepath: {}, deviceDirPath: {}", baseDirFilePath, filePath, deviceDirPath);
				// compare whole path components, not string prefixes
				return !Paths.get(filePath).startsWith(baseDirFilePath) || !Paths.get(filePath).startsWith(deviceDirPath);
			} catch (Exception e) {
				// Any error while resolving the paths is treated as traversal, so the header is
				// rejected rather than accepted.
				LOGGER.debug("check traversal failed {} {} {}", deviceId, fileName, downloadDirectory, e);
				return true;
			}
		} else {
			return false;
		}
	}

	@MessageHandlerMethod
	public void handle(FileChunkMsg msg) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("{}", msg);
		}
		FileTransfer transfer = operationIdToFileTransferMap.get(msg.getOperationId());
		// There is nothing to drop for an unknown id, so the device is only sent a failure
		// message.
		if (transfer == null) {
			LOGGER.warn("Could not find transfer for operationId {}", msg.getOperationId());
			FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(), 263, "Unknown operation id");
			messageSender.sendMessage(ackMsg);
		} else {
			try {
				// Cleared when the chunk arrives and set again only when the next request goes
				// out, so a transfer left waiting behind a higher-priority one shows as not
				// processing.
				transfer.setProcessing(false);
				// Three cases: a chunk at the expected offset is written, a repeat of the chunk
				// just written is ignored, and any other offset fails the transfer with a
				// mismatch.
				if (transfer.getOffset() == msg.getOffset()) {
					transfer.write(msg.getBytesPayload());
					if (dataChunkFinishedListener != null) {
						// The listener gets the digest as it stands after this chunk, along with
						// the target path.
						dataChunkFinishedListener.onDataChunkFinished(transfer.getDigest(), transfer.getFile().getAbsolutePath());
					}
					// Without priority management every chunk is followed at once by a request for
					// the next one, at the offset reached after the write.
					if (fileTransferPriorityManager == null) {
						transfer.setProcessing(true);
						int chunkSize = transfer.getChunkSize();
						GetNextFileChunkMsg ackMsg = new GetNextFileChunkMsg(transfer.getDeviceId(), transfer.getOperationId(), transfer.getOffset(), chunkSize, transfer.getPriority());
						messageSender.sendMessage(ackMsg);
					} else {
						Optional<FileTransfer> topPriorityFileTransfer = fileTransferPriorityManager.getTopPriorityFileTransfer(transfer.getDeviceId());
						if (topPriorityFileTransfer.isPresent()) {
							FileTransfer topPrioTransfer = topPriorityFileTransfer.get();
							if (transfer.equals(topPrioTransfer)) {
								transfer.setProcessing(true);
								int chunkSize = topPrioTransfer.getChunkSize();
								GetNextFileChunkMsg ackMsg = new GetNextFileChunkMsg(topPrioTransfer.getDeviceId(), topPrioTransfer.getOperationId(), topPrioTransfer.getOffset(), chunkSize, topPrioTransfer.getPriority());
								messageSender.sendMessage(ackMsg);
							} else {
								LOGGER.debug("Skipping fileChunkRequest due to priority transfer : {}", topPrioTransfer.getOperationId());
							}
						}
					}
				} else if (msg.getOffset() + transfer.getChunkSize() - transfer.getBytesOverlap() == transfer.getOffset() ||
						(msg.getOffset() + transfer.getChunkSize() == transfer.getOffset() && msg.getOffset() == 0)) {
					// A repeat shows up when its offset plus chunk size minus the overlap equals
					// the current offset. With chunk size 1000 and overlap 2, a resent chunk at
					// 998 matches a current offset of 1996. For a chunk at offset 0 the overlap is
					// not subtracted, so 0 + 1000 matches 1000.
					LOGGER.debug("Chunk already processed skipping iteration for : {}, actual offset : {}, received offset : {}", msg.getOperationId(), transfer.getOffset(), msg.getOffset());
				} else {
					throw new FileChunkMismatchException("Wrong offset");
				}
			} catch (IOException e) {
				LOGGER.warn("Could not write file {}, operationId {}", transfer.getFile() == null ? "null" : transfer.getFile().getAbsolutePath(), msg.getOperationId(), e);
				FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(), 261, "Could not write file");
				messageSender.sendMessage(ackMsg);
				dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), false, ackMsg.getCode(), ackMsg.getReason());
			} catch (FileChunkMismatchException e) {
				LOGGER.warn("Chunks do not match {} operationId {}", transfer.getFile() == null ? "null" : transfer.getFile().getAbsolutePath(), msg.getOperationId(), e);
				FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(), 262, e.getMessage());
				messageSender.sendMessage(ackMsg);
				dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), false, ackMsg.getCode(), ackMsg.getReason());
			} catch (Exception e) {
				LOGGER.warn("Could not process file chunk {}, operationId {}", transfer.getFile() == null ? "null" : transfer.getFile().getAbsolutePath(), msg.getOperationId(), e);
				FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(), 261, "Could not write file");
				messageSender.sendMessage(ackMsg);
				dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), false, ackMsg.getCode(), ackMsg.getReason());
			}
		}
	}

	@MessageHandlerMethod
	public void handle(FileFooterMsg msg) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("{}", msg);
		}
		// A footer for an unknown operation is ignored and nothing is sent back.
		FileTransfer transfer = operationIdToFileTransferMap.get(msg.getOperationId());
		if (transfer != null) {
			FileTransferAckMsg ackMsg;
			try {
				// Closed before any size is read, so the lengths below include everything written.
				transfer.close();
				long realFileSize = 0;
				// The non-empty .tmp file is measured first; the target file is used only when
				// there is no such data, and the size stays 0 when neither file exists.
				if (transfer.getTmpFileForWriting().exists() && transfer.getTmpFileForWriting().length() >0) {
					realFileSize = transfer.getTmpFileForWriting().length();
					LOGGER.debug("file size {} from temp file", realFileSize);
				} else if(transfer.getFile().exists()) {
					realFileSize = transfer.getFile().length();
					LOGGER.debug("file size {} from main file", realFileSize);
				} else {
					LOGGER.debug("Neither file nor tmpFile exists {}", transfer.getFile());
				}
				long expectedFileSize = transfer.getFileSize();
				// An expected size of -1 skips the size check. A mismatch deletes the temporary
				// files through cleanupTempFiles(true), so a later attempt starts from offset 0.
				if (expectedFileSize != -1 && expectedFileSize != realFileSize) {
					String errorDescription = "File size mismatch got " + realFileSize + " expected " + expectedFileSize;
					ackMsg = new FileTransferAckMsg(transfer.getDeviceId(), msg.getOperationId(), 257, errorDescription);
					LOGGER.warn("{} operationId {}", errorDescription, transfer.getOperationId());
					transfer.cleanupTempFiles(true);
				} else {
					String expectedHash = transfer.getFileHash();
					String fileHash = transfer.getDigest().asString();
					// A null or empty expected hash skips this check; otherwise the hex strings
					// are compared ignoring case.
					if (expectedHash != null && !expectedHash.isEmpty()
							&& !fileHash.equalsIgnoreCase(expectedHash)) {
						String errorDescription = "Hash mismatch got " + fileHash + " expected " + expectedHash;
						ackMsg = new FileTransferAckMsg(transfer.getDeviceId(), msg.getOperationId(), 258, errorDescription);
						LOGGER.warn("{} operationId {}", errorDescription, transfer.getOperationId());
						transfer.cleanupTempFiles(true);
					} else {
						ackMsg = new FileTransferAckMsg(transfer.getDeviceId(), msg.getOperationId());
						transfer.markComplete(true);
					}
				}
			} catch (Exception e) {
				LOGGER.warn("Could not process file footer. OperationId {}", msg.getOperationId(), e);
				// Errors raised while finishing the transfer become a failed acknowledgement, so
				// the acknowledgement and the drop below always happen.
				ackMsg = new FileTransferAckMsg(transfer.getDeviceId(), msg.getOperationId(), 261, "Could not write file.");
			}
			messageSender.sendMessage(ackMsg);
			// The drop copies the acknowledgement's outcome, so the completion callback sees the
			// same success flag, code and description that the device was sent.
			dropFileTransfer(ackMsg.getTarget(), ackMsg.getOperationId(), ackMsg.isSuccessful(), ackMsg.getCode(), ackMsg.getErrorDescription());
		}
	}

	/**
	 * The callback is removed even when it is absent or throws afterwards, so no entry for the
	 * operation id is left in the map.
	 */
	private void notifyCompletionConsumer(String deviceId, String operationId, boolean successful, int code, String description) {
		Consumer<OperationCompletion> operationCompletionConsumer = operationIdToCompletionConsumerMap.get(operationId);
		if (operationCompletionConsumer != null) {
			operationCompletionConsumer.accept(new OperationCompletion(deviceId, operationId, successful, code, description));
		}
		operationIdToCompletionConsumerMap.remove(operationId);
	}
	
	/**
	 * Public drops also start the next queued transfer for the device.
	 */
	public void dropFileTransfer(String deviceId, String operationId, boolean successful, int code, String description) {
		dropFileTransfer(deviceId, operationId, successful, code, description, true);
	}

	public void dropAllFileTransfers() {
		// The ids are copied first because each drop removes entries from the map while the loop
		// runs.
		List<String> operationIds = new ArrayList<>(operationIdToFileTransferMap.keySet());
		for (String operationId : operationIds) {
			FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
			if (fileTransfer != null) {
				// continueNextFt is false so that dropping everything does not send chunk requests
				// to transfers that are about to be dropped as well.
				dropFileTransfer(fileTransfer.getDeviceId(), operationId, false, 266, "Cancel all", false);
			}
		}
	}
	
	/**
	 * Idempotent for the map: removing the entry first makes a second drop of the same id skip the
	 * cleanup. The completion callback is still looked up every time.
	 */
	private void dropFileTransfer(String deviceId, String operationId, boolean successful, int code, String description, boolean continueNextFt) {
		LOGGER.debug("Dropping FileTransfer operationId {}, errorCode: {}, description: {}", operationId, code, description);
		FileTransfer toRemove = operationIdToFileTransferMap.remove(operationId);
		if (toRemove != null) {
			if (fileTransferPriorityManager != null) {
				fileTransferPriorityManager.removeFileTransfer(deviceId, toRemove);
			}
			try {
				// A close failure is only logged, so the remaining steps still run.
				toRemove.close();
			} catch (Exception e) {
				LOGGER.warn("Could not close file deviceId {} operationId {}, file {}", deviceId, operationId, toRemove.getFile().getAbsolutePath());
			}
			if (continueNextFt) {
				continueFileTransfersForDevice(deviceId);
			}
		}
		notifyCompletionConsumer(deviceId, operationId, successful, code, description);
	}

	/**
	 * Does nothing without priority management. Otherwise it sends a request only when the top
	 * transfer has no request outstanding, which avoids a second chunk request for one transfer.
	 */
	private void continueFileTransfersForDevice(String deviceId) {
		if (fileTransferPriorityManager != null) {
			Optional<FileTransfer> topPriorityFileTransfer = fileTransferPriorityManager.getTopPriorityFileTransfer(deviceId);
			if (topPriorityFileTransfer.isPresent()) {
				FileTransfer topPrioTransfer = topPriorityFileTransfer.get();
				if (!topPrioTransfer.isProcessing()) {
					topPrioTransfer.setProcessing(true);
					GetNextFileChunkMsg ackMsg = new GetNextFileChunkMsg(topPrioTransfer.getDeviceId(), topPrioTransfer.getOperationId(), topPrioTransfer.getOffset(), topPrioTransfer.getChunkSize(), topPrioTransfer.getPriority());
					messageSender.sendMessage(ackMsg);
				}
			}
		}
	}
	
	public void setDataChunkFinishedListener(DataChunkFinishedListener dataTransferFinished) {
		this.dataChunkFinishedListener = dataTransferFinished;
	}
	
	/**
	 * A transfer times out when lastUpdate + ftTimeoutMillis is less than now. For example, with a
	 * 60000 ms timeout and a last update at 1000, it counts as timed out from 61001 on.
	 */
	private void checkTimeouts() {
		long currentMillis = System.currentTimeMillis();
		List<String> timedOutOperationIds = operationIdToFileTransferMap.entrySet().stream()
				.filter(e -> e.getValue().getState() != FileTransferState.TIME_OUT)
				.filter(e -> e.getValue().getLastUpdateTimestamp() + ftTimeoutMillis < currentMillis)
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		for (String timedOutOperationId: timedOutOperationIds) {
			// Looked up again because the transfer may have been dropped between collecting the
			// ids and this loop.
			FileTransfer fileTransfer = operationIdToFileTransferMap.get(timedOutOperationId);
			if (fileTransfer != null) {
				fileTransfer.setState(FileTransferState.TIME_OUT);
				// The drop runs through executeInDeviceWorkerThread for the transfer's device
				// instead of on the scheduler thread.
				messageSender.executeInDeviceWorkerThread(fileTransfer.getDeviceId(), () -> {
					LOGGER.info("Operation timed out operationId {}", timedOutOperationId);
					dropFileTransfer(fileTransfer.getDeviceId(), fileTransfer.getOperationId(), false, 265, "Operation timed out. file=" + (fileTransfer.getFile() == null ? "null?" :
						fileTransfer.getFile().getName()) + " lastupdate=" + fileTransfer.getLastUpdateTimestamp() +
						" size=" + fileTransfer.getFileSize() + " offset=" +fileTransfer.getOffset() + " hash=" +fileTransfer.getFileHash());
				});
			}
		}
	}
	
	/**
	 * Each operation of the device is dropped through the public overload, so callbacks are
	 * notified and any queued transfers for that device are continued.
	 */
	public void clearOperationsByDeviceId(String deviceId) {
		List<String> operationIds = getOperationIdsByAgentId(deviceId);
		for (String opId : operationIds) {
			dropFileTransfer(deviceId, opId, false, 267, "Device " + deviceId + " disconnected");
		}
	}

	public List<String> getOperationIdsByAgentId(String agentId) {
		return operationIdToFileTransferMap.entrySet().stream()
				.filter(t -> t.getValue().getDeviceId().equals(agentId))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	public List<FileTransfer> getOperationsByAgentId(String agentId) {
		return operationIdToFileTransferMap.values().stream()
				.filter(fileTransfer -> fileTransfer.getDeviceId().equals(agentId))
				.collect(Collectors.toList());
	}
	
	/**
	 * Matches only the last name component of the target file. When several transfers match, which
	 * one is returned is not fixed, and null means none matched.
	 */
	public String getOperationIdByAgentIdAndFileName(String agentId, String fileName) {
		return operationIdToFileTransferMap.entrySet().stream()
				.filter(t -> t.getValue().getDeviceId().equals(agentId) && fileName.equals(t.getValue().getFile().getName()))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
	}

	private class AlreadyDownloadedException extends Exception {}

	boolean isChildPath(Path parent, Path child) {
		Path pn = parent.normalize();
		Path cn = child.normalize();
		return pn.endsWith(cn);
	}

	public boolean isDevice() {
		return isDevice;
	}

	public void setDevice(boolean device) {
		isDevice = device;
	}

	/**
	 * A stopped scheduler can be replaced by a new one by calling startTimeoutChecks.
	 */
	public void stopTimeoutChecks() {
		if (timeoutCheckScheduler != null && !timeoutCheckScheduler.isShutdown()) {
			timeoutCheckScheduler.shutdown();
		}
	}
	
	public void startTimeoutChecks() {
		// Does nothing while a scheduler is running, so repeated calls never start a second
		// timeout task.
		if (timeoutCheckScheduler == null || timeoutCheckScheduler.isShutdown()) {
			timeoutCheckScheduler = Executors.newScheduledThreadPool(1);
			// Runs every timeoutCheckCycleMillis at a fixed rate on a single thread, with the
			// first run one cycle after start.
			timeoutCheckScheduler.scheduleAtFixedRate(this::checkTimeouts, timeoutCheckCycleMillis, timeoutCheckCycleMillis, TimeUnit.MILLISECONDS);
		}
	}

	public void clean() {
		// The ids are copied first because the drops remove entries during the loop.
		Set<String> operationIds = new HashSet<>(operationIdToFileTransferMap.keySet());
		for (String operationId : operationIds) {
			FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
			if (fileTransfer != null) {
				dropFileTransfer(fileTransfer.getDeviceId(), fileTransfer.getOperationId(), false, 0, "Test Cleanup");
			}
		}
	}

	public int getDefaultBytesOverlap() {
		return defaultBytesOverlap;
	}

	public void setDefaultBytesOverlap(int defaultBytesOverlap) {
		this.defaultBytesOverlap = defaultBytesOverlap;
	}
}
