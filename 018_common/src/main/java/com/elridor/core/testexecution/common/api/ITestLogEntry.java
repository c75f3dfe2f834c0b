/*
 * Marker type for a test log entry that declares no members.
 */
package com.elridor.core.testexecution.common.api;

public interface ITestLogEntry {
}
