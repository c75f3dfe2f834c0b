/*
 * Uses JUnit 4 to check how TestError builds its i18n message property name from the owning
 * object's class, an action, and either a qualifier or an exception.
 */
package com.elridor.testapi.exceptions;

import com.elridor.core.model.base.api.exceptions.TestError;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test cases for {@link TestError}
 */
public class TestErrorTest {

    public TestErrorTest() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void testSetMessage() {
    }

    @Test
    public void testGetMessage() {
    }

    @Test
    public void testGetI18nMessagePropertyName() {
        {
            // With an owner object, the expected key is the owner's fully qualified class name,
            // then the action, then the qualifier, all joined by dots.
            TestError error = new TestError(this, "action1", "actionQualifier1", "Default message.", new Object[0]);
            Assert.assertEquals(
                    "com.elridor.testapi.exceptions.TestErrorTest.action1.actionQualifier1",
                    error.getI18nMessagePropertyName());
        }

        {
            // When a cause is passed first, the expected key ends with the cause's simple class
            // name where the qualifier would otherwise go.
            TestError error = new TestError(new NullPointerException(), this, "action1", "Default message.", new Object[0]);
            Assert.assertEquals(
                    "com.elridor.testapi.exceptions.TestErrorTest.action1.NullPointerException",
                    error.getI18nMessagePropertyName());
        }
    }

}
