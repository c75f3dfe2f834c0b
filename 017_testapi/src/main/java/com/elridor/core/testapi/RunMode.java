/*
 * Declares four run modes: Run, Debug, TestAuthoring and TestCycle.
 */
package com.elridor.core.testapi;

public enum RunMode {
    Run,
    Debug,
    TestAuthoring,
    TestCycle
}
