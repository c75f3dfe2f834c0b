/*
 * Declares what a holder of encrypted secrets exposes: its encryption settings, secrets file name,
 * cached password, count of failed password attempts and secure node ids.
 */
package com.elridor.core.model.base.api;

import java.util.List;

/**
 * Specifies the encryption settings to be used
 */
public interface IHasSecretsEncryption {

    public SecretsEncryption getSecretsEncryption();
    public void setSecretsEncryption(SecretsEncryption Secrets);

    public int getInvalidSecretsPasswordAttempts();
    public void setInvalidSecretsPasswordAttempts(int attemptCount);

    public String getSecretsFileName();

    public void setCachedSecretsPassword(String secretsPassword);
    public String getCachedSecretsPassword();

    public List<String> getSecureNodeIds();
    
    /**
     * Returns the same interface, so one holder can refer to a parent holder of the same kind.
     */
    public IHasSecretsEncryption getSecretsParent();

}
