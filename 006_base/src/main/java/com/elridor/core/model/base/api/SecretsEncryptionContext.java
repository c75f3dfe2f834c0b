/*
 * Names the contexts in which secrets encryption is applied: a default one and one for editing a
 * connection.
 */
package com.elridor.core.model.base.api;

public enum SecretsEncryptionContext {

    DEFAULT, EDITCONNECTION
}
