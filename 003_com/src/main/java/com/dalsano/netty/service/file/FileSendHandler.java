/*
 * Sends files from a base directory to remote devices as a header, then chunks, then a footer,
 * driven by the device's requests. A transfer is created by uploadFile or a device's SendFileMsg
 * through prepareFileForSend, which hashes the file, reusing a digest cache, and registers it by
 * operation id. sendNextFTMessage then emits the message for the transfer's state, and each
 * GetNextFileChunkMsg pulls the next one. dropFileTransfer ends a transfer after an ack, a failure
 * message, a cancel, a disconnect or a timeout, and notifies its completion consumer. A scheduler
 * thread started in the constructor finds stale transfers.
 */
package com.dalsano.netty.service.file;

import com.dalsano.netty.common.MessageSender;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSendHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileSendHandler.class);
	private static final String COULD_NOT_READ_FILE = "Could not read file";

	/**
	 * Active transfers keyed by operation id. An entry lives from prepareFileForSend until
	 * dropFileTransfer removes it, and its presence is what detects duplicates and decides whether
	 * requests are served.
	 */
	private Map<String, FileTransfer> operationIdToFileTransferMap = new ConcurrentHashMap<>();

	/**
	 * Completion callbacks keyed by operation id. notifyCompletionConsumer calls one and then
	 * removes it.
	 */
	private Map<String, Consumer<OperationCompletion>> operationIdToCompletionConsumerMap = new ConcurrentHashMap<>();

	/**
	 * One-thread scheduler that runs checkTimeouts. It is null until startTimeoutChecks runs, and
	 * a new one is created when that method is called after shutdown.
	 */
	private ScheduledExecutorService timeoutCheckScheduler = null;
	/**
	 * A transfer whose last update is older than this many milliseconds is timed out.
	 */
	private long ftTimeoutMillis;
	private long timeoutCheckCycleMillis;

	private MessageSender messageSender;
	private String baseDir;

	/**
	 * Digests keyed by the file's path string, reused while the file's size and modification time
	 * are unchanged. The map is trimmed in sendFooter.
	 */
	private Map<String, FileDigestCached> cache = new ConcurrentHashMap<>();

	public FileSendHandler(MessageSender messageSender, String baseDir, final long timeoutMillis,
			long timeoutCheckCycleMillis) {

		this.messageSender = messageSender;
		this.baseDir = baseDir;
		this.ftTimeoutMillis = timeoutMillis;
		this.timeoutCheckCycleMillis = timeoutCheckCycleMillis;
		// Checks start at construction, so each instance owns a scheduler thread until
		// stopTimeoutChecks is called.
		startTimeoutChecks();
	}

	public void uploadFile(String deviceId, String fileName, String directory, String operationId, int priority,
			long offset, int bytesOverlap, Consumer<OperationCompletion> completionConsumer) {
		// Same as the full overload, using FileTransfer.DEFAULT_CHUNK_SIZE.
		this.uploadFile(deviceId, fileName, directory, operationId, priority, offset, bytesOverlap,
				FileTransfer.DEFAULT_CHUNK_SIZE, completionConsumer);
	}

	/**
	 * Starts a locally triggered send. A reused operation id is rejected with code 270, and a
	 * running transfer of the same source path to the same device and directory is rejected with
	 * code 268. Both rejections go only to the given consumer and send nothing to the device.
	 * Otherwise the consumer is registered, the transfer is prepared and its first message is
	 * sent.
	 */
	public void uploadFile(String deviceId, String fileName, String directory, String operationId, int priority,
			long offset, int bytesOverlap, int chunkSize, Consumer<OperationCompletion> completionConsumer) {
		Path sourceFilePath = Paths.get(this.baseDir, fileName).toAbsolutePath();
		if (operationIdToFileTransferMap.containsKey(operationId)) {
			LOGGER.debug("Duplicate upload trigger for operation {}", operationId);
			if (completionConsumer != null)
				completionConsumer.accept(new OperationCompletion(deviceId, operationId, false,
						270, "Another transfer with same id is running for file: " + operationId));
			return;
		}
		Set<String> foundOperations = getAlreadyRunning(deviceId, sourceFilePath, directory);
		if (!foundOperations.isEmpty()) {
			if (completionConsumer != null)
				completionConsumer.accept(new OperationCompletion(deviceId, operationId, false, 
						268, "Another transfer is running for file " + foundOperations.iterator().next()));
			return;
		}
		// The consumer is registered before preparation, so failures inside prepareFileForSend
		// reach it through notifyCompletionConsumer.
		if (this.operationIdToCompletionConsumerMap != null)
			if (completionConsumer != null)
				this.operationIdToCompletionConsumerMap.put(operationId, completionConsumer);
		final boolean isFileOk = prepareFileForSend(deviceId, sourceFilePath.toFile(), directory, operationId, priority,
				offset, bytesOverlap, chunkSize, completionConsumer);
		if (isFileOk) {
			sendNextFTMessage(operationId, deviceId);
		}
	}

	/**
	 * Returns the ids of running transfers that match all three keys: target device, absolute
	 * source path and target directory. An empty set means no conflict, and any exception while
	 * filtering also yields an empty set.
	 */
	public Set<String> getAlreadyRunning(final String targetId, final Path sourceFilePath,
			final String targetDir) {
		try {
			return operationIdToFileTransferMap.values().stream()
					.filter(fileTransfer -> fileTransfer.getDeviceId().equals(targetId)) // same agent
					.filter(fileTransfer -> fileTransfer.getFile().toPath().equals(sourceFilePath)) // same src base dir
																									// and src file name
					.filter(fileTransfer -> fileTransfer.getDirectory().equals(targetDir)) // same target base dir and
																							// target filename
					.map(FileTransfer::getOperationId).collect(Collectors.toSet());
		} catch (Exception e) {
			LOGGER.debug(" Unexpected error in GAR", e);
			return Collections.emptySet();
		}
	}


	/**
	 * Drops the local transfer with code 266, which also notifies its consumer, and then tells the
	 * device. Unknown ids are ignored and nothing is sent.
	 */
	public void cancelFileTransfer(String operationId) {
		FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
		if (fileTransfer != null) {
			LOGGER.info("File transfer has been canceled op: {}", operationId);
			dropFileTransfer(fileTransfer, false,
					266, "Canceled locally");
			FileTransferFailedMsg ackMsg = new FileTransferFailedMsg(fileTransfer.getDeviceId(), operationId,
					266, "Canceled");
			messageSender.sendMessage(ackMsg);
		}
	}

	@MessageHandlerMethod
	public void handle(FileTransferFailedMsg msg) {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("{}", msg);
		FileTransfer fileTransfer = operationIdToFileTransferMap.get(msg.getOperationId());
		if (fileTransfer != null) {
			LOGGER.info("File transfer has been canceled op: {}", msg.getOperationId());
			dropFileTransfer(fileTransfer, false, msg.getCode(),
					msg.getReason());
		}
	}

	@MessageHandlerMethod
	public void handleGetFile(SendFileMsg msg) {

		if (LOGGER.isTraceEnabled())
			LOGGER.trace("{}", msg);

		try {
			final Path path = Paths.get(this.baseDir, msg.getFileName());

			// The normalized path must stay inside the normalized baseDir, e.g. a name of ../x
			// resolves outside it and is treated as not found.
			if (!path.toAbsolutePath().normalize()
					.startsWith(Paths.get(this.baseDir).toAbsolutePath().normalize()))
				throw new FileNotFoundException(path.toString());

			if (Files.notExists(path))
				throw new FileNotFoundException(path.toString());

			Set<String> alreadyRunning = getAlreadyRunning(msg.getSource(), path.toAbsolutePath(),
					msg.getDownloadDir());
			// No matching transfer has this id yet, so a new one is prepared and started even when
			// other ids already match.
			if (!alreadyRunning.contains(msg.getOperationId()))

			{
				final boolean isFileOk = prepareFileForSend(msg.getSource(), path.toFile(), msg.getDownloadDir(), msg.getOperationId(),
						msg.getPriority(), msg.getOffset(), msg.getBytesOverlap(), msg.getChunkSize(), null);
				// start sending chunks
				if (isFileOk)
					sendNextFTMessage(msg.getOperationId(), msg.getSource());
			} else if (alreadyRunning.size() == 1 && alreadyRunning.contains(msg.getOperationId())) {
				// Only this operation matches, e.g. a repeated request, so the message for its
				// current state is sent.
				sendNextFTMessage(msg.getOperationId(), msg.getSource());
			} else {
				// This id matches together with others: the others are canceled and this one
				// advances.
				LOGGER.debug("Operation {} bumps into conflicted operations: {}", msg,
						alreadyRunning.stream().map(id -> operationIdToFileTransferMap.get(id))
								.collect(Collectors.toList()));
				alreadyRunning.forEach(id -> {
					if (msg.getOperationId().equals(id)) {
						sendNextFTMessage(msg.getOperationId(), msg.getSource());
					} else {
						cancelFileTransfer(id);
					}
				});
			}
		} catch (Exception e) {
			// Any failure, including the path check, drops a registered transfer with code 269,
			// and the device is always told with code 261.
			LOGGER.debug("Can't process SendFileMsg. {}", msg, e);
			FileTransfer ft = operationIdToFileTransferMap.get(msg.getOperationId());
			if (ft != null)
				dropFileTransfer(ft, false, 269,
						"Path " + msg.getFileName() + " not found or invalid.");
			FileTransferFailedMsg cancelMsg = new FileTransferFailedMsg(msg.getSource(), msg.getOperationId(),
					261, "Could not read file " + e.getMessage());
			messageSender.sendMessage(cancelMsg);

		}
	}

	/**
	 * Gets a SHA-256 digest from the cache or by hashing, builds a FileTransfer with it and
	 * registers it under the operation id, returning true on success. On failure the consumer is
	 * notified, with 269 for a missing file and 261 otherwise. The device then receives a
	 * FileTransferFailedMsg with code 261.
	 */
	public boolean prepareFileForSend(String targetDeviceId, File file, String directory, String operationId,
			int priority, long offset, int bytesOverlap, int chunkSize,
			Consumer<OperationCompletion> completionConsumer) {
		boolean success = false;
		FileTransfer transfer = null;
		try {
			final Path fPath = file.toPath();
			if (Files.notExists(fPath)) {
				// A file that has disappeared also invalidates its cached digest.
				cache.remove(fPath.toString());
				throw new FileNotFoundException(fPath.toString());
			}
			FileDigestCached cached = cache.get(fPath.toString());
			GeneralDigest openDigest = null;
			if (cached != null)
				openDigest = cached.getSHA256(fPath);
			if (openDigest == null) {
				openDigest = FileUtils.getDigestOfFile(fPath, "SHA-256");
				// The size and modification time are recorded so later calls can tell whether the
				// file changed.
				cache.put(fPath.toString(), new FileDigestCached(openDigest, file.length(), file.lastModified()));
			}
			transfer = new FileTransfer(file, targetDeviceId, operationId, true, bytesOverlap, offset);
			transfer.setPriority(priority);

			// The transfer receives the result of copy() rather than the cached instance.
			GeneralDigest copiedDigest = openDigest.copy();
			transfer.setDigest(copiedDigest);
			transfer.setFileHash(copiedDigest.asString());

			transfer.setDirectory(directory);

			transfer.setChunkSize(chunkSize);

			// The transfer is registered only after all setters have run, so a failure above
			// leaves it out of the map.
			operationIdToFileTransferMap.put(operationId, transfer);

			success = true;
		} catch (FileNotFoundException | NoSuchFileException e) {
			LOGGER.warn("Could not read file", e);
			notifyCompletionConsumer(targetDeviceId, operationId, false, 
					269, "File " + file.getName() + " not found.");
		} catch (Exception e) {
			LOGGER.warn("Could not read file", e);
			if (transfer != null)
				dropFileTransfer(transfer, false, 261,
						"Could not read file. " + e.getMessage());
			else
				notifyCompletionConsumer(targetDeviceId, operationId, false, 261,
						"Could not read file. " + e.getMessage());
		}

		// Both failure paths end here, so the device is told once with the generic code 261.
		if (!success) {
			FileTransferFailedMsg cancelMsg = new FileTransferFailedMsg(targetDeviceId, operationId,
					261, COULD_NOT_READ_FILE);
			messageSender.sendMessage(cancelMsg);
		}

		return success;
	}

	/**
	 * based on Operation State sends next ChunkMsg to agent
	 * 
	 * @param operationId
	 */
	public void sendNextFTMessage(String operationId, String deviceId) {
		// A missing entry means the transfer was dropped or never created, so the device gets a
		// cancel with code 266.
		FileTransfer transfer = operationIdToFileTransferMap.get(operationId);
		if (transfer != null) {
			// Sends the header, a chunk or the footer depending on the state. Any other state,
			// such as TIME_OUT, sends nothing.
			switch (transfer.getState()) {
			case SEND_HEADER:
				sendHeader(transfer);
				break;
			case SEND_CHUNK:
				sendChunk(transfer);
				break;
			case SEND_FOOTER:
				sendFooter(transfer);
				break;
			default:
				break;
			}
		} else {
			FileTransferFailedMsg cancelMsg = new FileTransferFailedMsg(deviceId, operationId,
					266, "Canceled by originator");
			messageSender.sendMessage(cancelMsg);
		}

	}

	/**
	 * Removes the transfer, closes it (a close failure is only logged) and notifies its consumer.
	 * Nothing is sent to the device; callers do that where needed.
	 */
	public void dropFileTransfer(FileTransfer transfer, boolean successful, int code, String description) {
		String operationId = transfer.getOperationId();
		LOGGER.debug("Dropping FileTransfer op: {}", operationId);
		operationIdToFileTransferMap.remove(operationId);
		try {
			transfer.close();
		} catch (IOException e) {
			LOGGER.debug("Could not close file deviceId {} op: {}, file {}", transfer.getDeviceId(), operationId,
					transfer.getFile().getAbsolutePath());
		}
		notifyCompletionConsumer(transfer.getDeviceId(), operationId, successful, code, description);
	}

	public void dropAllFileTransfers() {
		// Iterates over a snapshot of the ids, so removals during the loop do not disturb it. An
		// id already dropped meanwhile is skipped by the null check.
		List<String> operationIds = new ArrayList<>(operationIdToFileTransferMap.keySet());
		for (String operationId : operationIds) {
			FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
			if (fileTransfer != null)
				dropFileTransfer(fileTransfer, false, 266, "Cancel all");
		}

	}

	/**
	 * Removes the consumer even when it was absent, so a consumer is called once and then
	 * forgotten.
	 */
	private void notifyCompletionConsumer(String deviceId, String operationId, boolean successful, int code, String description) {
		Consumer<OperationCompletion> operationCompletionConsumer = operationIdToCompletionConsumerMap
				.get(operationId);
		if (operationCompletionConsumer != null)
			operationCompletionConsumer
					.accept(new OperationCompletion(deviceId, operationId, successful, code, description));
		operationIdToCompletionConsumerMap.remove(operationId);
	}

	/**
	 * Sends the name, target directory, size, hash and algorithm with the priority, offset and
	 * overlap, then moves to SEND_CHUNK so the next request yields a chunk.
	 */
	private void sendHeader(FileTransfer transfer) {
		FileHeaderMsg msg = new FileHeaderMsg(transfer.getDeviceId(), transfer.getOperationId(),
				transfer.getFile().getName(), transfer.getDirectory(), transfer.getFileSize(), transfer.getFileHash(),
				transfer.getDigest().getAlgorithmName());
		msg.setPriority(transfer.getPriority());
		msg.setOffset(transfer.getOffset());
		msg.setBytesOverlap(transfer.getBytesOverlap());

		LOGGER.info("Sending file header for {} op: {} to agt: {}", transfer.getFile(), transfer.getOperationId(),
				transfer.getDeviceId());

		messageSender.sendMessage(msg);
		transfer.setState(FileTransferState.SEND_CHUNK);
	}


	/**
	 * Reads up to chunkSize bytes into a new buffer and sends them with the offset captured before
	 * the read.
	 */
	private void sendChunk(FileTransfer transfer) {
		long offset = transfer.getOffset();
		String operationId = transfer.getOperationId();

		// An offset already at or past the size, e.g. an empty file with offset 0, sends the
		// footer directly.
		if (offset < transfer.getFileSize()) {
			FileChunkMsg msg = new FileChunkMsg(transfer.getDeviceId(), operationId, offset);
			LOGGER.trace("Sending file chunk for {} op: {}, offset: {} to agt: {}",
					transfer.getFile(), transfer.getOperationId(), offset, transfer.getDeviceId());
			byte[] buffer = new byte[transfer.getChunkSize()];
			try {
				int readBytes = transfer.read(buffer, transfer.getChunkSize());

				// A short read is trimmed, e.g. 36 bytes read with chunk size 64 gives a 36-byte
				// payload.
				if (readBytes == transfer.getChunkSize()) {
					msg.setBytesPayload(buffer);
				} else {
					msg.setBytesPayload(Arrays.copyOfRange(buffer, 0, readBytes));
				}

				// This is checked after the read. Once the offset equals the file size the state
				// becomes SEND_FOOTER, so the next request sends the footer instead of another
				// chunk.
				if (transfer.getOffset() == transfer.getFileSize()) {
					transfer.setState(FileTransferState.SEND_FOOTER);
				}

				messageSender.sendMessage(msg);

			} catch (Exception e) {
				LOGGER.warn("Could not send message chunk. op: {}", operationId);
				FileTransferFailedMsg cancelMsg = new FileTransferFailedMsg(transfer.getDeviceId(), operationId,
						261, COULD_NOT_READ_FILE);
				messageSender.sendMessage(cancelMsg);
				dropFileTransfer(transfer, false, cancelMsg.getCode(),
						cancelMsg.getReason());
			}
		} else {
			sendFooter(transfer);
		}

	}

	/**
	 * Closes the file, logging only if that fails, and sends the footer. The transfer stays
	 * registered in SEND_FOOTER until an ack, a failure, a cancel or the timeout drops it, so a
	 * repeated request resends the footer.
	 */
	private void sendFooter(FileTransfer transfer) {
		FileFooterMsg msg = new FileFooterMsg(transfer.getDeviceId(), transfer.getOperationId());

		try {
			transfer.close();
		} catch (Exception e) {
			LOGGER.debug("Could not close file {}. op: {}",
					transfer.getFile() == null ? "null" : transfer.getFile().toPath(), transfer.getOperationId(), e);
		}

		LOGGER.trace("Sending file footer for {} op: {} to agt: {}",
				transfer.getFile(), transfer.getOperationId(), transfer.getDeviceId());

		messageSender.sendMessage(msg);

		// Cache upkeep runs on each footer. Above 10000 entries everything is cleared; otherwise
		// entries created more than two days ago are removed.
		if (cache.size() > 10000) {
			cache.clear();
		} else {
			cache.entrySet()
					.removeIf(en -> en.getValue().createdMs + TimeUnit.DAYS.toMillis(2) < System.currentTimeMillis());
		}
	}

	/**
	 * waits for file transmission acknowledges
	 * 
	 * @param msg
	 */
	@MessageHandlerMethod
	public void handle(FileTransferAckMsg msg) {

		// Ends the transfer with the peer's success flag, code and description, which reach the
		// completion consumer. Unknown ids only log.
		String operationId = msg.getOperationId();
		if (msg.isSuccessful()) {
			LOGGER.info("File successfully transferred op: {}", operationId);
		} else {
			LOGGER.warn("File transfer failed. op: {}", operationId);
		}
		FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
		if (fileTransfer != null)
			dropFileTransfer(fileTransfer, msg.isSuccessful(), msg.getCode(), msg.getErrorDescription());

	}

	/**
	 * waits for get next chunk msg
	 *
	 * @param msg
	 */
	@MessageHandlerMethod
	public void handle(GetNextFileChunkMsg msg) {
		// The peer may change the priority and chunk size on every request before the next message
		// is sent.
		LOGGER.trace("sending file chunk. offset={}, op:{}", msg.getOffset(), msg.getOperationId());

		FileTransfer transfer = operationIdToFileTransferMap.get(msg.getOperationId());
		if (transfer != null) {
			transfer.setPriority(msg.getPriority());
			transfer.setChunkSize(msg.getChunkSize());
			// A differing offset, e.g. the peer asks for 4096 while the local offset is 8192,
			// repositions the transfer through initialize(). A failure there cancels with code 261
			// and stops.
			if (msg.getOffset() != transfer.getOffset()) {
				transfer.setOffset(msg.getOffset());
				try {
					transfer.initialize();
				} catch (Exception e) {
					LOGGER.warn("Could not initialize reader", e);
					FileTransferFailedMsg cancelMsg = new FileTransferFailedMsg(transfer.getDeviceId(),
							msg.getOperationId(), 261, COULD_NOT_READ_FILE);
					messageSender.sendMessage(cancelMsg);
					dropFileTransfer(transfer, false, cancelMsg.getCode(),
							cancelMsg.getReason());
					return;
				}
			}
		}

		// This also runs when no transfer exists, and sendNextFTMessage then tells the device it
		// was canceled.
		sendNextFTMessage(msg.getOperationId(), msg.getSource());

	}

	/**
	 * Runs on the scheduler thread and collects the ids first. Each stale transfer is marked
	 * TIME_OUT at once so later cycles skip it, while the drop itself runs on that device's worker
	 * thread.
	 */
	private void checkTimeouts() {
		long currentMillis = System.currentTimeMillis();
		List<String> timedOutOperationIds = operationIdToFileTransferMap.entrySet().stream()
				.filter(e -> e.getValue().getState() != FileTransferState.TIME_OUT
						&& e.getValue().getLastUpdateTimestamp() + ftTimeoutMillis < currentMillis)
				.map(Map.Entry::getKey).collect(Collectors.toList());

		for (String timedOutOperationId : timedOutOperationIds) {
			FileTransfer fileTransfer = operationIdToFileTransferMap.get(timedOutOperationId);
			if (fileTransfer != null) {
				fileTransfer.setState(FileTransferState.TIME_OUT);
				messageSender.executeInDeviceWorkerThread(fileTransfer.getDeviceId(), () -> {
					LOGGER.warn("Operation timed out. op: {}", timedOutOperationId);
					dropFileTransfer(fileTransfer, false,
							265, "Operation timed out. file=" + (fileTransfer.getFile() == null ? "null?" :
								fileTransfer.getFile().getName()) + " lastupdate=" + fileTransfer.getLastUpdateTimestamp()
										+ " size=" + fileTransfer.getFileSize() + " offset=" + fileTransfer.getOffset()
										+ " hash=" + fileTransfer.getFileHash());
				});
			}
		}
	}

	public void stopTimeoutChecks() {
		// Stops future checks; startTimeoutChecks can create a new scheduler afterwards.
		if (timeoutCheckScheduler != null && !timeoutCheckScheduler.isShutdown()) {
			timeoutCheckScheduler.shutdown();
		}
	}

	/*
	 * start periodic timeout checks
	 */
	public void startTimeoutChecks() {
		// A new scheduler is created only when none exists or the previous one was shut down, so
		// repeated calls do not stack checks. The first check runs after one cycle.
		if (timeoutCheckScheduler == null || timeoutCheckScheduler.isShutdown()) {
			timeoutCheckScheduler = Executors.newScheduledThreadPool(1);
			timeoutCheckScheduler.scheduleAtFixedRate(this::checkTimeouts, timeoutCheckCycleMillis,
					timeoutCheckCycleMillis, TimeUnit.MILLISECONDS);
		}
	}

	public void clearOperationsByDeviceId(String deviceId) {
		// Works on a copied list, so dropping inside the loop does not touch the stream's source.
		// Each transfer is dropped with code 267 and the device gets no message.
		List<FileTransfer> operations = getOperationsByAgentId(deviceId);
		for (FileTransfer transfer : operations) {
			dropFileTransfer(transfer, false, 267,
					"Device " + deviceId + " disconnected");
		}
	}

	public List<FileTransfer> getOperationsByAgentId(String agentId) {
		return operationIdToFileTransferMap.values().stream()
				.filter(fileTransfer -> fileTransfer.getDeviceId().equals(agentId)).collect(Collectors.toList());
	}

	public void clean() {
		// Like dropAllFileTransfers, but uses code 0 and iterates a copied set of ids.
		Set<String> operationIds = new HashSet<>(operationIdToFileTransferMap.keySet());
		for (String operationId : operationIds) {
			FileTransfer fileTransfer = operationIdToFileTransferMap.get(operationId);
			if (fileTransfer != null)
				dropFileTransfer(fileTransfer, false, 0, "Test Cleanup");
		}
	}

}
