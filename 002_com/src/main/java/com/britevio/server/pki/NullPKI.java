package com.britevio.server.pki;

import com.dalsano.pki.PKI;
import com.dalsano.pki.PKIResponse;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

public class NullPKI implements PKI {

	/**
	 * A class that does accept certificate requests, but does not process it,
	 * which is useful when PKI is not needed
	 */
	public NullPKI() {

	}

	@Override
	public void init(Path mainServerDir, Path configFile, Consumer<PKIResponse> responseConsumer,
			Map<String, String> additionalConfig) {

	}

	@Override
	public void processCSR(String deviceId, byte[] csr) {

	}

	@Override
	public void stop() {

	}
}
