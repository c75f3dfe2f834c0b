package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 *
 *         IValue that loads an XML template from the template file it refers to
 *         within the Project Template Cache. CAUTION: the getTemplatePath() method
 *         of all/any implementations is expected/assumed to end with the name of
 *         a direct '.xml' file.
 */
public interface ITemplateValue extends IValue, IResolvableValue {

    /**
     * Path lies within the project template cache and must end with a direct '.xml' file name.
     */
    String getTemplatePath();
}
