/*
 * Runs a test at a given path as a Windows script process when the connection URL starts with
 * "qtp:" and the operation is "execute". accept filters requests, getAdditionalParameters declares
 * the testPath parameter, and perform hands execute calls to performExecute. performExecute copies
 * a bundled VBScript from the classpath to a temp file and launches CScript with that file and the
 * test path. It streams the process output into the test logger on two threads and turns a
 * non-zero exit code into a TestFailure. Private helpers read typed values from the argument map.
 */
package com.elridor.core.connection.qtp;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IConnectionHandler for executing QTP Tests
 */
public class QtpConnectionHandler implements IConnectionHandler {

	public static final String NAME = "qtp";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// All three checks must pass. For example, URL "qtp:local" with operation "execute" is
		// accepted, while any other operation or prefix is rejected. The null check comes first so
		// startsWith is never called on null.
		if (connectionDetails.getUrlString() == null) return false;
		if (!connectionDetails.getUrlString().startsWith("qtp:")) return false;
		if (!"execute".equals(operation)) return false;
		
		return true;
	}
	
	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		QtpUrl url = new QtpUrl(connectionDetails.getUrlString(), null);
		
		List<IParameter> result = new ArrayList<IParameter>();
		// Only execute gets an extra parameter, a text parameter named testPath with a Windows
		// test folder as its example value; other operations get an empty list.
		if ("execute".equals(operation)) {
			result.add(BaseModelFactory.makeParameter("source", "testPath", "Test Location", "The ", new TextValueType(), "C:\\Users\\jsmith\\Documents\\HP\\QuickTest Professional\\Tests\\Test1", false));
		}
		
		return result;
	}
	
	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// Any other operation does nothing and returns null.
		if ("execute".equals(operation)) {
			return performExecute(testExecutionContext, operation, connectionDetails, apiArguments, additionalArguments);
		}
		
		return null;
	}

	/**
	 * A script that cannot be run, or that exits with a non-zero code (the test did not pass),
	 * throws a TestFailure; otherwise the result is null.
	 */
	public Object performExecute(final ITestExecutionContext testExecutionContext, String operation, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// testPath is null when the argument is missing or not a primitive; a null element makes
		// ProcessBuilder.start throw, which the generic catch below reports as a TestFailure.
		final String testPath = getStringValue(apiArguments, "testPath");
		
		File tempFile = null;
		InputStream resourceFileInputStream = null;
		OutputStream tempFileOutputStream = null;
		try {
			String resourceName = "resource/executeQtp.vbs";
			resourceFileInputStream = this.getClass().getClassLoader().getResourceAsStream(resourceName);
			if (resourceFileInputStream == null) {
				testExecutionContext.getTestLogger().severe("Unable to load executeQtp.vbs from classpath.  Resource: " + resourceName);
			}
			
			// The script is copied to a real file because CScript needs a path on disk, while a
			// classpath resource may sit inside a jar.
			tempFile = File.createTempFile("execQtp-", ".vbs");
			tempFileOutputStream = new FileOutputStream(tempFile);
			// Copies byte by byte until read returns -1 at end of stream.
			int nextByte = resourceFileInputStream.read();
			while (nextByte >= 0) {
				tempFileOutputStream.write(nextByte);
				nextByte = resourceFileInputStream.read();
			}
			// Closing here flushes the script to disk before CScript reads it, and setting each
			// stream to null tells the finally block it is already closed.
			tempFileOutputStream.close();
			tempFileOutputStream = null;
			resourceFileInputStream.close();
			resourceFileInputStream = null;
			
			List<String> commandList = new ArrayList<String>();
			// The command line is: CScript //B //Nologo <temp script> <testPath>; //B runs in
			// batch mode without prompts and //Nologo suppresses the banner.
			commandList.add("CScript");
			commandList.add("//B");
			commandList.add("//Nologo");
			commandList.add(tempFile.getAbsolutePath());
			commandList.add(testPath);
			String[] commands = commandList.toArray(new String[commandList.size()]);
			
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			Map<String, String> environment = processBuilder.environment();
			
			// An empty or missing workingDirectory leaves the process in the JVM's current
			// directory.
			String workingDirectory = getStringValue(apiArguments, "workingDirectory");
			if (!StringSupport.isNullOrEmpty(workingDirectory)) {
				processBuilder.directory(new File(workingDirectory));
			}
			
			final Process process = processBuilder.start();
			// Closing stdin at once gives the script end of input instead of leaving it waiting.
			process.getOutputStream().close();
			
			// stderr and stdout are each drained on their own thread so the process cannot stall
			// on a full pipe while waitFor blocks; stderr lines are logged as warnings.
			Runnable errorReader = new Runnable() {
				@Override
				public void run() {
					BufferedReader sr =  new BufferedReader(new InputStreamReader(process.getErrorStream()));
					try {
						String nextLine = sr.readLine();
						while (nextLine != null) {
							testExecutionContext.getTestLogger().warning(nextLine);
							
							nextLine = sr.readLine();
						}
					} catch (IOException ex) {
						testExecutionContext.getTestLogger().info("Error logger disconnected.  Reason: " + ex.getMessage());
					} finally {
						try {
							sr.close();
						} catch (IOException ex) {
							testExecutionContext.getTestLogger().warning("Failed to close error reader.  Reason: " + ex.getMessage());
						}
					}
				}
			};
			new Thread(errorReader).start();
			Runnable outputReader = new Runnable() {
				@Override
				public void run() {
					BufferedReader sr =  new BufferedReader(new InputStreamReader(process.getInputStream()));
					try {
						String nextLine = sr.readLine();
						while (nextLine != null) {
							// A line such as "DEBUG: opened test" is logged at fine level as
							// "opened test"; all other lines go to info.
							if (nextLine.startsWith("DEBUG: ")) {
								testExecutionContext.getTestLogger().fine(nextLine.substring("DEBUG: ".length()));
							} else {
								testExecutionContext.getTestLogger().info(nextLine);
							}
							
							nextLine = sr.readLine();
						}
					} catch (IOException ex) {
						testExecutionContext.getTestLogger().info("Output logger disconnected.  Reason: " + ex.getMessage());
					} finally {
						try {
							sr.close();
						} catch (IOException ex) {
							testExecutionContext.getTestLogger().warning("Failed to close output reader.  Reason: " + ex.getMessage());
						}
					}
				}
			};
			new Thread(outputReader).start();
			
			int exitCode = process.waitFor();
			// Exit code 0 means the test passed; exit code 1, for example, throws a TestFailure
			// naming the code and the test path.
			if (exitCode != 0) {
				throw new TestFailure("QTP test did not pass.  Exit code: " + exitCode + ", test: " + testPath);
			}
		} catch (TestFailure ex) {
			throw ex;
		} catch (Exception ex) {
			// Other exceptions, such as I/O errors, interruption or a failed process start, become
			// a TestFailure carrying the classes and messages of the cause chain.
			throw new TestFailure("Failed to run QTP test.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex), ex);
		} finally {
			
			// Only streams still non-null, left open by an exception, are closed here; close
			// failures are logged rather than thrown so they do not hide the original error.
			if (resourceFileInputStream != null) {
				try {
					resourceFileInputStream.close();
				} catch (Exception ex) {
					testExecutionContext.getTestLogger().warning("Failed to close resourceFileInputStream.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				}
			}
			if (tempFileOutputStream != null) {
				try {
					tempFileOutputStream.close();
				} catch (Exception ex) {
					testExecutionContext.getTestLogger().warning("Failed to close tempFileOutputStream.  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				}
			}
			// File.delete reports failure by returning false, so this catch only covers runtime
			// exceptions such as SecurityException.
			if (tempFile != null && tempFile.exists()) {
				try {
					tempFile.delete();
				} catch (Exception ex) {
					testExecutionContext.getTestLogger().warning("Failed to delete tempFile.  Path: " + tempFile.getAbsolutePath() + "  Cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns the primitive value's toString, or null when the argument is missing, not primitive,
	 * or holds null.
	 */
	private String getStringValue(Map<String, IValue> apiArguments, String argumentName) {
		IValue value = apiArguments.get(argumentName);
		if (!(value instanceof IPrimitiveValue)) {
			return null;
		}
		
		IPrimitiveValue portableValue = (IPrimitiveValue)value;
		
		if (portableValue.getValue() == null) {
			return null;
		}
		
		return portableValue.getValue().toString();
	}
	
	/**
	 * Returns the default for a missing, non-primitive or null value; an Integer is used as is,
	 * and other values are parsed from text, so "42" gives 42 and "abc" throws
	 * NumberFormatException.
	 */
	private int getIntValue(Map<String, IValue> apiArguments, String argumentName, int defaultValue) {
		IValue value = apiArguments.get(argumentName);
		if (!(value instanceof IPrimitiveValue)) {
			return defaultValue;
		}
		
		IPrimitiveValue portableValue = (IPrimitiveValue)value;
		
		if (portableValue.getValue() == null) {
			return defaultValue;
		}
		
		if (portableValue.getValue() instanceof Integer) {
			return ((Integer)portableValue.getValue()).intValue();
		}
		
		return Integer.parseInt(portableValue.getValue().toString());
	}
	
	/**
	 * Non-Boolean values go through Boolean.parseBoolean, so "TRUE" gives true and any other text,
	 * such as "yes", gives false.
	 */
	private boolean getBooleanValue(Map<String, IValue> apiArguments, String argumentName, boolean defaultValue) {
		IValue value = apiArguments.get(argumentName);
		if (!(value instanceof IPrimitiveValue)) {
			return defaultValue;
		}
		
		IPrimitiveValue portableValue = (IPrimitiveValue)value;
		
		if (portableValue.getValue() == null) {
			return defaultValue;
		}
		
		if (portableValue.getValue() instanceof Boolean) {
			return ((Boolean)portableValue.getValue()).booleanValue();
		}
		
		return Boolean.parseBoolean(portableValue.getValue().toString());
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(
			IConnectionDetails connectionDetails) {
		
		// Unlike getAdditionalParameters, this passes the connection's secure properties to
		// QtpUrl.
		return new QtpUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}
}
