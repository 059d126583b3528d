package com.galvedor.prop.ui;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.api.ui.UIUploadEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IClientUploadAPI;
import com.galvedor.gyro.IFileUploadListener;
import com.galvedor.gyro.IUploadFile;
import com.galvedor.gyro.IUploadReservation;
import com.galvedor.gyro.IUploadedFile;
import com.galvedor.gyro.UploadFileRequest;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.upload.UploadChannelProps;
import com.galvedor.prop.upload.UploadRequest;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Définition d'un composant UI d'envoi de fichiers.
 * <p>
 * Les demandes d'envoi du client sont validées par le composant, soumises aux
 * écouteurs et à la méthode service d'événements d'envoi, puis réservées
 * auprès de l'API d'envoi de la session cliente.
 * </p>
 *
 * @see IUIFileUploadListener
 * @see IClientUploadAPI
 */
public class UIFileUpload extends UIComp implements IUIFocusComp
{
	/**
	 * Identifiant local de l'événement distant de demande d'envoi.
	 */
	public static final int REMOTE_REQUEST = 1;

	/** Nombre de fichiers trop grand. */
	public static final String REASON_TOO_MANY = "tooManyFiles";
	/** Taille d'un fichier trop grande. */
	public static final String REASON_TOO_LARGE = "tooLarge";
	/** Taille totale trop grande. */
	public static final String REASON_TOTAL_TOO_LARGE = "totalTooLarge";
	/** Type du fichier non accepté. */
	public static final String REASON_TYPE = "typeNotPermitted";

	/** Pas de capture, la caméra n'est pas utilisée. */
	public static final int CAPTURE_NONE = 0;
	/** Capture par la caméra arrière. */
	public static final int CAPTURE_REAR = 1;
	/** Capture par la caméra avant. */
	public static final int CAPTURE_FRONT = 2;

	/**
	 * Extensions de fichier de photos et de vidéos, pour lesquelles la
	 * capture par la caméra a un effet.
	 */
	private static final Set<String> MEDIA_EXTENSIONS = Set.of(
		".jpg", ".jpeg", ".png", ".gif", ".webp", ".heic", ".heif", ".bmp",
		".mp4", ".m4v", ".mov", ".webm", ".3gp");

	/** Les écouteurs serveur, créés à la demande. */
	private volatile GenericListener<IUIFileUploadListener> listeners;

	/** La méthode service d'événements d'envoi utilisateur. */
	private Method onUploadMethod;

	/** L'écouteur attaché à l'API gyroscopique, créé à la demande. */
	private volatile UploadListener uploadListener;

	/** L'API gyroscopique d'envoi de la session cliente courante. */
	private volatile IClientUploadAPI uploadAPI;

	/** Les identifiants des réservations en cours. */
	private volatile Set<String> reservationIDs;

	/**
	 * Constructeur vide.
	 */
	public UIFileUpload()
	{
		super();
	}

	/**
	 * Constructeur à partir d'une atome.
	 *
	 * @param atom L'atome du composant.
	 */
	public UIFileUpload(Atom atom)
	{
		super(atom);
	}

	/**
	 * Constructeur avec options.
	 *
	 * @param atom L'atome de l'objet instance de la propriété.
	 * @param aOptions Les options.
	 */
	public UIFileUpload(Atom atom, GProp<?>[] aOptions) throws PropException
	{
		super(atom, aOptions);
	}


	@Override
	public UIFileUpload clone()
	{
		// The clone must not share the listener registry, the upload link or the reservation set
		// with the original. Otherwise disposing the clone would detach the original's listener
		// and its reservations would mix.
		var lUIFileUpload = (UIFileUpload)super.clone();
		lUIFileUpload.listeners = null;
		lUIFileUpload.uploadListener = null;
		lUIFileUpload.uploadAPI = null;
		lUIFileUpload.reservationIDs = null;
		return lUIFileUpload;
	}


	@Override
	public final int getDeviceType()
	{
		return 0;
	}


	/**
	 * Préparation du composant pour son utilisation.
	 * <p>
	 * On recherche la méthode service d'événements d'envoi utilisateur dans la
	 * classe. Voir {@link UIUploadEvent}.
	 * </p>
	 *
	 * @param aClassRef La référence classe.
	 * @param aThrowables Les exceptions rencontrées.
	 */
	@Override
	protected void onPrepare(ClassReference aClassRef, List<Throwable> aThrowables)
	{
		super.onPrepare(aClassRef, aThrowables);

		// Without the $OnUIUpload property the method is not looked up and onUploadMethod keeps
		// its value.
		var lMethodRefProp = getProp("$OnUIUpload", MethodReference.class);
		if (lMethodRefProp != null)
			onUploadMethod = lMethodRefProp.lookupMethod(aClassRef, aThrowables, UIUploadEvent.class);
	}

	/**
	 * Retourne la méthode service d'événements d'envoi utilisateur si elle est
	 * définie.
	 *
	 * @return La méthode ou {@code null}.
	 */
	public Method getOnUIUploadMethod()
	{
		return onUploadMethod;
	}


	/**
	 * Retourne l'API gyroscopique d'envoi pour la session cliente du composant.
	 *
	 * @return L'API ou {@code null} si le composant n'a pas de session cliente.
	 */
	protected IClientUploadAPI getUploadAPI()
	{
		IClientSessionGyro lClientSessionGyro = getClientSessionGyro();
		return (lClientSessionGyro != null) ? lClientSessionGyro.getFileUploadAPI() : null;
	}

	/**
	 * Retourne la couche protocole de l'envoi de fichiers pour la session cliente
	 * du composant.
	 *
	 * @return La couche ou {@code null} si le composant n'a pas de session
	 * cliente.
	 */
	protected UploadChannelProps getUploadChannel()
	{
		IClientSessionGyro lClientSessionGyro = getClientSessionGyro();
		// Only used to reply to requests that cannot be decoded, before any upload API is
		// involved.
		return (lClientSessionGyro != null) ? UploadChannelProps.of(lClientSessionGyro.getEnvironment()) : null;
	}


	/**
	 * Traitement de la demande d'envoi présentée par le client.
	 * <p>
	 * La demande est filtrée par le composant, soumise aux écouteurs et à la
	 * méthode service et, si elle n'est pas refusée, réservée auprès de l'API
	 * gyroscopique. L'avancement de l'envoi est ensuite notifié via les
	 * écouteurs et la méthode service d'événements.
	 * </p>
	 *
	 * @param anEvent L'événement distant reçu.
	 */
	@Override
	public void onRemoteEvent(RemoteEvent anEvent)
	{
		switch(anEvent.getLocalID())
		{
			case REMOTE_REQUEST:
				handleRemoteRequest(anEvent.getParameters());
			break;

			default:
				// Local IDs other than REMOTE_REQUEST go to the superclass.
				super.onRemoteEvent(anEvent);
		}
	}

//- Envoi -------------------------------------------------------------------


	/**
	 * Traitement d'une demande d'envoi.
	 *
	 * @param aParameters Les paramètres supposés de l'événement.
	 */
	private void handleRemoteRequest(PropCnr aParameters)
	{
		UploadRequest lRequest;

		try
		{
			lRequest = UploadChannelProps.decodeRequest(aParameters, this);
		}
		catch(RuntimeException e)
		{
			// A request that cannot be decoded is refused as "protocol", with the "seq" parameter
			// or -1 when it is absent, so the client can match the refusal to its request.
			ILog.WARNING(getClass(), "Upload request refused: " + e.getMessage());
			UploadChannelProps lUploadChannel = getUploadChannel();
			if (lUploadChannel != null)
				lUploadChannel.sendRefused((aParameters != null) ? aParameters.getInt("seq", -1) : -1, "protocol");
			return;
		}

		IClientUploadAPI lUploadAPI = getUploadAPI();
		// Without an upload API the request is only logged. No refusal is sent to the client.
		if (lUploadAPI == null)
		{
			ILog.WARNING(getClass(), "Upload request ignored: the component has no client session with a file upload API");
			return;
		}
		if (!lUploadAPI.isEnabled())
		{
			lUploadAPI.refuse(lRequest, "disabled");
			return;
		}

		// Component constraints are checked first, so listeners and the service method see only
		// requests that already fit them.
		String lDenyReason = validateRequest(lRequest);
		if (lDenyReason == null)
			lDenyReason = resolveDenyReason(lRequest);

		if (lDenyReason != null)
		{
			lUploadAPI.refuse(lRequest, lDenyReason);
			return;
		}

		// A single UploadListener serves every reservation of this component, so onPropDispose can
		// detach it with one removeListener call.
		var lListener = uploadListener;
		if (lListener == null)
		{
			synchronized(this)
			{
				lListener = uploadListener;
				if (lListener == null)
				{
					// The ID set is written before the listener, both volatile, so any thread that
					// sees a non-null uploadListener also sees the set that onReservationClosed
					// removes from.
					reservationIDs = ConcurrentHashMap.newKeySet();
					lListener = uploadListener = new UploadListener();
				}
			}
		}
		// The API is remembered so that onPropDispose removes the listener from the API it was
		// given to.
		uploadAPI = lUploadAPI;

		var lReservation = lUploadAPI.reserve(lRequest, lListener);
		var lReservationIDs = reservationIDs;
		// The reservation may already be closed when reserve returns, so only a reservation still
		// open is recorded. Otherwise its ID would stay after onReservationClosed has already run.
		// The set is re-read because dispose may have set it to null meanwhile.
		if (lReservationIDs != null && lReservation.isAccepted() && !lReservation.isClosed())
			lReservationIDs.add(lReservation.getID());
	}

	/**
	 * Validation de la demande par les contraintes propres au composant.
	 * <p>
	 * Le nombre de fichiers, les types acceptés, les tailles et les types des
	 * fichiers sont contrôlés. Avec la propriété {@link #setMultiple multiple}
	 * {@code false}, un seul fichier est toléré.
	 * </p>
	 *
	 * @param aRequest La demande d'envoi.
	 * @return Le motif de refus à transmettre ou {@code null} si elle est
	 * acceptée en l'état.
	 */
	private String validateRequest(UploadRequest aRequest)
	{
		// Le nombre de fichiers.
		List<UploadFileRequest> lFiles = aRequest.getFiles();
		int lNumberOfFiles = lFiles.size();
		int lMaxFiles = getMaxFiles();
		// With multiple false, two files give tooManyFiles whatever maxFiles says. A maxFiles of 0
		// sets no limit, so maxFiles 3 refuses 4 files and maxFiles 0 refuses none.
		if (((lNumberOfFiles > 1) && !isMultiple()) || ((lMaxFiles > 0) && (lNumberOfFiles > lMaxFiles)))
			return REASON_TOO_MANY;

		// La demande porte les mêmes types acceptés que le composant.
		String lAccept = normalizeTypes(getAccept());
		if (!lAccept.equals(normalizeTypes(aRequest.getTypes())))
		{
			ILog.WARNING(getClass(), "Upload request refused: its types are not the accepted types of the component");
			return "protocol";
		}

		long lMaxFileSize = getMaxFileSize();
		long lMaxTotalSize = getMaxTotalSize();
		long lTotalSize = 0;
		for(var lFileRequest : lFiles)
		{
			if ((lMaxFileSize > 0) && (lFileRequest.size > lMaxFileSize))
				return REASON_TOO_LARGE;
			lTotalSize += lFileRequest.size;
			// A negative total means the sum of sizes overflowed a long, or a size was negative;
			// either way it is refused. The total is checked before the type of the same file, so
			// a file that breaks both reports totalTooLarge.
			if ((lTotalSize < 0) || ((lMaxTotalSize > 0) && (lTotalSize > lMaxTotalSize)))
				return REASON_TOTAL_TOO_LARGE;
			if (!typeMatches(lAccept, lFileRequest.name, lFileRequest.type))
				return REASON_TYPE;
		}

		return null;
	}

	/**
	 * Demande l'autorisation de l'envoi aux écouteurs et à la méthode service
	 * d'événements.
	 *
	 * @param aRequest La demande d'envoi.
	 * @return Le motif de refus ou {@code null} si un refus n'a pas été exprimé.
	 * Une réponse vide d'un écouteur est interprétée comme {@code "denied"}.
	 */
	private String resolveDenyReason(UploadRequest aRequest)
	{
		// A one-element array, because the lambda can only capture an effectively final variable.
		final String[] lDenyReason = new String[1];

		var lListeners = listeners;
		if (lListeners != null)
		{
			lListeners.forEach(aListener -> {
				String lReason;
				try
				{
					lReason = aListener.onUploadRequest(this, aRequest);
				}
				catch(Throwable e)
				{
					ILog.SEVERE(getClass(), "Failed executing file upload listener onUploadRequest", "Request = " + aRequest, e);
					lReason = "error";
				}

				// The first non-null reason wins, but every listener is still called. An empty
				// reason becomes "denied" and a thrown exception becomes "error".
				if ((lReason != null) && (lDenyReason[0] == null))
					lDenyReason[0] = lReason.isEmpty() ? "denied" : lReason;
			});
		}

		UIUploadEvent lEvent = new UIUploadEvent(this, aRequest);
		// The service method is called even when a listener has already refused. Its failure gives
		// "error" only if no listener refused first, and the event's own deny reason is used only
		// as the last choice.
		if (!invokeOnUIUpload(lEvent) && (lDenyReason[0] == null))
			lDenyReason[0] = "error";

		if (lDenyReason[0] == null)
			lDenyReason[0] = lEvent.getDenyReason();

		return lDenyReason[0];
	}

	/**
	 * Appel de la méthode service d'événements d'envoi si elle est définie au
	 * composant.
	 *
	 * @param anEvent L'événement d'envoi.
	 * @return Si aucune erreur n'est survenue lors de l'appel.
	 */
	private boolean invokeOnUIUpload(UIUploadEvent anEvent)
	{
		Method lMethod = onUploadMethod;
		if (lMethod == null)
			return true;

		UIPanelBase lUIPanel = getUIPanel();
		ClassReference lClassRef;
		Object lRuntimeInstance;
		// Without a panel, a class reference or a runtime instance, the method is skipped and the
		// call counts as a success. Only an exception from the method itself returns false.
		if ((lUIPanel != null) && ((lClassRef = lUIPanel.getClassReference()) != null) && ((lRuntimeInstance = lClassRef.getRuntimeInstance()) != null))
		{
			try
			{
				lMethod.invoke(lRuntimeInstance, anEvent);
				return true;
			}
			catch(Throwable e)
			{
				ILog.SEVERE(getClass(), "Failed executing component OnUIUpload method", "Event = " + anEvent, e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Notification d'un événement d'avancement aux écouteurs et à la méthode
	 * service d'envoi.
	 *
	 * @param aNotifier La consommatrice notifiant un écouteur.
	 * @param anEvent L'événement d'envoi construit pour la méthode service.
	 */
	private void notifyListeners(Consumer<IUIFileUploadListener> aNotifier, UIUploadEvent anEvent)
	{
		var lListeners = listeners;
		if (lListeners != null)
		{
			// A failing listener is logged and does not keep the other listeners or the service
			// method from being notified. The service method result is ignored here.
			lListeners.forEach(aListener -> {
				try
				{
					aNotifier.accept(aListener);
				}
				catch(Throwable e)
				{
					ILog.SEVERE(getClass(), "Failed executing file upload listener", "Event = " + anEvent, e);
				}
			});
		}

		invokeOnUIUpload(anEvent);
	}

	@Override
	protected void onPropDispose()
	{
		var lUploadListener = uploadListener;
		var lUploadAPI = uploadAPI;
		// The listener is removed from the API before the fields are cleared. The fields are
		// cleared even if removal fails, and super runs last.
		if ((lUploadListener != null) && (lUploadAPI != null))
		{
			try
			{
				lUploadAPI.removeListener(lUploadListener);
			}
			catch(Throwable e)
			{
				ILog.SEVERE(getClass(), "Failed removing the file upload link of the component", e);
			}
		}
		uploadListener = null;
		uploadAPI = null;
		reservationIDs = null;
		super.onPropDispose();
	}


//- Présentation du composant -----------------------------------------------


	@Override
	public boolean mustHaveWidth()
	{
		return true;
	}

	@Override
	public boolean mustHaveHeight()
	{
		return true;
	}

	@Override
	public boolean mustHaveExplicitWidth()
	{
		return true;
	}

	@Override
	public boolean mustHaveExplicitHeight()
	{
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillX()
	{
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillY()
	{
		return true;
	}

	@Override
	public boolean canAlignX()
	{
		return false;
	}

	@Override
	public boolean canAlignY()
	{
		return false;
	}

	@Override
	public Size getApproximateSize()
	{
		return new Size(320, 220);
	}

//- Ecouteurs ---------------------------------------------------------------


	/**
	 * Ajout de l'écouteur spécifié aux écouteurs de ce composant.
	 *
	 * @param anUIFileUploadListener L'écouteur.
	 * @return Le résultat de l'ajout aux écouteurs.
	 */
	public boolean addListener(IUIFileUploadListener anUIFileUploadListener)
	{
		var lListeners = listeners;
		// Lazy creation with double check. The volatile field lets a thread that sees a non-null
		// registry see it fully built.
		if (lListeners == null)
		{
			synchronized(this)
			{
				lListeners = listeners;
				if (lListeners == null)
					lListeners = listeners = new GenericListener<IUIFileUploadListener>(IUIFileUploadListener.class);
			}
		}

		return lListeners.addListener(anUIFileUploadListener);
	}

	/**
	 * Suppression de l'écouteur spécifié des écouteurs de ce composant.
	 *
	 * @param anUIFileUploadListener L'écouteur.
	 * @return {@code true} si l'écouteur a été effectivement supprimé.
	 */
	public boolean removeListener(IUIFileUploadListener anUIFileUploadListener)
	{
		var lListeners = listeners;
		return (lListeners != null) ? lListeners.removeListener(anUIFileUploadListener) : false;
	}

//- Réservations ------------------------------------------------------------


	/**
	 * Retourne les identifiants des réservations d'envoi toujours en cours sur
	 * le composant.
	 *
	 * @return Les identifiants. La liste peut être modifiée. Jamais {@code null}.
	 */
	public List<String> getReservationIDs()
	{
		Set<String> lReservationIDs = reservationIDs;
		// A new list each time, so the caller may change it without affecting the component's own
		// set.
		return (lReservationIDs != null) ? new ArrayList<>(lReservationIDs) : new ArrayList<>();
	}

//- Propriétés du composant -------------------------------------------------


	/**
	 * Plusieurs fichiers peuvent-ils être choisis en une seule fois.
	 *
	 * @return Si plusieurs fichiers peuvent être choisis, {@code false} sinon.
	 * Vrai si cette propriété n'a pas été positionnée.
	 */
	public boolean isMultiple()
	{
		return getBool("multiple", true);
	}

	/**
	 * Sélection de plusieurs fichiers simultanés.
	 *
	 * @param aMultiple Si plusieurs fichiers peuvent être choisis.
	 */
	public boolean setMultiple(boolean aMultiple)
	{
		// The default is true, so true removes the property and only false is stored.
		return aMultiple ? removeProp2("multiple") : setBool("multiple", false);
	}

	/**
	 * Retourne le nombre maximal de fichiers par réservation. La valeur {@code
	 * 0} n'impose pas de limite au composant.
	 *
	 * @return Le nombre maximal de fichiers par réservation.
	 */
	public int getMaxFiles()
	{
		return getInt("maxFiles", 0);
	}

	/**
	 * Etablissement du nombre maximal de fichiers par réservation.
	 *
	 * @param aMaxFiles Le nombre maximal, de {@code 0} (pas de limite) à
	 * {@code 10000}.
	 */
	public boolean setMaxFiles(int aMaxFiles)
	{
		if ((aMaxFiles < 0) || (aMaxFiles > 10000))
			throw new IllegalArgumentException("Maximum number of files range is 0 to 10000: " + aMaxFiles);

		// The getter's default of 0 means no limit, so 0 removes the property instead of storing
		// it.
		return (aMaxFiles != 0) ? setInt("maxFiles", aMaxFiles) : removeProp2("maxFiles");
	}

	/**
	 * Retourne la taille maximale d'un fichier en bytes. La valeur {@code 0}
	 * n'impose pas de limite au composant.
	 *
	 * @return La taille maximale d'un fichier en bytes.
	 */
	public long getMaxFileSize()
	{
		return getLong("maxFileSize", 0);
	}

	/**
	 * Etablissement de la taille maximale d'un fichier en bytes.
	 *
	 * @param aMaxFileSize La taille maximale, où la valeur {@code 0} n'impose
	 * pas de limite.
	 */
	public boolean setMaxFileSize(long aMaxFileSize)
	{
		if (aMaxFileSize < 0)
			throw new IllegalArgumentException("Maximum file size < 0: " + aMaxFileSize);

		// 0 means no limit and removes the property, matching the getter's default of 0.
		return (aMaxFileSize != 0) ? setLong("maxFileSize", aMaxFileSize) : removeProp2("maxFileSize");
	}

	/**
	 * Retourne la taille maximale totale de la réservation en bytes, tous
	 * fichiers confondus. La valeur {@code 0} n'impose pas de limite au
	 * composant.
	 *
	 * @return La taille maximale totale de la réservation en bytes.
	 */
	public long getMaxTotalSize()
	{
		return getLong("maxTotalSize", 0);
	}

	/**
	 * Etablissement de la taille maximale totale de la réservation en bytes,
	 * tous fichiers confondus.
	 *
	 * @param aMaxTotalSize La taille maximale, où la valeur {@code 0} n'impose
	 * pas de limite.
	 */
	public boolean setMaxTotalSize(long aMaxTotalSize)
	{
		if (aMaxTotalSize < 0)
			throw new IllegalArgumentException("Maximum total size < 0: " + aMaxTotalSize);

		// 0 means no limit and removes the property, matching the getter's default of 0.
		return (aMaxTotalSize != 0) ? setLong("maxTotalSize", aMaxTotalSize) : removeProp2("maxTotalSize");
	}

	/**
	 * Retourne les types fichier acceptés comme les types MIME ({@code
	 * "application/pdf"}), les familles ({@code "image/*"}, {@code "video/*"})
	 * et les extensions de nom de fichier ({@code ".pdf"}) séparés par des
	 * virgules. Chaîne vide si tout est accepté.
	 *
	 * @return Les types, jamais {@code null}.
	 */
	public String getAccept()
	{
		String lAccept = getString("accept");
		return (lAccept != null) ? lAccept : "";
	}

	/**
	 * Spécification des types de fichier ({@code "application/pdf"},
	 * {@code "image/*"}, {@code ".pdf"}) que le composant accepte.
	 * <p>
	 * Le composant valide les demandes d'envoi selon ces types, aux
	 * différences de casse près.
	 * </p>
	 *
	 * @param aAccept Les types fichier acceptés ou {@code null} pour tous les
	 * accepter.
	 * @throws IllegalArgumentException Types invalides.
	 */
	public boolean setAccept(String aAccept)
	{
		// A null or blank value removes the property, which getAccept reads as "" and which
		// accepts every type.
		if ((aAccept == null)  || aAccept.isBlank())
			return removeProp2("accept");

		String lMessage = checkAccept(aAccept);
		if (lMessage != null)
			throw new IllegalArgumentException(lMessage);
		// The value is stored as given. Blanks and case are only removed when it is compared
		// through normalizeTypes.
		return setString("accept", aAccept);
	}

	/**
	 * Contrôle de la syntaxe d'une liste de types fichier acceptés, séparés par
	 * des virgules : extensions ({@code .ext}), familles ({@code type/*}) ou
	 * types MIME ({@code type/subtype}).
	 *
	 * @param aAccept Les types à contrôler. Les blancs autour des types sont ignorés.
	 * @return Le message décrivant le premier type invalide ou {@code null}.
	 */
	public static String checkAccept(String aAccept)
	{
		if ((aAccept == null) || aAccept.isBlank())
			return null;

		for(String lType : aAccept.split(",", -1))
		{
			lType = lType.trim();
			if (lType.isEmpty())
				return "An accepted type is empty";

			if (lType.charAt(0) == '.')
			{
				// "." alone is refused, while ".tar.gz" passes because '.' is a token character.
				if ((lType.length() == 1) || !isValidToken(lType.substring(1)))
					return "Accepted file name extension '" + lType + "' is invalid";
			}
			else
			{
				int lSlashIndex = lType.indexOf('/');
				String lSubType = (lSlashIndex > 0) ? lType.substring(lSlashIndex + 1) : "";
				if ((lSlashIndex <= 0) || !isValidToken(lType.substring(0, lSlashIndex)) || (!lSubType.equals("*") && !isValidToken(lSubType)))
					return "Accepted type '" + lType + "' is neither a file name extension (.ext), a family (type/*) nor a media type (type/subtype)";
			}
		}

		return null;
	}

	/**
	 * Vérifie qu'un élément de type, MIME ou extension, n'est formé que de
	 * caractères sûrs.
	 *
	 * @param aToken L'élément.
	 * @return Si l'élément n'est pas vide et n'est fait que de lettres, chiffres,
	 * {@code "-"}, {@code "+"}, {@code "."} ou {@code "_"}.
	 */
	private static boolean isValidToken(String aToken)
	{
		if (aToken.isEmpty())
			return false;

		int lLength = aToken.length();
		for(int i = 0; i < lLength; i++ )
		{
			char lChar = aToken.charAt(i);
			// Only ASCII letters, digits, '-', '+', '.' and '_' are accepted, so '*' and any
			// non-ASCII letter make the token invalid.
			if (!((lChar >= 'a') && (lChar <= 'z')) && !((lChar >= 'A') && (lChar <= 'Z')) && !((lChar >= '0') && (lChar <= '9')) &&
				(lChar != '-') && (lChar != '+') && (lChar != '.') && (lChar != '_'))
				return false;
		}
		return true;
	}

	/**
	 * Forme canonique d'une liste de types acceptés : sans blanc et sans casse,
	 * pour comparer les types acceptés d'une demande et d'un composant.
	 *
	 * @param anAccept La liste de types.
	 * @return La liste canonique, chaîne vide si aucun type n'est donné.
	 */
	private static String normalizeTypes(String anAccept)
	{
		if ((anAccept == null) || anAccept.isBlank())
			return "";

		StringBuilder lBuilder = new StringBuilder(anAccept.length());
		// This split drops trailing empty entries and the loop skips inner ones, so every entry in
		// the result is non-empty. typeMatches and isMediaAccept rely on that for charAt(0).
		for(String lType : anAccept.split(","))
		{
			// Locale.ROOT keeps lowercasing independent of the server locale.
			lType = lType.trim().toLowerCase(Locale.ROOT);
			if (lType.isEmpty())
				continue;
			if (lBuilder.length() > 0)
				lBuilder.append(',');
			lBuilder.append(lType);
		}
		return lBuilder.toString();
	}

	/**
	 * Vérification d'un fichier par les contraintes de types du composant.
	 *
	 * @param anAccept La liste de types acceptés, la forme {@code normalizeTypes}.
	 * @param aFileName Le nom du fichier.
	 * @param aMediaType Le type MIME du fichier.
	 * @return Si le fichier vérifie les contraintes.
	 */
	private static boolean typeMatches(String anAccept, String aFileName, String aMediaType)
	{
		if (anAccept.isEmpty())
			return true;

		String lMediaType = (aMediaType == null) ? "" : aMediaType.toLowerCase(Locale.ROOT);
		int lSlashIndex = lMediaType.indexOf('/');
		String lFamily = (lSlashIndex > 0) ? lMediaType.substring(0, lSlashIndex) + "/*" : null;
		String lFileName = (aFileName == null) ? "" : aFileName.toLowerCase(Locale.ROOT);
		for(String lType : anAccept.split(","))
		{
			// An extension is matched on the name alone and a media type on the type alone.
			// "Scan.PDF" matches ".pdf" and "x.tar.gz" matches ".gz".
			if (lType.charAt(0) == '.')
			{
				// Une extension doit marquer la fin du nom.
				if (lFileName.endsWith(lType))
					return true;
			}
			else if (lType.equals(lMediaType) || lType.equals(lFamily))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Précise si une liste de types acceptés admet au moins une image ou une
	 * vidéo. Les familles {@code "image/*"} et {@code "video/*"} entrent dans
	 * cette catégorie, ainsi qu'une liste vide.
	 *
	 * @param aMediaAccept La liste de types acceptés, la forme {@link
	 * #normalizeTypes}.
	 * @return Si une image ou une vidéo est admise.
	 */
	private static boolean isMediaAccept(String aMediaAccept)
	{
		// An empty list accepts everything, images and videos included.
		if (aMediaAccept.isEmpty())
			return true;

		for(String lType : aMediaAccept.split(","))
		{
			// Any image/ or video/ entry counts, not only the families. Extensions must already be
			// lowercase, as normalizeTypes gives them.
			if (lType.startsWith("image/") || lType.startsWith("video/") ||
				MEDIA_EXTENSIONS.contains(lType))
				return true;
		}
		return false;
	}

	/**
	 * Retourne le mode de capture par la caméra.
	 *
	 * @return Une des valeurs de {@link #CAPTURE_NONE}, {@link #CAPTURE_REAR},
	 * {@link #CAPTURE_FRONT}.
	 */
	public int getCapture()
	{
		return getInt("capture", CAPTURE_NONE);
	}

	/**
	 * Etablissement du mode de capture par la caméra.
	 * <p>
	 * {@link #CAPTURE_REAR} utilise la caméra arrière ; {@link #CAPTURE_FRONT}
	 * la caméra avant.
	 * </p>
	 *
	 * @param aCapture Le mode de capture, de {@code 0} (aucune) à {@code 2}.
	 */
	public boolean setCapture(int aCapture)
	{
		if ((aCapture < CAPTURE_NONE) || (aCapture > CAPTURE_FRONT))
			throw new IllegalArgumentException("Camera range is 0 to 2: " + aCapture);

		// CAPTURE_NONE is the getter's default, so it removes the property.
		return (aCapture != CAPTURE_NONE) ? setInt("capture", aCapture) : removeProp2("capture");
	}

	/**
	 * Retourne le groupe d'envoi.
	 *
	 * @return La chaîne, jamais {@code null}.
	 */
	public String getGroup()
	{
		String lText = getString("group");
		return (lText != null) ? lText : "";
	}

	/**
	 * Etablissement du groupe d'envoi.
	 *
	 * @param aGroup Le groupe d'envoi, ou {@code null} ou vide pour le
	 * supprimer.
	 */
	public boolean setGroup(String aGroup)
	{
		// An empty group removes the property, so getGroup returns "" for both an empty and an
		// absent group.
		return ((aGroup != null) && !aGroup.isEmpty()) ? setString("group", aGroup) : removeProp2("group");
	}

	/**
	 * La propriété d'affichage des notices d'avancement de l'envoi.
	 *
	 * @return Si les notices doivent être affichées. Vrai si cette propriété
	 * n'a pas été positionnée.
	 */
	public boolean isNotices()
	{
		return getBool("notices", true);
	}

	/**
	 * Etablissement de la propriété d'affichage des notices d'avancement de
	 * l'envoi.
	 *
	 * @param aValue Si les notices doivent être affichées.
	 */
	public boolean setNotices(boolean aValue)
	{
		return aValue ? removeProp2("notices") : setBool("notices", false);
	}

	/**
	 * Retourne l'indication du composant.
	 *
	 * @return L'indication ou {@code null}.
	 */
	public PlainKString getHint()
	{
		return getPropValue("hint", PlainKString.class);
	}

	/**
	 * Etablissement de l'indication du composant.
	 *
	 * @param aText l'indication ou {@code null}.
	 */
	public boolean setHint(String aText)
	{
		return setOrRemoveText("hint", aText);
	}

	/**
	 * Retourne le texte du bouton de sélection des fichiers.
	 *
	 * @return Le texte ou {@code null}.
	 */
	public PlainKString getPickText()
	{
		return getPropValue("pickText", PlainKString.class);
	}

	/**
	 * Etablissement du texte du bouton de sélection des fichiers.
	 *
	 * @param aText Le texte ou {@code null}.
	 */
	public boolean setPickText(String aText)
	{
		return setOrRemoveText("pickText", aText);
	}

	/**
	 * Retourne le texte du bouton d'envoi.
	 *
	 * @return Le texte ou {@code null}.
	 */
	public PlainKString getUploadText()
	{
		return getPropValue("uploadText", PlainKString.class);
	}

	/**
	 * Etablissement du texte du bouton d'envoi.
	 *
	 * @param aText Le texte ou {@code null}.
	 */
	public boolean setUploadText(String aText)
	{
		return setOrRemoveText("uploadText", aText);
	}

	private boolean setOrRemoveText(String aPropName, String aText)
	{
		// Only null removes the text. An empty string is stored as a text, unlike setGroup.
		return (aText == null) ? removeProp2(aPropName) :
			setPropValue(aPropName, KString.newPlainKString(aText), PlainKStringProp.class);
	}

	/**
	 * Retourne la propriété de rendu de la zone de dépôt.
	 *
	 * @return Si la zone de dépôt doit être rendue. Vrai si cette propriété n'a
	 * pas été positionnée.
	 */
	public boolean isShowDrop()
	{
		return getBool("showDrop", true);
	}

	/**
	 * Etablissement de la propriété de rendu de la zone de dépôt.
	 *
	 * @param aValue Si la zone de dépôt doit être rendue.
	 */
	public boolean setShowDrop(boolean aValue)
	{
		return setOrRemoveFlag("showDrop", aValue);
	}

	/**
	 * Retourne la propriété de rendu du bouton de sélection des fichiers.
	 *
	 * @return Si le bouton de sélection doit être rendu. Vrai si cette
	 * propriété n'a pas été positionnée.
	 */
	public boolean isShowPicker()
	{
		return getBool("showPicker", true);
	}

	/**
	 * Etablissement de la propriété de rendu du bouton de sélection des
	 * fichiers.
	 *
	 * @param aValue Si le bouton de sélection doit être rendu.
	 */
	public boolean setShowPicker(boolean aValue)
	{
		return setOrRemoveFlag("showPicker", aValue);
	}

	/**
	 * Retourne la propriété de rendu de la barre d'avancement de l'envoi.
	 *
	 * @return Si la barre d'avancement doit être rendue. Vrai si cette
	 * propriété n'a pas été positionnée.
	 */
	public boolean isShowProgress()
	{
		return getBool("showProgress", true);
	}

	/**
	 * Etablissement de la propriété de rendu de la barre d'avancement de
	 * l'envoi.
	 *
	 * @param aValue Si la barre d'avancement doit être rendue.
	 */
	public boolean setShowProgress(boolean aValue)
	{
		return setOrRemoveFlag("showProgress", aValue);
	}

	/**
	 * Retourne la propriété de rendu de la liste des fichiers.
	 *
	 * @return Si la liste doit être rendue. Vrai si cette propriété n'a pas été
	 * positionnée.
	 */
	public boolean isShowList()
	{
		return getBool("showList", true);
	}

	/**
	 * Etablissement de la propriété de rendu de la liste des fichiers.
	 *
	 * @param aValue Si la liste doit être rendue.
	 */
	public boolean setShowList(boolean aValue)
	{
		return setOrRemoveFlag("showList", aValue);
	}

	/**
	 * Retourne la propriété de rendu du log des événements d'envoi.
	 *
	 * @return Si le log doit être rendu. Faux si cette propriété n'a pas été
	 * positionnée.
	 */
	public boolean isShowLog()
	{
		return getBool("showLog", false);
	}

	/**
	 * Etablissement de la propriété de rendu du log des événements d'envoi.
	 *
	 * @param aValue Si le log doit être rendu.
	 */
	public boolean setShowLog(boolean aValue)
	{
		// This flag defaults to false, so unlike setOrRemoveFlag true is stored and false removes
		// it.
		return aValue ? setBool("showLog", true) : removeProp2("showLog");
	}

	/**
	 * Retourne la propriété de disponibilité de la pause des fichiers.
	 *
	 * @return Si la pause est permise. Vrai si cette propriété n'a pas été
	 * positionnée.
	 */
	public boolean isAllowPause()
	{
		return getBool("allowPause", true);
	}

	/**
	 * Etablissement de la propriété de disponibilité de la pause des fichiers.
	 *
	 * @param aValue Si la pause est permise.
	 */
	public boolean setAllowPause(boolean aValue)
	{
		return setOrRemoveFlag("allowPause", aValue);
	}

	/**
	 * Retourne la propriété de disponibilité de l'annulation des fichiers.
	 *
	 * @return Si l'annulation est permise. Vrai si cette propriété n'a pas été
	 * positionnée.
	 */
	public boolean isAllowCancel()
	{
		return getBool("allowCancel", true);
	}

	/**
	 * Etablissement de la propriété de disponibilité de l'annulation des
	 * fichiers.
	 *
	 * @param aValue Si l'annulation est permise.
	 */
	public boolean setAllowCancel(boolean aValue)
	{
		return setOrRemoveFlag("allowCancel", aValue);
	}

	/**
	 * Retourne la propriété de disponibilité de la reprise des fichiers.
	 *
	 * @return Si la reprise est permise. Vrai si cette propriété n'a pas été
	 * positionnée.
	 */
	public boolean isAllowRetry()
	{
		return getBool("allowRetry", true);
	}

	/**
	 * Etablissement de la propriété de disponibilité de la reprise des
	 * fichiers.
	 *
	 * @param aValue Si la reprise est permise.
	 */
	public boolean setAllowRetry(boolean aValue)
	{
		return setOrRemoveFlag("allowRetry", aValue);
	}

	/**
	 * Etablissement d'une propriété d'affichage : faux est positionné à {@code
	 * false} tandis que vrai supprime la propriété, car elle vaut vrai par
	 * défaut.
	 *
	 * @param aPropName Le nom de la propriété.
	 * @param aValue La valeur.
	 * @return Le résultat de la modification de la propriété.
	 */
	private boolean setOrRemoveFlag(String aPropName, boolean aValue)
	{
		// This applies only to properties whose getter defaults to true.
		return aValue ? removeProp2(aPropName) : setBool(aPropName, false);
	}

//- Vérification ------------------------------------------------------------


	@Override
	public boolean verify(PropVerification aVerification)
	{
		if (!super.verify(aVerification))
			return false;

		IntProp lMaxFilesProp = getProp("maxFiles", IntProp.class);
		int lMaxFiles = (lMaxFilesProp != null) ? lMaxFilesProp.getInt(0) : 0;
		// The raw properties are read, so stored negative values are reported even though the
		// setters refuse them.
		if ((lMaxFilesProp != null) && (lMaxFiles < 0))
		{
			aVerification.add(new PropVerificationError("maxFiles", PropVerificationError.Severity.ERROR, "Maximum number of files", lMaxFilesProp,
				"Maximum number of files (" + lMaxFiles + ") cannot be negative", "DeleteProperty"));
		}

		LongProp lMaxFileSizeProp = getProp("maxFileSize", LongProp.class);
		long lMaxFileSize = (lMaxFileSizeProp != null) ? lMaxFileSizeProp.getLong(0) : 0;
		if ((lMaxFileSizeProp != null) && (lMaxFileSize < 0))
		{
			aVerification.add(new PropVerificationError("maxFileSize", PropVerificationError.Severity.ERROR, "Maximum file size", lMaxFileSizeProp,
				"Maximum file size (" + lMaxFileSize + ") cannot be negative", "DeleteProperty"));
		}

		LongProp lMaxTotalSizeProp = getProp("maxTotalSize", LongProp.class);
		long lMaxTotalSize = (lMaxTotalSizeProp != null) ? lMaxTotalSizeProp.getLong(0) : 0;
		if ((lMaxTotalSizeProp != null) && (lMaxTotalSize < 0))
		{
			aVerification.add(new PropVerificationError("maxTotalSize", PropVerificationError.Severity.ERROR, "Maximum total size", lMaxTotalSizeProp,
				"Maximum total size (" + lMaxTotalSize + ") cannot be negative", "DeleteProperty"));
		}

		BoolProp lMultipleProp = getProp("multiple", BoolProp.class);
		// Only a multiple explicitly set to false triggers this warning, since an absent property
		// means true.
		if ((lMultipleProp != null) && !lMultipleProp.getBool(true) && (lMaxFilesProp != null) && (lMaxFiles > 1))
		{
			aVerification.add(new PropVerificationError("multiple", PropVerificationError.Severity.WARNING, "Maximum number of files", lMaxFilesProp,
				"Maximum number of files (" + lMaxFiles + ") has no effect: the component takes one file",
				"DeleteProperty"));
		}

		if ((lMaxTotalSizeProp != null) && (lMaxFileSizeProp != null) && (lMaxTotalSize > 0) && (lMaxFileSize > 0) && (lMaxTotalSize < lMaxFileSize))
		{
			aVerification.add(new PropVerificationError("total", PropVerificationError.Severity.WARNING, "Maximum total size", lMaxTotalSizeProp,
				"Maximum total size (" + lMaxTotalSize + ") is smaller than the maximum file size (" + lMaxFileSize + ")",
				"DeleteProperty"));
		}

		StringProp lAcceptProp = getProp("accept", StringProp.class);
		String lAccept = (lAcceptProp != null) ? lAcceptProp.getString("") : "";
		String lAcceptMessage = checkAccept(lAccept);
		if ((lAcceptProp != null) && (lAcceptMessage != null))
		{
			aVerification.add(new PropVerificationError("accept", PropVerificationError.Severity.ERROR, "Accepted types", lAcceptProp,
				lAcceptMessage, "DeleteProperty"));
		}

		IntProp lCaptureProp = getProp("capture", IntProp.class);
		if (lCaptureProp != null)
		{
			int lCapture = lCaptureProp.getInt(0);
			if ((lCapture < CAPTURE_NONE) || (lCapture > CAPTURE_FRONT))
			{
				aVerification.add(new PropVerificationError("capture", PropVerificationError.Severity.ERROR, "Camera", lCaptureProp,
					"Camera (" + lCapture + ") value range is 0 to 2", "DeleteProperty"));
			}
			else if ((lCapture != CAPTURE_NONE) && (lAcceptMessage == null) && !isMediaAccept(normalizeTypes(lAccept)))
			{
				aVerification.add(new PropVerificationError("camera", PropVerificationError.Severity.WARNING, "Camera", lCaptureProp,
					"Camera has no effect: the accepted types admit neither an image nor a video",
					"DeleteProperty"));
			}
		}

		// Errors and warnings are only added to the verification. The result is false only when
		// super.verify fails.
		return true;
	}

//- Ecouteur d'envoi --------------------------------------------------------


	/**
	 * L'écouteur des événements d'envoi attaché à l'API gyroscopique.
	 */
	private final class UploadListener implements IFileUploadListener
	{
		/** Le composant. */
		final UIFileUpload owner;

		private UploadListener()
		{
			owner = UIFileUpload.this;
		}

		@Override
		public void onReserved(IUploadReservation aReservation)
		{
			owner.notifyListeners(aListener -> aListener.onReserved(owner, aReservation),
				createEvent(UIUploadEvent.Type.RESERVED, aReservation, null, null, 0, 0));
		}

		@Override
		public void onFileStarted(IUploadReservation aReservation, IUploadFile aFile)
		{
			owner.notifyListeners(aListener -> aListener.onFileStarted(owner, aFile),
				createEvent(UIUploadEvent.Type.FILE_STARTED, aReservation, aFile, null, 0, 0));
		}

		@Override
		public void onFileProgress(IUploadReservation aReservation, IUploadFile aFile, long aReceivedBytes, long aSize)
		{
			owner.notifyListeners(aListener -> aListener.onFileProgress(owner, aFile, aReceivedBytes, aSize),
				createEvent(UIUploadEvent.Type.FILE_PROGRESS, aReservation, aFile, null, aReceivedBytes, aSize));
		}

		@Override
		public void onFilePaused(IUploadReservation aReservation, IUploadFile aFile, String aReason)
		{
			owner.notifyListeners(aListener -> aListener.onFilePaused(owner, aFile, aReason),
				createEvent(UIUploadEvent.Type.FILE_PAUSED, aReservation, aFile, aReason, 0, 0));
		}

		@Override
		public void onFileResumed(IUploadReservation aReservation, IUploadFile aFile)
		{
			owner.notifyListeners(aListener -> aListener.onFileResumed(owner, aFile),
				createEvent(UIUploadEvent.Type.FILE_RESUMED, aReservation, aFile, null, 0, 0));
		}

		@Override
		public void onFileCompleted(IUploadReservation aReservation, IUploadedFile aFile)
		{
			owner.notifyListeners(aListener -> aListener.onFileCompleted(owner, aFile),
				createEvent(UIUploadEvent.Type.FILE_COMPLETED, aReservation, aFile, null, 0, 0));
		}

		@Override
		public void onFileFailed(IUploadReservation aReservation, IUploadFile aFile, String aReason)
		{
			owner.notifyListeners(aListener -> aListener.onFileFailed(owner, aFile, aReason),
				createEvent(UIUploadEvent.Type.FILE_FAILED, aReservation, aFile, aReason, 0, 0));
		}

		@Override
		public void onFileCancelled(IUploadReservation aReservation, IUploadFile aFile, String aReason)
		{
			owner.notifyListeners(aListener -> aListener.onFileCancelled(owner, aFile, aReason),
				createEvent(UIUploadEvent.Type.FILE_CANCELLED, aReservation, aFile, aReason, 0, 0));
		}

		@Override
		public void onReservationClosed(IUploadReservation aReservation)
		{
			// The ID is removed before the notification, so getReservationIDs called from
			// onUploadFinished no longer lists this reservation.
			var lReservationIDs = owner.reservationIDs;
			if (lReservationIDs != null)
				lReservationIDs.remove(aReservation.getID());

			owner.notifyListeners(aListener -> aListener.onUploadFinished(owner, aReservation),
				createEvent(UIUploadEvent.Type.FINISHED, aReservation, null, null, 0, 0));
		}

		/**
		 * Byte counts are non-zero only for FILE_PROGRESS; every other callback passes 0 and 0.
		 */
		private UIUploadEvent createEvent(UIUploadEvent.Type aType, IUploadReservation aReservation, IUploadFile aFile, String aReason, long aReceivedBytes, long aSize)
		{
			return new UIUploadEvent(owner, aType, aReservation, aFile, aReason, aReceivedBytes, aSize);
		}
	}
}
