/*
 * Stand-in for the Zephyr Cloud REST client library, which no package registry serves. It holds
 * only what ZephyrClientImpl calls: a builder taking the Zephyr base URL, access key, secret key
 * and user, and the JWT generator that signs each request.
 */
package com.thed.zephyr.cloud.rest;

import com.thed.zephyr.cloud.rest.client.JwtGenerator;

public class ZFJCloudRestClient {

    private final JwtGenerator jwtGenerator;

    private ZFJCloudRestClient(String baseUrl, String accessKey, String secretKey, String user) {
        this.jwtGenerator = new JwtGenerator(baseUrl, accessKey, secretKey, user);
    }

    public static Builder restBuilder(String baseUrl, String accessKey, String secretKey, String user) {
        return new Builder(baseUrl, accessKey, secretKey, user);
    }

    public JwtGenerator getJwtGenerator() {
        return jwtGenerator;
    }

    public static class Builder {
        private final String baseUrl;
        private final String accessKey;
        private final String secretKey;
        private final String user;

        private Builder(String baseUrl, String accessKey, String secretKey, String user) {
            this.baseUrl = baseUrl;
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.user = user;
        }

        public ZFJCloudRestClient build() {
            return new ZFJCloudRestClient(baseUrl, accessKey, secretKey, user);
        }
    }
}
