package com.elridor.core.testapi;

/**
 * Marker interface for the manager of global substitutions.
 */
public interface IGlobalSubstitutionsManager
{
}
