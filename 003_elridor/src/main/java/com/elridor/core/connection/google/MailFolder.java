/*
 * Represents a mail folder as a HierarchicalObject node under a parent; the Folder-based
 * constructor uses the folder's name for both name and title.
 */
package com.elridor.core.connection.google;

import com.elridor.core.model.base.java.HierarchicalObject;

import javax.mail.Folder;

public class MailFolder extends HierarchicalObject<MailFolder, MailFolder> {

	protected MailFolder(MailFolder parent, String name, String title) {
		super(parent, name, title);
	}
	
	protected MailFolder(MailFolder parent, Folder folder) {
		super(parent, folder.getName(), folder.getName());
	}

}
