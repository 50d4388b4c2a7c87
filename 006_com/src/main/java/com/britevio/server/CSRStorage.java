package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.Cryptor;
import com.britevio.shared.Interval;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class is used to persist agent CSR requests and signed responses
 * into a directory.
 */
public class CSRStorage {
    /**
     * Keyed by the agent ID exactly as given, while file names use the normalized ID. load()
     * replaces the whole map rather than merging into it.
     */
    private Map<String, CSRPayload> deviceIdToCSR = new ConcurrentHashMap<>();
    private final long csrTTLMs;
    private final Path csrStoreDir;
    private final Gson gson;
    /**
     * Whitespace is ignored when comparing CSRs, so the same content with different line breaks
     * counts as a repeat.
     */
    private final Pattern csrNormalizationPattern = Pattern.compile("\\s+");
    private final Pattern uuidNormalizationPattern = Pattern.compile("[^abcdef0123456789-]");

    public CSRStorage(String csrStorageDir, long csrTTLMs) {
        this.csrStoreDir = Paths.get(csrStorageDir);
        gson = new GsonBuilder().setPrettyPrinting().create();
        this.csrTTLMs = csrTTLMs;
    }

    public void load() {
        // Create directory
        if (Files.exists(csrStoreDir) == false) {
            // A failure here is only logged. Files.list below then throws, and the map keeps its
            // previous content.
            try {
                Files.createDirectories(csrStoreDir);
            } catch (IOException e) {
                RTLogger.print(1, "Could not create CSR storage dir {}", csrStoreDir.toAbsolutePath().toString(), e);
            }
        }
        // Load
        try (Stream<Path> list = Files.list(csrStoreDir)) {
            // Files that cannot be read give null and are skipped, as are payloads without an
            // agent ID. Two files with the same agent ID make toConcurrentMap throw
            // IllegalStateException, which is not caught here.
            deviceIdToCSR = list.filter(p -> !uuidNormalizationPattern.matcher(p.getFileName().toString()).find())
                    .map(this::loadCSRFromFile)
                    .filter(p -> p != null && p.getAgentId() != null)
                    .collect(Collectors.toConcurrentMap(CSRPayload::getAgentId, Function.identity()));
            deviceIdToCSR.values().forEach(csr -> csr.setCsr(csr.getCsr()));
            RTLogger.print(2, "CSR Storage initialized: {}", csrStoreDir);
        } catch (IOException e) {
            RTLogger.print(1, "Could not read files from directory " + csrStoreDir.toAbsolutePath().toString(), e);
        }
    }

    private String normalizeCsr(String csr) {
        return csr == null ? null : csrNormalizationPattern.matcher(csr)
                .replaceAll("");
    }

    /**
     * Store CSR request/post from Agent
     * This operation will succeed unless the same CSR was already received
     * and is not expired.
     * 
     * If the agent's CSR is successfully updated, the agent's signed certificate
     * will be deleted.
     * @param  agentID Agent ID
     * @param  csrFromAgent Agent CSR
     * @return True is agent CSR was stored successfully
     */
    public boolean storeCertificateRequest(String agentID,
            String csrFromAgent) {
        boolean stored = false;
        final CSRPayload csr = new CSRPayload(agentID, System.currentTimeMillis(), csrFromAgent);
        // compute runs atomically per key, so two concurrent requests for one agent cannot both
        // pass the repeat check. The old payload is kept only while it is within TTL and holds the
        // same CSR; otherwise it is replaced with one carrying the current timestamp.
        final CSRPayload valueAfterComputation = deviceIdToCSR.compute(agentID,
                (k, oldCSRPayload) -> {
                    return oldCSRPayload != null && wasRecentlySent(csrFromAgent, oldCSRPayload) ?
                            oldCSRPayload :
                            csr;
                });
        // Identity comparison tells whether this call's payload was installed. An equal but older
        // payload does not pass it.
        if (csr == valueAfterComputation) {
            // Remove the Signed Certificate response
            try {
                // Once the delete succeeds, getCSRResponse returns empty until a response is
                // stored again. A failed delete is only logged, and the CSR is still written.
                Files.deleteIfExists(getCSRResponseFileForAgent(agentID));
            } catch (IOException e) {
                RTLogger.print(1, "Could not delete agent CSR response file agentID=" + agentID, e);
            }
            // Store in file
            final String payload = gson.toJson(csr);
            try {
                Files.write(getCSRFileForAgent(agentID),
                        payload.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                // True only when the map was updated and the file written. A write failure leaves
                // the map updated but returns false.
                stored = true;
            } catch (IOException e) {
                RTLogger.print(1, "Could not write agent CSR to file agentID=" + agentID, e);
            }
        }
        return stored;
    }

    private boolean wasRecentlySent(String csrFromAgent, final CSRPayload oldCSRPayload) {
        // Example: sent at 1000 with a TTL of 500, the CSR counts as recent while now is below
        // 1500, and not at exactly 1500. Two null CSRs count as equal.
        return oldCSRPayload.getSentToPkiTimestamp() + csrTTLMs > System.currentTimeMillis() &&
                Objects.equals(normalizeCsr(csrFromAgent),
                        normalizeCsr(oldCSRPayload.getCsr()));
    }

    private CSRPayload loadCSRFromFile(Path path) {
        CSRPayload result = null;
        try {
            byte[] bytes = Files.readAllBytes(path);
            result = gson.fromJson(new String(bytes), CSRPayload.class);
        } catch (IOException e) {
            RTLogger.print(2, "Could not read CSR from file " + path.toAbsolutePath().toString(), e);
        }
        return result;
    }

    private CSRResponsePayload loadCSRResponseFromFile(Path path) {
        CSRResponsePayload result = null;
        try {
            byte[] bytes = Files.readAllBytes(path);
            result = gson.fromJson(new String(bytes), CSRResponsePayload.class);
        } catch (IOException e) {
            RTLogger.print(2, "Could not read CSR response from file " + path.toAbsolutePath().toString(), e);
        }
        return result;
    }

    /**
     * Remove CSR request for this Agent ID.
     * This does not impact the signed certificate.
     * If this operation is not successful or CSR is not present, no error is thrown.
     * @param  agentId Agent ID
     * @return the removed CSR request, or null if none was cached
     */
    public CSRPayload removeCSRRequest(String agentId) {
        // The cache entry is removed before the file. The cached payload is returned even if
        // deleting the file fails.
        CSRPayload csrPayload = null;
        RTLogger.print(2, "Remove CSR request for agentId " + agentId);
        // Remove from cache
        csrPayload = deviceIdToCSR.remove(agentId);
        // Remove file
        Path path = getCSRFileForAgent(agentId);
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            RTLogger.print(2, "Could not remove CSR file " + path.toAbsolutePath().toString(), e);
        }
        return csrPayload;
    }

    /**
     * Remove CSR response from storage for this Agent ID.
     * If this operation is not successful or CSR Response is not present,
     * no error is thrown.
     * @param  agentId Agent ID
     */
    public void removeCSRResponse(String agentId) {
        Path path = getCSRResponseFileForAgent(agentId);
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            RTLogger.print(2, "Could not remove CSR Response file " + path.toAbsolutePath().toString(), e);
        }
    }

    private Path getCSRFileForAgent(String agentId) {
        return csrStoreDir.resolve(normalizeFileName(agentId));
    }

    private Path getCSRResponseFileForAgent(String agentId) {
        return csrStoreDir.resolve(normalizeFileName(agentId) + ".resp");
    }

    private String normalizeFileName(String agentId) {
        // Everything except lowercase hex digits and '-' is dropped, e.g. "AB-12cd" becomes
        // "-12cd". IDs that differ only in dropped characters map to the same file.
        return uuidNormalizationPattern.matcher(agentId).replaceAll("");
    }

    /**
     * Get CSR response for an Agent ID (agent CSR signed by PKI).
     * If not available, this returns empty Optional
     * @param  agentId Agent ID
     * @return Optional with the signed certificate
     */
    public Optional<String> getCSRResponse(String agentId) {
        // A missing or unreadable file is logged and gives an empty result.
        CSRResponsePayload csrResponsePayload = loadCSRResponseFromFile(
                getCSRResponseFileForAgent(agentId));
        if(csrResponsePayload == null) return Optional.empty();
        // The response was stored encrypted by storeCSRResponse.
        return Optional.of(Cryptor.decrypt(csrResponsePayload.getResponse()));
    }

    /**
     * Store the signed CSR response (agent certificate) for an agent.
     * @param  agentID Agent ID
     * @param  signed signed certificate
     */
    public void storeCSRResponse(String agentID, byte[] signed) {
        // Overwrites any earlier response for this agent and leaves the in-memory map untouched.
        // Write errors are only logged.
        String encryptedResponse = Cryptor.encrypt4(new String(signed));
        CSRResponsePayload resp = new CSRResponsePayload(agentID,
                System.currentTimeMillis(),
                encryptedResponse);
        final String payload = gson.toJson(resp);
        try {
            Files.write(getCSRResponseFileForAgent(agentID),
                    payload.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            RTLogger.print(1, "Could not write agent CSR response to file agentID=" + agentID, e);
        }
    }

    /**
     * Check if a CSR is present in storage for an Agent ID
     * @param  agentID Agent ID
     * @return true if present
     */
    public boolean isCsrPresent(String agentID) {
        // Checks the in-memory map only, not the files. A null ID throws NullPointerException from
        // ConcurrentHashMap.
        return deviceIdToCSR.containsKey(agentID);
    }

    /**
     * Simple CSR request content
     */
    public static class CSRPayload {
        private String agentId;
        private long sentToPkiTimestamp;
        private String csr;

        /**
         * No-arg constructor used when Gson reads stored files.
         */
        public CSRPayload() {
        }

        public CSRPayload(String agentId, long sentToPkiTimestamp, String csr) {
            super();
            this.agentId = agentId;
            this.sentToPkiTimestamp = sentToPkiTimestamp;
            this.csr = csr;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public long getSentToPkiTimestamp() {
            return sentToPkiTimestamp;
        }

        public void setSentToPkiTimestamp(long sentToPkiTimestamp) {
            this.sentToPkiTimestamp = sentToPkiTimestamp;
        }

        public String getCsr() {
            return csr;
        }

        public void setCsr(String csr) {
            this.csr = csr;
        }
    }

    /**
     * Simple signed CSR response content
     */
    public static class CSRResponsePayload {
        private String agentId;
        private long receivedTimestamp;
        private String response;

        public CSRResponsePayload() {
        }

        public CSRResponsePayload(String agentId, long receivedTimestamp, String response) {
            super();
            this.agentId = agentId;
            this.receivedTimestamp = receivedTimestamp;
            this.response = response;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public long getReceivedTimestamp() {
            return receivedTimestamp;
        }

        public void setReceivedTimestamp(long receivedTimestamp) {
            this.receivedTimestamp = receivedTimestamp;
        }

        public String getResponse() {
            return response;
        }

        public void setResponse(String response) {
            this.response = response;
        }
    }

    public void cleanupExpiredPKIRequests() {
        // Example: now 10000 with a TTL of 3000 gives a cutoff of 7000. Entries sent before 7000
        // are removed; one sent at exactly 7000 stays.
        long cutOffTimeStamp = System.currentTimeMillis() - csrTTLMs;
        // Keys are collected first so the count can be logged before removal. Each removal also
        // deletes the agent's CSR file.
        List<String> toRemove = deviceIdToCSR.entrySet().stream()
                .filter(e -> e.getValue().getSentToPkiTimestamp() < cutOffTimeStamp)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        int numExpired = toRemove.size();
        if (numExpired > 0) {
            RTLogger.print(2, "Number of CSR requests expired " + numExpired);
        }
        toRemove.forEach(this::removeCSRRequest);
    }

    /**
     * Task to cleanup expired requests, based on configured TTL.
     */
    public static class CleanupExpiredPKIRequests extends SchedulerTask {
        private final CSRStorage csrStorage;

        public CleanupExpiredPKIRequests(CSRStorage csrStorage, int intervalSeconds) {
            super("CleanupExpiredPKIRequests");
            setInterval(Interval.getSimpleInterval(intervalSeconds));
            this.csrStorage = csrStorage;
        }

        @Override
        public boolean onInit() throws Exception {
            return true;
        }

        @Override
        public boolean onStartRun() {
            return true;
        }

        @Override
        public boolean onGetData() {
            // This is the only hook that does work. Each scheduled run applies this storage's TTL.
            csrStorage.cleanupExpiredPKIRequests();
            return true;
        }

        @Override
        public boolean onStopRun() {
            return true;
        }

        @Override
        protected boolean onStopTask() {
            return true;
        }

        @Override
        public boolean refresh() {
            return true;
        }
    }
}
