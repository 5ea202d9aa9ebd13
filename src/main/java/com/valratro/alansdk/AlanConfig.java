/*
 * Connection settings a host hands over to start a session. Values are set only through the
 * Builder, which writes straight into a single instance. getServer falls back to the build-time
 * endpoint when no server was given.
 */
package com.valratro.alansdk;

import androidx.annotation.Nullable;

/**
 * Connection settings for {@link Alan#initWithConfig(AlanConfig)}, made with {@link #builder()}.
 */
public class AlanConfig {
    private String server;
    private String projectId;
    private String dialogId;
    private String dataObject;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null server means the default endpoint.
     */
    public String getServer() {
        // Only null falls back; an empty string is returned as given.
        return server == null ? BuildConfig.API_ENDPOINT : server;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getDataObject() {
        return dataObject;
    }

    public static class Builder {
        /**
         * The builder fills this one instance and build hands out that same object, so setters
         * called after build still change it; use a fresh builder for each config.
         */
        private final AlanConfig config = new AlanConfig();

        public Builder setServer(@Nullable String server) {
            config.server = server;
            return this;
        }

        public Builder setProjectId(String projectId) {
            config.projectId = projectId;
            return this;
        }

        public Builder setDialogId(@Nullable String dialogId) {
            config.dialogId = dialogId;
            return this;
        }

        public Builder setDataObject(@Nullable String dataObject) {
            config.dataObject = dataObject;
            return this;
        }

        public AlanConfig build() {
            return config;
        }
    }
}
