package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;

/**An Identifier object for a parameter
 */

/**Since an identifier could be the name of a parameter, if we changed the name of a function parameter, 
 * we don't change the identifier, so references to it in customised contracts still match after 
 * the parameter name is changed.
 * 
 */
public interface IIdentifier extends Serializable, IPortable {
    
    /**
     * The text form of the identifier. It stays the same when the parameter it names is renamed.
     */
    String asString();

}
