/*
 * Command-line entry point: the first argument is JSON for DxProperties, the second is JSON for
 * DxUsers or "NA", and the third names a CommandType. main parses the properties first so the
 * logger can get its file handler under provarHome, then checks the arguments. It then picks a new
 * command object from CommandType and hands it, with the properties and users, to DxCommandContext
 * to run. Once argument checks pass, the JVM exits with status 0 whatever the outcome.
 */
package com.elridor.provardx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.provardx.compile.DxCompiler;
import com.elridor.provardx.metadatacache.DxMetadataDownloader;
import com.elridor.provardx.runtest.DxTestRunner;

import java.net.URLDecoder;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class DxCommandExecuter {

	/**
	 * Maps the third argument, matched by exact constant name such as Runtests, to a new command
	 * object; All and the default both yield null.
	 */
	enum CommandType {
		All {
			@Override
			DxCommand getCommandType(){
				return null;
			}
		},
		Compile{
			@Override
			DxCommand getCommandType(){
				return new DxCompiler();
			}
		}, Metadata{
			@Override
			DxCommand getCommandType(){
				return new DxMetadataDownloader();
			}
		}, Runtests{
			@Override
			DxCommand getCommandType(){
				return new DxTestRunner();
			}
		};
		
		DxCommand getCommandType(){
			return null;
		}
	}
	
	private static final Logger logger = Logger.getLogger(DxCommandExecuter.class.getName());
	private static DxLoggingService loggingService = new DxLoggingService();	
	private static String NOT_APPLICABLE = "NA";

	public static void main(String[] commandArgs) {
		if (commandArgs.length == 0 || StringUtils.isBlank(commandArgs[0])) {
			logger.severe("Invalid or arguments missing.");
			return;
		}
		DxProperties dxProperties = getProvarDxProperties(commandArgs[0]);
		if (dxProperties == null) {
			logger.severe("Invalid or arguments missing.");
			return;
		}
		loggingService.configureLogger(logger, dxProperties.getProvarHome());
		if(!validateArguments(commandArgs)){
			logger.severe("Invalid or arguments missing.");
			return;
		}
		try {
			// An unknown or absent third argument throws here and is logged by the catch below.
			DxCommand dxCommandStrategy = CommandType.valueOf(commandArgs[2]).getCommandType();
			DxUsers dxUsers = new DxUsers();
			// With "NA" the empty DxUsers is kept and no users JSON is parsed.
			if (!NOT_APPLICABLE.equals(commandArgs[1])) {
				dxUsers = getProvarDxUsers(commandArgs[1]);
			}
			DxCommandContext dxCommandContext = new DxCommandContext(dxCommandStrategy, dxProperties, dxUsers);
			dxCommandContext.executeDxCommandStrategy();
		} catch (Exception e) {
			logger.severe(new StringBuilder("Error while executing command. Command Name: ")
					.append(commandArgs.length > 2 ? commandArgs[2] : "")
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		} finally {
			// Runs after success and after every caught failure, so the process exits with status
			// 0 either way.
			System.exit(0);
		}
	}
	
	/**
	 * Checks only the first two arguments for presence; the command name is checked when valueOf
	 * runs.
	 */
	private static boolean validateArguments(String[] commandArgs){
		if (commandArgs.length < 2 || StringUtils.isEmpty(commandArgs[0]) || StringUtils.isEmpty(commandArgs[1])) {
				return false;
		}
		return true;
	}

	private static DxProperties getProvarDxProperties( String propertiesRaw) { 
		Gson builder = new GsonBuilder().create();
		// Gson returns null for input holding no JSON value, which main reports as missing
		// arguments.
		DxProperties dxProperties = builder.fromJson(propertiesRaw, DxProperties.class);
		return dxProperties;
	}

	private static DxUsers getProvarDxUsers(String propertiesRaw) {
		Gson builder = new GsonBuilder().create();
		DxUsers dxUsers = builder.fromJson(propertiesRaw, DxUsers.class);
		for(DxUserDisplayResults user : dxUsers.getDxUsers()){
			// Passwords arrive URL-encoded; this decodes each one in place using the platform
			// default charset.
			user.getResult().setPassword(URLDecoder.decode(user.getResult().getPassword()));
		}
		return dxUsers;
	}
}
