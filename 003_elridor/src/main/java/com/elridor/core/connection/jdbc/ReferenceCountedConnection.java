/*
 * Abstract base that keeps a usage counter and a result name for a runtime connection. reference
 * and release raise and lower the count, and isReferenced reports whether any use remains.
 */
package com.elridor.core.connection.jdbc;

import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.exceptions.TestError;

public abstract class ReferenceCountedConnection implements IRuntimeConnection {
    private int referenceCount = 0;
    private String resultName;

    @Override
    public void reference() {
        this.referenceCount++;
    }
    @Override
    public void release() {
        // Each release must pair with an earlier reference. After two references, two releases
        // leave isReferenced false, and a third throws TestError carrying the current count.
        if (this.referenceCount < 1)
            throw new TestError(this, "reference", "alreadyReferenced", "Unmatched release attempt (not previously referenced).  Existing Reference Count: {1}.", referenceCount);
        this.referenceCount--;
    }

    @Override
    public boolean isReferenced() {
        if (this.referenceCount > 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public String getResultName() {
        return this.resultName;
    }

    @Override
    public void setResultName(String resultName) {
        this.resultName = resultName;
    }
}
