/*
 * A remote-side resource that takes all its behaviour from AbstractResource.
 */
package com.elridor.integration.core.java;

import com.elridor.integration.core.api.IRemoteResource;

public class RemoteResourceImpl extends AbstractResource implements IRemoteResource
{

}
