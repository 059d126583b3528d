/*
 * Wraps another Jetty RequestLog and hides parameter values before an entry reaches it. log()
 * masks the query of the request URI and the query part of the Referer header; when neither
 * changes, the original request goes through, otherwise a Request.Wrapper supplies the masked URI
 * and headers. Listed names get their value replaced by MASK, reconnect values go through
 * SessionID.maskID, and names are matched after percent-decoding and lower-casing.
 */
package com.galvedor.jetty;

import com.galvedor.comm.session.SessionID;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

/**
 * Jetty {@link RequestLog} decorator that masks sensitive query parameters and reconnect IDs in
 * the request URI and the Referer header before the entry is written, while forwarding other
 * requests unchanged.
 */
public class MaskingRequestLog extends ContainerLifeCycle implements RequestLog {

	public static final String			MASK			= "***";

	/**
	 * Compared against normalized names, so Password or PW in a query match too.
	 */
	private static final Set<String>	MASKED_NAMES	= Set.of("pw", "password", "prt", "v",
			"epw", "hash", "rt");

	private final RequestLog			delegate;

	public MaskingRequestLog(RequestLog delegate) {
		this.delegate = Objects.requireNonNull(delegate);
		// Added as a managed bean, so the delegate is started and stopped together with this log.
		addBean(delegate, true);
	}

	@Override
	public void log(Request request, Response response) {
		HttpURI uri = request.getHttpURI();
		String query = uri.getQuery();
		String maskedQuery = maskQuery(query);
		String referer = request.getHeaders().get(HttpHeader.REFERER);
		String maskedReferer = maskURL(referer);
		// maskQuery and maskURL return the input itself when nothing matched, so equality tells
		// whether any masking happened.
		boolean queryChanged = !Objects.equals(query, maskedQuery);
		boolean refererChanged = !Objects.equals(referer, maskedReferer);
		if (!queryChanged && !refererChanged) {
			delegate.log(request, response);
			return;
		}

		HttpURI maskedUri = queryChanged
				? HttpURI.build(uri).query(maskedQuery).asImmutable()
				: uri;
		HttpFields headers = request.getHeaders();
		HttpFields maskedHeaders = refererChanged
				? HttpFields.build(headers).put(HttpHeader.REFERER, maskedReferer).asImmutable()
				: headers;

		delegate.log(new Request.Wrapper(request) {
			@Override
			public HttpURI getHttpURI() {
				return maskedUri;
			}

			@Override
			public HttpFields getHeaders() {
				return maskedHeaders;
			}
		}, response);
	}

	/**
	 * For example user=a&pw=secret&x=1 becomes user=a&pw=***&x=1. sb stays null until the first
	 * match, written marks how much of the input is already copied, and the tail after the last
	 * masked value is appended at the end. Parameters without = are left alone, and an empty value
	 * such as pw= still becomes pw=***.
	 */
	public static String maskQuery(String query) {
		if (query == null || query.indexOf('=') < 0) {
			return query;
		}
		StringBuilder sb = null;
		int written = 0;
		int len = query.length();
		int parameterStart = 0;
		while (parameterStart < len) {
			int parameterEnd = query.indexOf('&', parameterStart);
			if (parameterEnd < 0) {
				parameterEnd = len;
			}
			int equalsIndex = query.indexOf('=', parameterStart);
			// The = found may belong to a later parameter, so it only counts when it lies before
			// this parameter's &.
			if (equalsIndex >= 0 && equalsIndex < parameterEnd) {
				String name = normalizeName(query.substring(parameterStart, equalsIndex));
				if (MASKED_NAMES.contains(name)) {
					if (sb == null) {
						sb = new StringBuilder(len);
					}
					sb.append(query, written, equalsIndex + 1).append(MASK);
					written = parameterEnd;
				} else if ("reconnect".equals(name)) {
					if (sb == null) {
						sb = new StringBuilder(len);
					}
					sb.append(query, written, equalsIndex + 1)
							.append(SessionID.maskID(query.substring(equalsIndex + 1, parameterEnd)));
					written = parameterEnd;
				}
			}
			parameterStart = parameterEnd + 1;
		}
		return sb == null ? query : sb.append(query, written, len).toString();
	}

	public static String maskURL(String urlAndRef) {
		// Only the part between ? and # is masked; for example /p?pw=x#f becomes /p?pw=***#f, and
		// a null or query-less URL is returned unchanged.
		int queryIndex = urlAndRef != null ? urlAndRef.indexOf('?') : -1;
		if (queryIndex < 0) {
			return urlAndRef;
		}
		int refIndex = urlAndRef.indexOf('#', queryIndex);
		String query = refIndex < 0
				? urlAndRef.substring(queryIndex + 1)
				: urlAndRef.substring(queryIndex + 1, refIndex);
		String maskedQuery = maskQuery(query);
		if (maskedQuery.equals(query)) {
			return urlAndRef;
		}
		return urlAndRef.substring(0, queryIndex + 1) + maskedQuery
				+ (refIndex < 0 ? "" : urlAndRef.substring(refIndex));
	}

	public static boolean isMaskedName(String name) {
		return MASKED_NAMES.contains(normalizeName(name));
	}

	private static String normalizeName(String name) {
		// Decodes only when a % is present; malformed encoding keeps the raw name, which is still
		// lower-cased.
		if (name.indexOf('%') >= 0) {
			try {
				name = URLDecoder.decode(name, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// Keep the original name for malformed percent encoding.
			}
		}
		return name.toLowerCase(Locale.ROOT);
	}
}
