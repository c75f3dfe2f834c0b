/*
 * Gathers shared constants in one interface: four buffer sizes, a fixed list of operation names
 * and a table that pairs well-known type names with implementation classes. It has no methods, so
 * implementers inherit only these constants and nested enums.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.testapi.TestApiExecutionStatus;

public interface ILocalTestExecutionContainer {
    /**
     * Sizes rise from 10 to 65536; 1024, 16384 and 65536 are 1, 16 and 64 KiB. Interface fields
     * are implicitly public, static and final.
     */
    public static final int HEADER_ONLY_BUFFER = 10;
    public static final int SMALL_BUFFER = 1024;
    public static final int MEDIUM_BUFFER = 16384;
    public static final int LARGE_BUFFER = 65536;

    /**
     * Constants keep their lowercase spelling in name(), and ordinal() follows declaration order,
     * so reordering or inserting entries changes the ordinals of later ones.
     */
    public enum Methods {
        configure,
        completeConnection,
        refresh,
        getAvailableTestRunMonitors,
        getAvailableTestApis,
        getAvailableTestFunctions,
        getAvailablePageObjects,
        getAvailablePageControls,
        getAvailablePageWaits,
        getAvailablePageStrategies,
        getAvailableWebComponents,
        invokeTestApi,
        invokeTestFunction,
        log,
        getFile,
        getImage,
        closeManagedResource,
        exit,
        getConnectionDetails,
        getAdditionalConnectionParameters,
        getUiScreenMapping,
        updateConnectionState,
        writeTestArtifact,
        ping,
        getPageObjectWithId,
        getTestRunMonitors,
        getPageObjects,
        getPageObjectsWithModelBinding,
        getPageObjectsWithScreenBinding,
        disposeVariable,
        doSsoLogin,
        updateTransientConnectionProperties,
        waitForPageObjectToUpdate,
        getPageControlWithId,
        getPageControls,
        getPageWaitWithId,
        getPageStrategyWithId,
        getPageStrategies,
        getWebComponentWithId,
        getWebComponents,
        captureFailureArtifacts,
        testItemExecutionStarting,
        testItemExecutionEnding,
        getWebBrowserConfig,
        startBrowserToolingSession,
        endBrowserToolingSession,
        getInternalConnectionProperties,
        getTestFunctionDetails
    }

    /**
     * Well-known types with their implementation classes.
     *
     */
    public enum WellKnownTypes {
        /**
         * Each constant passes its class to the constructor, which stores it in ImplClass.
         */
        TestExecutionContext(TestExecutionContextImpl.class),
        TestApiReference(TestApiReferenceImpl.class),
        TestExecutionStatus(TestApiExecutionStatus.class);

        /**
         * Raw Class, set once per constant; read as WellKnownTypes.TestExecutionContext.ImplClass.
         */
        public Class ImplClass;
        private WellKnownTypes(Class implClass) {
            this.ImplClass = implClass;
        }
    }
}
