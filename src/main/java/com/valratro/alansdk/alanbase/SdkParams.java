/*
 * toConfig builds an AlanConfig holding only server and project: videoJson is not carried over,
 * and a null server still resolves to the default endpoint.
 */
package com.valratro.alansdk.alanbase;

import com.valratro.alansdk.AlanConfig;

/**
 * Connection params read from a QR code, as a project URL or as JSON with these field names.
 */
public class SdkParams {
    public String server;
    public String projectId;
    public String videoJson;

    public AlanConfig toConfig() {
        return AlanConfig.builder()
                .setServer(server)
                .setProjectId(projectId)
                .build();
    }
}
