/*
 * Stand-in for a CA's online services (TSA, OCSP responder, CRL distribution point)
 * on loopback, for tests and tries; not a production CA.
 */
package net.belrerix.stub.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Loopback HTTP stand-in for a CA: POST /tsa (RFC 3161), POST /ocsp (RFC 6960), GET /crl.
 * Not a production CA.
 */
public class CAServer {

    private static final ASN1ObjectIdentifier DEFAULT_POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final X509CertificateHolder caHolder;
    private final PrivateKey caKey;
    private final String caSigAlg;
    private final DigestCalculatorProvider digests;
    private final TimeStampResponseGenerator tsaResponder;
    private final AtomicLong tsaSerial = new AtomicLong(System.currentTimeMillis());
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
    private final HttpServer server;

    /** Issues the TSA certificate and starts the server on 127.0.0.1, ephemeral port. */
    public CAServer(X509Certificate caCert, PrivateKey caKey) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        this.caHolder = new JcaX509CertificateHolder(caCert);
        this.caKey = caKey;
        this.caSigAlg = "RSA".equalsIgnoreCase(caKey.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
        this.digests = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

        // TSA certificate: RSA 2048, issued by the CA, critical EKU timeStamping only
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair tsaPair = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(caCert,
                new BigInteger(64, new SecureRandom()), new Date(now - DAY), new Date(now + 3650L * DAY),
                new X500Name("CN=Stub TSA"), tsaPair.getPublic());
        cb.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsaCert = new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(cb.build(caSigner()));

        ContentSigner tsaSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC")
                .build(tsaPair.getPrivate());
        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                new JcaSignerInfoGeneratorBuilder(digests).build(tsaSigner, tsaCert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), DEFAULT_POLICY);
        tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
        this.tsaResponder = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/tsa", ex -> respond(ex, "application/timestamp-reply", this::tsa));
        server.createContext("/ocsp", ex -> respond(ex, "application/ocsp-response", this::ocsp));
        server.createContext("/crl", ex -> respond(ex, "application/pkix-crl", body -> crl()));
        server.setExecutor(null);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void revoke(BigInteger serial, Date revocationTime) {
        revoked.put(serial, revocationTime);
    }

    public void stop() {
        server.stop(0);
    }

    private ContentSigner caSigner() throws Exception {
        return new JcaContentSignerBuilder(caSigAlg).setProvider("BC").build(caKey);
    }

    private interface Endpoint {
        byte[] answer(byte[] body) throws Exception;
    }

    /** Runs one endpoint; always answers and closes (null body = 400, exception = 500). */
    private void respond(HttpExchange ex, String type, Endpoint endpoint) throws IOException {
        int code = 200;
        byte[] out;
        try {
            out = endpoint.answer(readAll(ex.getRequestBody()));
            if (out == null) {
                code = 400;
            }
        } catch (Exception e) {
            // Any failure, such as a time-stamp request that does not parse, ends here as a bare
            // HTTP 500 with no body, whereas a real TSA or OCSP responder under RFC 3161 or RFC
            // 6960 reports errors as a status inside a normal response body.
            code = 500;
            out = null;
        }
        try {
            if (code == 200) {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            } else {
                ex.sendResponseHeaders(code, -1);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] tsa(byte[] body) throws Exception {
        TimeStampRequest req = new TimeStampRequest(body);
        // BC uses the request's policy when present, DEFAULT_POLICY otherwise
        return tsaResponder.generate(req, BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date())
                .getEncoded();
    }

    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(body);
        } catch (Exception e) {
            // An OCSP request that cannot be decoded gets HTTP 400 with no body, whereas RFC 6960
            // has the responder return an OCSPResponse with status malformedRequest.
            return null;
        }
        Date now = new Date();
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        for (Req r : req.getRequestList()) {
            CertificateStatus status = CertificateStatus.GOOD;
            Date when = revoked.get(r.getCertID().getSerialNumber());
            if (!r.getCertID().matchesIssuer(caHolder, digests)) {
                status = new UnknownStatus();
            } else if (when != null) {
                // Every revoked certificate is reported with reason unspecified, because revoke
                // takes no reason and the CRL entries use the same value.
                status = new RevokedStatus(when, CRLReason.unspecified);
            }
            b.addResponse(r.getCertID(), status, now, null, null);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(caSigner(), new X509CertificateHolder[] {caHolder}, now)).getEncoded();
    }

    private byte[] crl() throws Exception {
        Date now = new Date();
        // The CRL is rebuilt and re-signed on each GET with thisUpdate set to now, and it carries
        // neither a CRL number nor an authority key identifier, both of which RFC 5280 requires of
        // conforming CRL issuers.
        X509v2CRLBuilder b = new X509v2CRLBuilder(caHolder.getSubject(), now);
        b.setNextUpdate(new Date(now.getTime() + DAY));
        for (Map.Entry<BigInteger, Date> e : revoked.entrySet()) {
            b.addCRLEntry(e.getKey(), e.getValue(), CRLReason.unspecified);
        }
        return b.build(caSigner()).getEncoded();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
