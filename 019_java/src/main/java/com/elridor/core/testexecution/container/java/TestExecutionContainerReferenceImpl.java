package com.elridor.core.testexecution.container.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IReference;

import java.util.UUID;

/**
 * An IReference implementation that is used to identify a running instance of the TestExecutionContainer
 */
public class TestExecutionContainerReferenceImpl implements IReference {

  private IIdentifier testExecutionContainerId;
  /**
   * Random for each instance, so two references to the same container id still differ.
   */
  private String uuid;

  /**
   * Constructor : creates a new instance of the TestExecutionContainerReferenceImpl class
   * 
   * @param testExecutionContainerId The TestExecutionContainer IIdentifier
   */
  public TestExecutionContainerReferenceImpl(IIdentifier testExecutionContainerId) {
    this.testExecutionContainerId = testExecutionContainerId;
    // Set once here and never changed, so it stays stable for the life of the reference.
    this.uuid = UUID.randomUUID().toString();
  }

  /**
   * Returns the TestExecutionContainer IIdentifier for this IReference
   *
   * @return IIdentifier of the TestExecutionContainer
   */
  public IIdentifier getTestExecutionContainerId() {
    return this.testExecutionContainerId;
  }

  /**
   * The Uuid of this Reference.  This can be used to differentiate
   * it from other instances of IReference that point to the same resource.
   *
   * @return UUID of this Reference
   */
  public String getUuid() {
    return this.uuid;
  }

  @Override
  public String toString() {
    // Includes both the id and the uuid, so references to the same container can be told apart in
    // logs.
    return new StringBuilder("TestExecutionContainerReferenceImpl [").append("testExecutionContainerId=").append(this.testExecutionContainerId).append(", ").append("uuid=")
        .append(this.uuid).append(']').toString();
  }
}
