/*
 * Portable, named and titled exception entry, as listed by ITestApi.getTestApiExceptions.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.serialization.api.IPortable;

public interface ITestApiException extends IHasName, IHasTitle, IPortable
{
}
