package com.galvedor.server.push.engine.transport;

import com.galvedor.ILog;
import com.galvedor.prop.PushProps;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.DeliveryUrgency;
import com.galvedor.push.PushTransport;
import com.galvedor.push.VAPIDKeys;
import com.galvedor.server.push.engine.AppPushConfigs;
import com.galvedor.server.push.engine.PushMessage;
import com.galvedor.server.push.engine.ServerPushKeys;
import com.galvedor.server.push.engine.store.SubscriptionRecord;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/// The VAPID web transport (RFC 8292) that carries Web Push end to end: the payload is
/// encrypted for the subscribing browser (RFC 8291) and POSTed to the push service named
/// by the subscription's endpoint, signed with the calling application's own key pair.
///
/// HTTP goes through the shared Jetty `HttpClient`; the encrypted body is sent as binary
/// `application/octet-stream` content.
public final class VapidTransport implements IPushTransport{

    /// The `Topic` rule (RFC 8030 §5.4): at most 32 characters from the URL-safe
    /// base64 alphabet `[A-Za-z0-9_-]`. Only a `tag` option matching it becomes the
    /// `Topic` header; any other tag is simply not sent.
    private static final Pattern TAG_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    private final HttpClient httpClient;
    private final AppPushConfigs appConfigs;

    /// Per application: `'+'` (the secrets store holds the private half of the public key)
    /// or `'-'`, followed by the fingerprint of the key pair that verdict was computed for.
    private final Map<String, String> keyPairMatchCache=new ConcurrentHashMap<>();
    /// Applications whose missing `VSubject` already raised the warning; an application
    /// leaves the set again once it has a subject.
    private final Set<String> subjectWarned=ConcurrentHashMap.newKeySet();

    // ─────────────────────────────────────────────────────────────────────────────────
    // Construction
    // ─────────────────────────────────────────────────────────────────────────────────

    /// @param httpClient the Jetty client used for the POSTs
    /// @param appConfigs the machine's application configurations — supplies the per
    ///                   application VAPID key pair
    public VapidTransport(HttpClient httpClient,AppPushConfigs appConfigs){
        this.httpClient=httpClient;
        this.appConfigs=appConfigs;
    }

    @Override
    public PushTransport getKind(){
        return PushTransport.VAPID;
    }

    /// `CONFIGURED` only when the application has a valid VAPID key pair **and** the
    /// private key held for it is the pair of its public key.
    ///
    /// The subject plays no part in the verdict: a missing `VSubject` picks up a default
    /// at send time (`vapidSubjectFor(...)`).
    @Override
    public TransportState getState(String appId){
        PushProps props=appConfigs.get(appId);
        if(props==null)
            return TransportState.notConfigured("application '"+appId+"' has no push configuration (.iiziPush)");
        String vapidPublic=props.getPublicVAPIDKey();
        String vapidPrivate=props.getPrivateVAPIDKey();
        if(vapidPublic==null || vapidPublic.isEmpty() || vapidPrivate==null || vapidPrivate.isEmpty())
            return TransportState.notConfigured("application '"+appId+"' has no VAPID key pair");
        // validated here so that a malformed key yields this reason instead of a
        // failure in the signer
        String invalid=VAPIDKeys.validatePublicKey(vapidPublic);
        if(invalid==null)
            invalid=VAPIDKeys.validatePrivateKey(vapidPrivate);
        if(invalid!=null)
            return TransportState.notConfigured("application '"+appId+"' VAPID key pair is invalid: "+invalid);
        if(!checkKeyPair(appId,vapidPublic,vapidPrivate))
            return TransportState.notConfigured(
                    "application '"+appId+"' VAPID private key in the secrets store is not the pair of its public key (VPubKey)");
        return TransportState.CONFIGURED;
    }

    /// Whether the secrets store holds the private half of `vapidPublic` — computed once per
    /// application per key pair fingerprint and cached. A mismatch is logged when it is
    /// first seen, not on every call.
    private
    boolean checkKeyPair(String appId,String vapidPublic,String vapidPrivate){
        String fingerprint=VAPIDKeys.fingerprint(vapidPublic)+'/'+sha256Hex(vapidPrivate);
        String cached=keyPairMatchCache.get(appId);
        if(cached!=null && cached.substring(1).equals(fingerprint))
            return cached.charAt(0)=='+';

        boolean matches=ServerPushKeys.isMatchingPair(vapidPublic,vapidPrivate);
        keyPairMatchCache.put(appId,(matches?'+':'-')+fingerprint);
        if(!matches && (cached==null || cached.charAt(0)=='+'))
            ILog.SEVERE(getClass(),"Push Notification: the VAPID private key this machine's secrets store holds for application '"
                    +appId+"' is not the pair of the application's public key (VPubKey in .iiziPush): "
                    +"VAPID for '"+appId+"' is off until the store holds the pair - "
                    +"press Generate on the Designer's Push page, or import the application's secrets with iizi-secrets");
        return matches;
    }

    private static
    String sha256Hex(String s){
        try{
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                                         .digest(s.getBytes(StandardCharsets.UTF_8)));
        }catch(NoSuchAlgorithmException e){
            throw new InternalError("SHA-256 is missing",e);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────────
    // Send
    // ─────────────────────────────────────────────────────────────────────────────────

    /// Encrypts `message` for `record`'s subscription, signs a VAPID JWT for the push
    /// service's endpoint with the application's VAPID key pair and POSTs — exactly one
    /// request.
    ///
    /// `defaultTtl` is in milliseconds and is sent as the `TTL` header in whole seconds
    /// (never negative).
    ///
    /// A `tag` option that matches the `Topic` alphabet becomes the `Topic` header;
    /// anything else simply sends no `Topic`.
    @Override
    public TransportResult send(SubscriptionRecord record,PushMessage message,long defaultTtl,DeliveryUrgency urgency){

        AppPushConfigs.Signer signer=appConfigs.signer(record);
        if(signer.isMismatch())
            return TransportResult.of(DeliveryOutcome.KEY_MISMATCH,0,signer.mismatch());
        TransportState state=getState(signer.appId());
        if(!state.configured())
            return TransportResult.of(DeliveryOutcome.TRANSPORT_NOT_CONFIGURED,0,signer.explain(state.reason()));

        // endpoint, p256dh (receiver public key) and auth (authentication secret) from
        // the stored PushSubscription JSON
        String audience;
        byte[] p256dh,auth;
        try{
            JSONObject subJson=new JSONObject(record.subId());
            audience=subJson.getString("endpoint");
            JSONObject keys=subJson.getJSONObject("keys");
            p256dh=decodeUrlBase64(keys.getString("p256dh"));
            auth=decodeUrlBase64(keys.getString("auth"));
        }catch(JSONException | IllegalArgumentException e){
            return TransportResult.of(DeliveryOutcome.ENDPOINT_STALE,0,"stored subscription is not a PushSubscription JSON: "+e.getMessage());
        }

        PushProps props=appConfigs.get(signer.appId());
        byte[] body;
        String authorization;
        try{
            byte[] plaintext=message.toWireBytes();
            if(plaintext.length>WebPushEncryptor.MAX_PLAINTEXT)
                return TransportResult.of(DeliveryOutcome.TRANSPORT_REJECTED,0,
                        "payload is "+plaintext.length+" bytes, the Web Push maximum is "+WebPushEncryptor.MAX_PLAINTEXT);
            body=WebPushEncryptor.encrypt(plaintext,p256dh,auth);

            java.security.interfaces.ECPrivateKey privKey=P256Keys.loadPrivateKey(props.getPrivateVAPIDKey());
            byte[] pubRaw=java.util.Base64.getUrlDecoder().decode(props.getPublicVAPIDKey());
            authorization=VapidJwt.authorization(audience,vapidSubjectFor(props,signer.appId()),privKey,pubRaw);
        }catch(IllegalArgumentException e){
            // invalid subscription keys are a stale client registration
            return TransportResult.of(DeliveryOutcome.ENDPOINT_STALE,0,"subscription keys are invalid: "+e.getMessage());
        }catch(Exception e){
            ILog.SEVERE(getClass(),"Web Push encryption or signing failed for "+record.spoolKey(),e);
            return TransportResult.of(DeliveryOutcome.TRANSPORT_REJECTED,0,"encryption or signing failed: "+e);
        }

        String ttl=Long.toString(Math.max(0L,defaultTtl/1000L));
        // FAST maps to "high", DONT_CARE to "low", everything else to "normal"
        String urgencyHeader=(urgency==DeliveryUrgency.FAST)?"high":((urgency==DeliveryUrgency.DONT_CARE)?"low":"normal");
        String topic=message.getOptionString("tag");
        boolean sendTopic=((topic!=null) && TAG_PATTERN.matcher(topic).matches());
        try{
            ContentResponse response=httpClient.newRequest(audience).method(HttpMethod.POST)
                    .headers( headers -> {
                         headers.put("TTL",ttl);
                         headers.put("Urgency",urgencyHeader);
                         headers.put("Content-Encoding","aes128gcm");
                         headers.put("Authorization",authorization);
                         if(sendTopic)
                             headers.put("Topic",topic);
                     }).body(new BytesRequestContent("application/octet-stream",body))
                     .timeout(30L,TimeUnit.SECONDS).send();

            return toTransportResult(response.getStatus(),response.getHeaders().get("Retry-After"),response.getContentAsString());
        }catch(Exception e){
            // a 401 the client raised as an exception is still a push service answer,
            // not an unreachable service
            ContentResponse redirect=findUnauthorizedResponse(e);
            if(redirect!=null)
                return toTransportResult(redirect.getStatus(),redirect.getHeaders().get("Retry-After"),redirect.getContentAsString());
            // any other transport failure is treated as temporary: the spool retries
            return new TransportResult(DeliveryOutcome.SPOOLED,0,"push service unreachable: "+e,0L);
        }
    }

    /// The point of contact for a VAPID JWT's `sub` claim (RFC 8292 §2.1). Apple's push
    /// service refuses notifications without one, so an empty `VSubject` is replaced: an
    /// application falls back to the server's own `[server]` `VSubject` (the `"*"`
    /// configuration) and, failing that, to a built-in default address. A configured one
    /// travels verbatim.
    ///
    /// A missing subject is warned about once per `appId` until the application has one.
    String vapidSubjectFor(PushProps props,String appId){
        String subject=props.getVAPIDSubject();
        if(subject!=null && !subject.isBlank()){
            subjectWarned.remove(appId);
            return subject.strip();
        }
        boolean serverKeys="*".equals(appId);
        subject=null;
        if(!serverKeys){
            PushProps server=appConfigs.get("*");
            String serverSubject=(server!=null)?server.getVAPIDSubject():null;
            if(serverSubject!=null && !serverSubject.isBlank())
                subject=serverSubject.strip();
        }
        boolean fallback=(subject==null);
        String source=fallback?"the default":"the server's own [server] VSubject";
        if(subject==null)
            subject="https://support.example";
        if(subjectWarned.add(appId))
            ILog.WARNING(getClass(),"Push Notification: "
                    +(serverKeys ? "the server's own '*' configuration has no VAPID Subject "
                                   +"(VSubject in the [server] section of the push credentials file)"
                                 : "application '"+appId+"' has no VAPID Subject (VSubject on the Designer's Push page)")
                    +": Apple's push service refuses notifications without a subject, so "+source+" is sent in its place: "+subject);
        return subject;
    }

    /// Looks through `failure` and up to eight levels of its causes for an
    /// `HttpResponseException`; the first one found yields its response if that is a
    /// `ContentResponse` with status `401`, otherwise `null`.
    static
    ContentResponse findUnauthorizedResponse(Throwable failure){
        Throwable t=failure;
        for(int depth=0;t!=null && depth<8;depth++,t=t.getCause())
            if(t instanceof HttpResponseException rx)
                return ((rx.getResponse() instanceof ContentResponse response) && (response.getStatus()==HttpStatus.UNAUTHORIZED_401))
                        ? response
                        : null;
        return null;
    }

    /// Maps one POST's status to a delivery outcome: 201/200/202 delivered, 404/410
    /// stale endpoint, 429/5xx temporary (the push service's `Retry-After` becomes the
    /// resend delay), anything else rejected. The push service's response body, when
    /// present, joins the status in the detail.
    static
    TransportResult toTransportResult(int status,String retryAfter,String responseBody){
        String detail=((responseBody==null) || responseBody.isBlank())
                ? Integer.toString(status)
                : status+" "+responseBody.strip();
        return switch(status){
            case HttpStatus.CREATED_201,HttpStatus.OK_200,HttpStatus.ACCEPTED_202 ->
                TransportResult.of(DeliveryOutcome.DELIVERED,status,"");
            case HttpStatus.NOT_FOUND_404,HttpStatus.GONE_410 ->
                TransportResult.of(DeliveryOutcome.ENDPOINT_STALE,status,detail);
            case HttpStatus.TOO_MANY_REQUESTS_429 ->
                new TransportResult(DeliveryOutcome.SPOOLED,status,detail,parseRetryAfterMillis(retryAfter));
            default -> (status>=500)
                ? new TransportResult(DeliveryOutcome.SPOOLED,status,detail,parseRetryAfterMillis(retryAfter))
                : TransportResult.of(DeliveryOutcome.TRANSPORT_REJECTED,status,detail);
        };
    }

    /// `Retry-After` as delay-seconds → a resend delay in milliseconds; the HTTP-date
    /// form and garbage yield 0. Negative values are clamped to 0.
    static
    long parseRetryAfterMillis(String value){
        if(value==null)
            return 0L;
        try{
            return Math.max(0L,Long.parseLong(value.trim()))*1000L;
        }catch(NumberFormatException e){
            return 0L;
        }
    }

    /// Decodes a base64 value from a `PushSubscription` — padded or not, standard or URL
    /// alphabet: `'+'`/`'/'` are normalized to `'-'`/`'_'` and everything from the first
    /// `'='` on is dropped before URL-decoding.
    static
    byte[] decodeUrlBase64(String value){
        String value1=value.trim().replace('+','-').replace('/','_');
        int pad=value1.indexOf('=');
        if(pad>=0)
            value1=value1.substring(0,pad);
        return java.util.Base64.getUrlDecoder().decode(value1);
    }

    @Override
    public void dispose(){
    }
}
