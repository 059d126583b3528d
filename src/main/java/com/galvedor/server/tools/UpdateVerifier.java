package com.galvedor.server.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The package integrity verifier of a server update. It relies on the Java platform:
 * {@link JarFile signature verification}, the {@link CodeSigner code signers} and
 * {@link CertPathValidator PKIX validation} of the signer's certificate chain against the trust anchors.
 *
 * <p>At most two keys are pinned. A package whose signer is not one of the keys pinned by this
 * build is refused, the administrator must download a newer build which knows the new certificate.
 * Every signed entry must be signed by the same chain, and no unsigned entry may sit beside signed ones.</p>
 *
 * <p>The build of a package is the version of its server jar ({@code lib/com.galvedor.standardserver-*.jar}).
 * A package is installable only if its build is strictly newer than the installed one, unless the
 * downgrade is explicitly allowed ({@code -allowDowngrade}).</p>
 */
public final class UpdateVerifier
{
	/** The top-level directories a server distribution must hold. */
	public static final String[] TOP_LEVEL = {"apps", "bin", "conf", "db", "demos", "lib", "root", "jdbc-drivers", "legal"};

	/** The server module jar of the distribution: the build module declared by a server update. */
	public static final Pattern SERVER_JAR =
		Pattern.compile("lib/com\\.galvedor\\.standardserver-([0-9]+(?:\\.[0-9]+)*)\\.jar");

	/**
	 * The room an update needs on the filesystem holding the installation, expressed as multiples of
	 * the size of the distribution.
	 */
	static final long ROOM_FACTOR = 3;

	/**
	 * The outcome of the verification: the package is accepted only if {@link #ok} is true,
	 * a {@link #reason} telling the administrator what went wrong otherwise.
	 */
	public record Result(boolean ok, String reason, String build, String signer, boolean signed, Date timestamp, int entries, List<String> warnings,
		String flavour)
	{
		/** A result without a known flavour. */
		public Result(boolean ok, String reason, String build, String signer, boolean signed, Date timestamp, int entries, List<String> warnings)
		{
			this(ok, reason, build, signer, signed, timestamp, entries, warnings, null);
		}
	}

	/**
	 * @param pinned         the public keys the vendor pins (the signing certificates containing
	 *                       them must also validate to the {@code anchors}); at most two
	 * @param anchors        the trusted roots
	 * @param currentBuild   the build module installed, downgrade guard ; null = unknown version
	 * @param allowDowngrade true so an older package may be installed
	 * @param allowUnsigned  true so an unsigned package may be installed
	 */
	public UpdateVerifier(Collection<PublicKey> pinned, Collection<TrustAnchor> anchors, String currentBuild, boolean allowDowngrade,
		boolean allowUnsigned)
	{
		this(pinned, anchors, currentBuild, null, allowDowngrade, allowUnsigned);
	}

	/**
	 * @param pinned           the public keys the vendor pins (the signing certificates containing
	 *                         them must also validate to the {@code anchors}); at most two
	 * @param anchors          the trusted roots (see {@link #jdkTrustAnchors()})
	 * @param currentBuild     the build module installed, downgrade guard ; null = unknown version
	 * @param installedFlavour the flavour of the installation updated; null = no flavour check
	 * @param allowDowngrade   true so an older package may be installed
	 * @param allowUnsigned    true so an unsigned package (or a signed one without a pinned key) may be installed
	 */
	public UpdateVerifier(Collection<PublicKey> pinned, Collection<TrustAnchor> anchors, String currentBuild, String installedFlavour,
		boolean allowDowngrade, boolean allowUnsigned)
	{
		if (pinned.size() > 2) throw new IllegalArgumentException("At most two keys are pinned: " + pinned.size());
		this.pinned = new HashSet<PublicKey>(pinned);
		this.anchors = new HashSet<TrustAnchor>(anchors);
		this.currentBuild = currentBuild;
		this.installedFlavour = installedFlavour;
		this.allowDowngrade = allowDowngrade;
		this.allowUnsigned = allowUnsigned;
	}

	/** The trust anchors of the running JVM's {@code cacerts}. */
	public static Set<TrustAnchor> jdkTrustAnchors() throws IOException
	{
		File f = new File(System.getProperty("java.home"), "lib/security/cacerts");
		return trustAnchors(f, "changeit".toCharArray());
	}

	/** The trust anchors of any JKS/PKCS12 trust store. */
	public static Set<TrustAnchor> trustAnchors(File file, char[] password) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			KeyStore ks = KeyStore.getInstance(file.getName().toLowerCase().endsWith(".p12") ? "PKCS12" : KeyStore.getDefaultType());
			ks.load(in, password);
			Set<TrustAnchor> out = new LinkedHashSet<TrustAnchor>();
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
			{
				Certificate c = ks.getCertificate(e.nextElement());
				if (c instanceof X509Certificate x) out.add(new TrustAnchor(x, null));
			}
			return out;
		} catch (IOException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new IOException("Cannot read the trust store " + file + ": " + e, e);
		}
	}

	/** The public keys of every PEM certificate of a text of concatenated certificates. */
	public static List<PublicKey> pinnedKeys(String pem) throws IOException
	{
		List<PublicKey> keys = new ArrayList<PublicKey>();
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Matcher m = Pattern.compile("-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL).matcher(pem);
			while (m.find())
			{
				byte[] der = Base64.getMimeDecoder().decode(m.group(1).trim());
				Certificate c = cf.generateCertificate(new ByteArrayInputStream(der));
				keys.add(c.getPublicKey());
			}
			return keys;
		} catch (Exception e)
		{
			throw new IOException("Cannot read the pinned certificates: " + e, e);
		}
	}

	/** The build module actually installed, read from {@code lib/}: the unique server jar (null if absent or not unique). */
	public static String installedBuild(File install)
	{
		File[] jars = new File(install, "lib").listFiles();
		String found = null;
		if (jars != null) for (File f : jars)
		{
			Matcher m = SERVER_JAR.matcher("lib/" + f.getName());
			if (!m.matches()) continue;
			if (found != null) return null; // several server jars: no codified version
			found = m.group(1);
		}
		return found;
	}

	/** Compares two dotted numeric builds field by field (build numbers, not semantic versions). */
	public static int compareBuilds(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
			long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
			if (va != vb) return va < vb ? -1 : 1;
		}
		return 0;
	}

	/** The reason to refuse an entry name of a package; null if it is clean. */
	public static String unsafeEntry(String name)
	{
		if (name.isEmpty()) return "empty name";
		if (name.startsWith("/") || name.startsWith("\\")) return "absolute path";
		if (name.length() > 1 && name.charAt(1) == ':') return "drive letter";
		if (name.indexOf('\\') >= 0) return "backslash";
		if (name.indexOf('\u0000') >= 0) return "NUL character";
		for (String seg : name.split("/"))
			if (seg.equals("..")) return "parent directory";
		return null;
	}

	/** Verifies a package against the pinned keys, the trust anchors and the installed build. */
	public Result verify(File pkg, File install)
	{
		List<String> warnings = new ArrayList<String>();
		if (!pkg.isFile())
			return new Result(false, "The package is not a file: " + pkg, null, null, false, null, 0, warnings);
		long size = pkg.length();
		if (size < 1024) return new Result(false, "The package is too small to be a distribution: " + size + " bytes", null, null, false, null, 0, warnings);
		if (install != null)
		{
			long usable = install.getUsableSpace();
			long needed = ROOM_FACTOR * size;
			if (usable > 0 && usable < needed)
				return new Result(false, "Not enough free disk space for the stage and the rollback copy: " + usable + " bytes free, " + needed + " needed",
					null, null, false, null, 0, warnings);
		}
		// one pass over the jar: reading each entry checks its digest against the signed manifest,
		// and the unsafe names are refused before they are read
		int count = 0;
		String build = null, flavour = null;
		int serverJars = 0;
		Set<String> tops = new HashSet<String>();
		CodeSigner[] chain = null; // the signing chain of the distribution: the first signed entry
		boolean anyUnsigned = false;
		try (JarFile jar = new JarFile(pkg, true))
		{
			byte[] buf = new byte[65536];
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
			{
				JarEntry entry = e.nextElement();
				String name = entry.getName();
				String unsafe = unsafeEntry(name);
				if (unsafe != null) return new Result(false, "Refused entry \"" + name + "\": " + unsafe, build, null, false, null, count, warnings);
				if (entry.isDirectory()) continue;
				Matcher m = SERVER_JAR.matcher(name);
				boolean serverJar = m.matches();
				try (InputStream in = jar.getInputStream(entry))
				{
					if (serverJar) flavour = DistributionFlavour.named(DistributionFlavour.readServerJar(in));
					else while (in.read(buf) >= 0) {}
				} catch (SecurityException x)
				{
					return new Result(false, "Entry \"" + name + "\" was altered after the package was signed: " + x.getMessage(), build, null, false, null, count, warnings);
				}
				count++;
				int slash = name.indexOf('/');
				if (slash > 0) tops.add(name.substring(0, slash));
				if (serverJar)
				{
					serverJars++;
					build = m.group(1);
				}
				if (isSignatureFile(name)) continue; // the signature files are not themselves signed
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null || signers.length == 0)
				{
					anyUnsigned = true;
					if (chain != null) return new Result(false, "Entry \"" + name + "\" is not signed while others are: an entry added after the signing",
						build, null, false, null, count, warnings);
					continue;
				}
				if (anyUnsigned) return new Result(false, "Entry \"" + name + "\" is signed while an earlier one is not",
					build, null, false, null, count, warnings);
				if (chain == null) chain = signers;
				else if (!sameSigner(chain, signers)) return new Result(false, "Entry \"" + name
					+ "\" is signed by another chain than the first entry: a package must be signed by one chain", build, null, false, null, count, warnings);
			}
		} catch (SecurityException e)
		{
			return new Result(false, "The package's signature is invalid: " + e.getMessage(), build, null, false, null, count, warnings);
		} catch (IOException e)
		{
			return new Result(false, "The package cannot be read (truncated or not a jar): " + e.getMessage(), build, null, false, null, count, warnings);
		}
		if (count == 0) return new Result(false, "The package holds no file", null, null, false, null, 0, warnings);
		for (String top : TOP_LEVEL)
			if (!tops.contains(top))
				return new Result(false, "The package has no top-level directory \"" + top + "\": not a server distribution (found " + tops + ")",
					build, null, chain != null, null, count, warnings);
		if (serverJars != 1)
			return new Result(false, "The package holds " + serverJars + " server jars (lib/com.galvedor.standardserver-*.jar), expected exactly one",
				build, null, chain != null, null, count, warnings);
		if (installedFlavour != null && !installedFlavour.equals(flavour))
			return new Result(false, "The package is the " + flavour + " flavour and this installation the " + installedFlavour
				+ " flavour: a package updates an installation of its own flavour only (" + DistributionFlavour.describe(flavour) + "; "
				+ DistributionFlavour.describe(installedFlavour) + ")", build, null, chain != null, null, count, warnings, flavour);
		// an unknown installed build cannot be compared: a warning, no refusal
		if (currentBuild != null)
		{
			int cmp = compareBuilds(build, currentBuild);
			if (cmp <= 0)
			{
				if (!allowDowngrade)
					return new Result(false, "The package's build " + build + " is not newer than the installed " + currentBuild
						+ " (a downgrade needs the offline flag -allowDowngrade)", build, null, chain != null, null, count, warnings, flavour);
				warnings.add("Downgrade allowed by the offline flag: " + currentBuild + " -> " + build);
			}
		} else warnings.add("The installed build is unknown: no version check");
		if (chain == null)
		{
			if (!allowUnsigned)
				return new Result(false, "The package is not signed. A signed server installs signed packages only"
					+ (pinned.isEmpty() ? "; this server is an unsigned build and needs the start option -allowUnsignedUpdate true (never in production)" : ""),
					build, null, false, null, count, warnings, flavour);
			warnings.add("Unsigned package accepted: the server was started with -allowUnsignedUpdate true");
			return new Result(true, null, build, null, false, null, count, warnings, flavour);
		}
		// meme chaine signee partout (verifie ci-dessus) : on raisonne d'un coup sur le premier signeur
		CodeSigner signer = chain[0];
		List<? extends Certificate> certs = signer.getSignerCertPath().getCertificates();
		if (certs.isEmpty() || !(certs.get(0) instanceof X509Certificate leaf))
			return new Result(false, "The signer has no X.509 certificate", build, null, true, null, count, warnings, flavour);
		String subject = leaf.getSubjectX500Principal().getName();
		Date timestamp = signer.getTimestamp() != null ? signer.getTimestamp().getTimestamp() : null;
		if (pinned.isEmpty())
		{
			if (!allowUnsigned)
				return new Result(false, "This server is an unsigned build and pins no signer: it cannot verify a signed package. Install a signed build"
				            + " of the server, or start it with -allowUnsignedUpdate true (never in production)", build, subject, true, timestamp,
				            count, warnings, flavour);
			warnings.add("Signed package accepted without a pin: the server was started with -allowUnsignedUpdate true");
			return new Result(true, null, build, subject, true, timestamp, count, warnings, flavour);
		}
		if (!pinned.contains(leaf.getPublicKey()))
			return new Result(false, "The package is signed by a certificate this build does not know (" + subject + "). The administrator MUST download"
				            + " a newer build of the server, which knows the new certificate; this build cannot install the package", build, subject, true, timestamp,
				            count, warnings, flavour);
		// la clef est pinnee, il reste la validation du chemin PKIX
		try
		{
			CertPathValidator v = CertPathValidator.getInstance("PKIX");
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false); // pas de verification de revocation
			if (timestamp != null) params.setDate(timestamp); //  signature timestampee : le certificat peut etre expire
			else warnings.add("The signature carries no timestamp: the chain is validated at today's date");
			CertPath path = signer.getSignerCertPath();
			v.validate(path, params);
		} catch (Exception e)
		{
			return new Result(false, "The signer's certificate chain does not validate to a trusted root (" + subject + "): " + e.getMessage(),
				build, subject, true, timestamp, count, warnings, flavour);
		}
		return new Result(true, null, build, subject, true, timestamp, count, warnings, flavour);
	}

	/** True for the files of the signature (META-INF/MANIFEST.MF, *.SF, *.RSA, *.DSA, *.EC) : exempted of the coverage. */
	static boolean isSignatureFile(String name)
	{
		if (!name.startsWith("META-INF/") || name.indexOf('/', 9) >= 0) return false;
		String upper = name.substring(9).toUpperCase();
		return upper.equals("MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
	}

	/** Same signers: same certificate paths, entry by entry. */
	private static boolean sameSigner(CodeSigner[] a, CodeSigner[] b)
	{
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++)
		{
			List<? extends Certificate> ca = a[i].getSignerCertPath().getCertificates();
			List<? extends Certificate> cb = b[i].getSignerCertPath().getCertificates();
			if (!ca.equals(cb)) return false;
		}
		return true;
	}

	private final Set<PublicKey> pinned;
	private final Set<TrustAnchor> anchors;
	private final String currentBuild;
	private final String installedFlavour;
	private final boolean allowDowngrade;
	private final boolean allowUnsigned;
}
