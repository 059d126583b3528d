package com.galvedor.prop;

import com.galvedor.mail.MailSender;

import jakarta.mail.NoSuchProviderException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.concurrent.ExecutorService;

/**
 * The settings of one mail sender, named by the property: the SMTP server (<code>host</code>,
 * <code>port</code>, <code>smtps</code>, <code>ssl</code>, <code>STARTTLS</code>,
 * <code>serverIDCheck</code>, <code>bindAddress</code>, <code>timeout</code>,
 * <code>userName</code>, <code>password</code>, <code>debug</code>), the default addresses
 * (<code>defaultSender</code>, <code>defaultReplyTo</code>, <code>defaultCCs</code>,
 * <code>defaultBCCs</code>), the queue directory (<code>directory</code>) and whether it is the
 * default sender of the server. It holds the {@link MailSender} made from it.
 */
public class MailProps extends PropCnr {

	private MailSender instance;

	public MailProps() {
	}

	/**
	 * A new sender's settings, marked as the default sender.
	 */
	public MailProps(Atom atom) {
		super(atom);
		setDefaultSender(true);
	}

	/**
	 * @return the first of the settings marked as the default sender, or null
	 */
	public static MailProps findDefaultSender(MailProps[] all) {
		if(all != null)
			for(MailProps mp : all)
				if(mp.isDefaultSender())
					return mp;
		return null;
	}

	public boolean isDefaultSender() {
		return getBool(Atom.DEFAULT, false);
	}

	public void setDefaultSender(boolean isDefault) {
		setBool(Atom.DEFAULT, isDefault);
	}

	/**
	 * @return the From address of new mails, or null
	 */
	public InternetAddress getDefaultSender() throws AddressException {
		return address("defaultSender"); //$NON-NLS-1$
	}

	/**
	 * @return the Reply-To address of new mails, or null
	 */
	public InternetAddress getDefaultReplyTo() throws AddressException {
		return address("defaultReplyTo"); //$NON-NLS-1$
	}

	/**
	 * @return the CC addresses of new mails, or null
	 */
	public InternetAddress[] getDefaultCCs() throws AddressException {
		return addresses("defaultCCs"); //$NON-NLS-1$
	}

	/**
	 * @return the BCC addresses of new mails, or null
	 */
	public InternetAddress[] getDefaultBCCs() throws AddressException {
		return addresses("defaultBCCs"); //$NON-NLS-1$
	}

	private InternetAddress address(String name) throws AddressException {
		final String s = getString(name);
		return s != null && !s.isBlank() ? new InternetAddress(s.trim(), true) : null;
	}

	private InternetAddress[] addresses(String name) throws AddressException {
		final String s = getString(name);
		return s != null && !s.isBlank() ? InternetAddress.parse(s, true) : null;
	}

	/**
	 * @param currentDirectory the directory a relative <code>directory</code> setting is in
	 * @return the queue directory, or null when none is set
	 */
	public File getMailQueueDirectory(File currentDirectory) {
		final String dir = getString("directory"); //$NON-NLS-1$
		if(dir == null || dir.isBlank())
			return null;
		try {
			return currentDirectory.toPath().resolve(dir).toFile();
		}
		catch(InvalidPathException e) {
			return new File(currentDirectory, dir);
		}
	}

	/**
	 * @return the sender made from these settings, or null when none is made or it was reset
	 */
	public synchronized MailSender getMailSender() {
		return instance;
	}

	/**
	 * Gets the sender of these settings, and makes it (which reloads its queue) when there is
	 * none yet.
	 *
	 * @param executor the thread pool that sends the queued mails
	 * @param currentDirectory the directory a relative <code>directory</code> setting is in
	 * @return the sender
	 * @throws IOException no queue directory is set or it cannot be made
	 */
	public synchronized MailSender getMailSender(ExecutorService executor, File currentDirectory) throws IOException, NoSuchProviderException, AddressException {
		if(instance == null || instance.isDisposed()) {
			final File dir = getMailQueueDirectory(currentDirectory);
			if(dir == null)
				throw new IOException("Mail sender \"" + getPropName() + "\" has no queue directory (setting \"directory\")"); //$NON-NLS-1$ //$NON-NLS-2$
			instance = new MailSender(this, executor, dir);
		}
		return instance;
	}

	/**
	 * Disposes of the sender made from these settings, so the next
	 * {@link #getMailSender(ExecutorService, File)} makes it anew with the settings then held.
	 */
	public synchronized void resetInstance() {
		final MailSender sender = instance;
		instance = null;
		if(sender != null)
			sender.dispose();
	}

	@Override
	public MailProps clone() throws CloneNotSupportedException {
		final MailProps copy = (MailProps)super.clone();
		copy.instance = null;
		return copy;
	}
}
