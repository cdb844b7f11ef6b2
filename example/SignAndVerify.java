/*
 * Signs a PDF from the command line and then checks the result. It opens the input with
 * SignatureCreatorImpl, takes the first alias of a PKCS12 keystore, and sets certificate, reason
 * and location before placing a visible seal image. Once the try block has closed the creator, it
 * reads the output file back from disk, verifies it, and prints the signature count and each
 * field's state.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import net.belrerix.entity.SignFile;
import net.belrerix.entity.verify.SignFieldInfo;
import net.belrerix.entity.verify.VerifyResult;
import net.belrerix.pdfSign.impl.SignatureCreatorImpl;
import net.belrerix.util.VerifyUtil;

/**
 * Seals page 1 of a PDF with a keystore key and a seal image, then verifies the result.
 * Usage: java -cp "target/classes:target/dependency/*" example/SignAndVerify.java IN.pdf SEAL.png KEYSTORE.p12 PASSWORD OUT.pdf
 */
public class SignAndVerify {
    public static void main(String[] args) throws Exception {
        String in = args[0], seal = args[1], keystore = args[2], password = args[3], out = args[4];
        try (SignatureCreatorImpl creator = new SignatureCreatorImpl(in, null)) {
            // The same password both unlocks the store and fills the key password slot on the next
            // line; the alias is the first in enumeration order, and an empty keystore makes
            // get(0) throw.
            String alias = java.util.Collections.list(loadAliases(keystore, password)).get(0);
            creator.setKeystoreCert(keystore, SignFile.KsType.PFX, password, alias, password, "SHA256");
            creator.setReason("Approved");
            creator.setLocation("Beijing");
            creator.sealPosition(out, 1, 100, 100, 120, 120, Files.readAllBytes(Paths.get(seal)));
        }
        VerifyResult result = VerifyUtil.verifyPDFSign(Files.readAllBytes(Paths.get(out)), 0, null);
        System.out.println("signatures: " + result.getAllSignCount() + ", verified: "
                + (result.getVerifyStatus() == VerifyUtil.VERIFY_RESULT_SUCCESS));
        for (SignFieldInfo field : result.getSignFieldInfos()) {
            // A null fault reason prints as "none", so getDesc is called only when a reason
            // exists.
            System.out.println(field.getSignFieldName() + ": state=" + field.getValidity().getState()
                    + ", signer=" + field.getSignInfo().getSigner()
                    + ", fault=" + (field.getValidity().getFaultReason() == null ? "none" : field.getValidity().getFaultReason().getDesc()));
        }
    }

    /**
     * Always loads the file as PKCS12 whatever its extension; the stream can close right after
     * load because KeyStore keeps the parsed entries in memory.
     */
    private static java.util.Enumeration<String> loadAliases(String keystore, String password) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream is = Files.newInputStream(Paths.get(keystore))) {
            ks.load(is, password.toCharArray());
        }
        return ks.aliases();
    }
}
