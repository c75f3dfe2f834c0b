/*
 * A tree node for a mail folder; getImapRoot builds these under a ROOT node, and a node built from
 * a JavaMail Folder uses the folder's name as both name and title.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.model.base.java.HierarchicalObject;

import javax.mail.Folder;

public class MailFolder extends HierarchicalObject<MailFolder, MailFolder> {

	protected MailFolder(final MailFolder parent, final String name, final String title) {
		super(parent, name, title);
	}

	protected MailFolder(final MailFolder parent, final Folder folder) {
		super(parent,folder.getName(), folder.getName());

	}

}
