/*
 * Plain holder pairing a name with a secretsPassword string, both set and read only through their
 * accessors with no checks for null or empty values.
 */
package com.elridor.testrunner.ant;

public class TestEnvironments {
    private String name;
    private String secretsPassword;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getSecretsPassword() {
        return secretsPassword;
    }
    public void setSecretsPassword(String secretsPassword) {
        this.secretsPassword = secretsPassword;
    }
}
