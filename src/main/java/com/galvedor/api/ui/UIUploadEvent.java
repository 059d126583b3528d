package com.galvedor.api.ui;

import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.prop.ui.UIFileUpload;
import com.galvedor.prop.upload.UploadRequest;

/**
 * Evénement d'envoi de fichiers d'un composant {@link UIFileUpload}, passé à sa méthode service
 * d'événements d'envoi : la demande d'envoi du client, qu'elle peut refuser par {@link #deny}, puis
 * l'avancement de l'envoi réservé.
 */
public class UIUploadEvent
{
	/** Les types d'événement d'envoi. */
	public enum Type
	{
		/** Demande d'envoi du client, à accepter ou refuser. */
		REQUEST,
		RESERVED,
		FILE_STARTED,
		FILE_PROGRESS,
		FILE_PAUSED,
		FILE_RESUMED,
		FILE_COMPLETED,
		FILE_FAILED,
		FILE_CANCELLED,
		/** La réservation est close. */
		FINISHED
	}

	private final UIFileUpload component;
	private final Type type;
	private final UploadRequest request;
	private final IUploadReservation reservation;
	private final IUploadFile file;
	private final String reason;
	private final long receivedBytes;
	private final long size;
	private volatile String denyReason;

	/**
	 * Evénement de demande d'envoi.
	 *
	 * @param aComponent Le composant.
	 * @param aRequest La demande.
	 */
	public UIUploadEvent(UIFileUpload aComponent, UploadRequest aRequest)
	{
		this(aComponent, Type.REQUEST, aRequest, null, null, null, 0, 0);
	}

	/**
	 * Evénement d'avancement de l'envoi.
	 *
	 * @param aComponent Le composant.
	 * @param aType Le type d'événement.
	 * @param aReservation La réservation.
	 * @param aFile Le fichier concerné ou {@code null}.
	 * @param aReason Le motif d'une pause, d'un échec ou d'une annulation, ou {@code null}.
	 * @param aReceivedBytes Les octets reçus, pour {@link Type#FILE_PROGRESS}.
	 * @param aSize La taille du fichier, pour {@link Type#FILE_PROGRESS}.
	 */
	public UIUploadEvent(UIFileUpload aComponent, Type aType, IUploadReservation aReservation, IUploadFile aFile, String aReason,
		long aReceivedBytes, long aSize)
	{
		this(aComponent, aType, null, aReservation, aFile, aReason, aReceivedBytes, aSize);
	}

	private UIUploadEvent(UIFileUpload aComponent, Type aType, UploadRequest aRequest, IUploadReservation aReservation, IUploadFile aFile,
		String aReason, long aReceivedBytes, long aSize)
	{
		component = aComponent;
		type = aType;
		request = aRequest;
		reservation = aReservation;
		file = aFile;
		reason = aReason;
		receivedBytes = aReceivedBytes;
		size = aSize;
	}

	/**
	 * Refus de la demande d'envoi.
	 *
	 * @param aReason Le motif de refus transmis au client, {@code "denied"} s'il est vide ou {@code null}.
	 */
	public void deny(String aReason)
	{
		denyReason = ((aReason == null) || aReason.isEmpty()) ? "denied" : aReason;
	}

	/**
	 * @return Le motif de refus de la demande ou {@code null} si elle n'est pas refusée.
	 */
	public String getDenyReason()
	{
		return denyReason;
	}

	@Override
	public String toString()
	{
		return "UIUploadEvent[" + type + ", component=" + component.getPropName() + ((request != null) ? ", request=" + request : "")
			+ ((reservation != null) ? ", reservation=" + reservation.getID() : "") + ((reason != null) ? ", reason=" + reason : "") + "]";
	}
}
