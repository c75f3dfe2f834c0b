/*
 * A local-side resource that takes all its behaviour from AbstractResource.
 */
package com.elridor.integration.core.java;

import com.elridor.integration.core.api.ILocalResource;

public class LocalResourceImpl extends AbstractResource implements ILocalResource
{

}
