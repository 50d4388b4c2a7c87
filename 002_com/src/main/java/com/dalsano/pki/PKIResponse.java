/*
 * Carries one device ID together with the signed certificate bytes returned for it; both fields
 * are set only by the constructor and read through getters.
 */
package com.dalsano.pki;

public class PKIResponse {

    private String deviceId;
    private byte[] signedCertificate;

    public PKIResponse(String deviceId, byte[] signedCertificate) {
        this.deviceId = deviceId;
        this.signedCertificate = signedCertificate;
    }

    public byte[] getSignedCertificate() {
        return signedCertificate;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
