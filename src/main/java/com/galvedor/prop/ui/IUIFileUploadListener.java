package com.galvedor.prop.ui;

import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.prop.upload.UploadRequest;

/**
 * Ecouteur serveur d'un composant {@link UIFileUpload} : il peut refuser une demande d'envoi et suit
 * l'avancement des envois réservés. Chaque méthode ne fait rien par défaut.
 */
public interface IUIFileUploadListener
{
	/**
	 * Demande d'envoi du client, déjà validée par les contraintes du composant.
	 *
	 * @param aComp Le composant.
	 * @param aRequest La demande.
	 * @return Le motif de refus, une chaîne vide pour {@code "denied"}, ou {@code null} pour l'accepter.
	 */
	default String onUploadRequest(UIFileUpload aComp, UploadRequest aRequest)
	{
		return null;
	}

	default void onReserved(UIFileUpload aComp, IUploadReservation aReservation)
	{
	}

	default void onFileStarted(UIFileUpload aComp, IUploadFile aFile)
	{
	}

	default void onFileProgress(UIFileUpload aComp, IUploadFile aFile, long aReceivedBytes, long aSize)
	{
	}

	default void onFilePaused(UIFileUpload aComp, IUploadFile aFile, String aReason)
	{
	}

	default void onFileResumed(UIFileUpload aComp, IUploadFile aFile)
	{
	}

	default void onFileCompleted(UIFileUpload aComp, IUploadedFile aFile)
	{
	}

	default void onFileFailed(UIFileUpload aComp, IUploadFile aFile, String aReason)
	{
	}

	default void onFileCancelled(UIFileUpload aComp, IUploadFile aFile, String aReason)
	{
	}

	/**
	 * La réservation est close : tous ses fichiers sont terminés, ont échoué ou ont été annulés.
	 */
	default void onUploadFinished(UIFileUpload aComp, IUploadReservation aReservation)
	{
	}
}
