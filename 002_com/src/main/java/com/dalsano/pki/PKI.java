package com.dalsano.pki;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Implementations return signed certificates through the responseHandler passed to init, not from
 * processCSR, so a caller gets each result later as a PKIResponse.
 */
public interface PKI {

    /**
     * Initialize PKI subsystem with given storage location and options.
     * @param storageLocation Storage from where to load and save PKI data.
     * @param configPath      Path to configuration file.
     * @param responseHandler Response handler; used to return processed CSRs.
     * @param options         Extra options to pass to the PKI implementation.
     */
    void init(Path storageLocation, Path configPath, Consumer<PKIResponse> responseHandler, Map<String, String> options);

    /**
     * Process the given CSR from the device with given deviceId.
     * Response will be dispatched through the responseHandler when processing is done.
     * @param deviceId ID of the device that sent the CSR
     * @param csr PKCS#10 CSR
     */
    void processCSR(String deviceId, byte[] csr);

    /**
     * Stop the PKI module.
     */
    void stop();

}
