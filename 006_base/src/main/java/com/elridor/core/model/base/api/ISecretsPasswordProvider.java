/*
 * Supplies and checks the password that unlocks a holder's secrets, and reports failed attempts
 * against a limit. Each call is keyed by the IHasSecretsEncryption holder.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.InvalidSecretsPasswordLimitExceededException;
import com.elridor.core.model.base.api.exceptions.SecretsPasswordEntryCancelledException;

public interface ISecretsPasswordProvider {
    
    /**
     * Callers must handle the two checked exceptions declared here, one for an exceeded attempt
     * limit and one for cancelled password entry.
     */
    public String getSecretsPassword(IHasSecretsEncryption secretsHolder, SecretsEncryptionContext secretsEncryptionContext, boolean forceRefresh) throws InvalidSecretsPasswordLimitExceededException, SecretsPasswordEntryCancelledException;
    public void invalidateSecretsPassword(IHasSecretsEncryption secretsHolder);
    public void validateSecretsPassword(IHasSecretsEncryption secretsHolder, String password);
    /**
     * Paired with the next method, this lets callers compare the current failure count with the
     * allowed limit for the same holder.
     */
    public int getInvalidSecretsPasswordAttempts(IHasSecretsEncryption secretsHolder);
    public int getInvalidSecretsPasswordAttemptLimit(IHasSecretsEncryption secretsHolder);

}
