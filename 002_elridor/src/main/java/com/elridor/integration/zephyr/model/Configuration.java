package com.elridor.integration.zephyr.model;

/**
 * The Zephyr general configuration. No member of it is read.
 */
public class Configuration {
}
