/*
 * Binds a numeric portable class id and a tag to the class implementing IPortable, and returns
 * these three values unchanged from its getters.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableClass;

public class PortableClassImpl implements IPortableClass {

  private int classId;

  private String classTag;

  private Class<? extends IPortable> implClass;

  public PortableClassImpl(
      int classId,
      Class<? extends IPortable> implClass) {
    this.classId = classId;
    this.implClass = implClass;
    // The tag defaults to the class's simple name, e.g. ParameterImpl gives "ParameterImpl";
    // implClass must be non-null here.
    this.classTag = implClass.getSimpleName();
  }

  public PortableClassImpl(
      int classId,
      String classTag,
      Class<? extends IPortable> implClass) {
    this.classId = classId;
    this.classTag = classTag;
    this.implClass = implClass;
  }

  @Override
  public int getPortableClassId() {
    return classId;
  }

  @Override
  public Class<? extends IPortable> getImplementingClass() {
    return implClass;
  }

  @Override
  public String getPortableClassTag() {
    return classTag;
  }
}
