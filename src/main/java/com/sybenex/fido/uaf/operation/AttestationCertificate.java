/*
 * Holds attestation material as public static strings: a certificate as base64 text split over
 * several concatenated literals, and a private key string under the name priv.
 */
package com.sybenex.fido.uaf.operation;

public class AttestationCertificate {
    /**
     * The literals are joined into one string when the class initialises; the field is public and
     * not final, so any code can reassign it at runtime.
     */
    public static  String base64DERCert =  "MIIBsTCCAVmgAwIBAgIEWlNCtjAJBgcqhkjOPQQBMGIxCzAJBgNVBAYTAktSMR" +
            "QwEgYDVQQHDAtTZW9uZ25hbS1zaTEPMA0GA1UECgwGTkNTT0ZUMRgwF" +
            "gYDVQQLDA9OQ1NPRlQgUGxhdGZvcm0xEjAQBgNVBAMMCU5DU09GVCBDQTAeF" +
            "w0xODAxMDgxMDA2NDZaFw00ODAxMDExMDA2NDZaMGIxCzAJBgNVBAYTAktSMR" +
            "QwEgYDVQQHDAtTZW9uZ25hbS1zaTEPMA0GA1UECgwGTkNTT0ZUMRgwFgYDVQQLD" +
            "A9OQ1NPRlQgUGxhdGZvcm0xEjAQBgNVBAMMCU5DU09GVCBDQTBZMBMGByqGSM49A" +
            "gEGCCqGSM49AwEHA0IABE7qJ3ce1FLAVQWqJbuxl6YDTnARH_cvNLm714FYNjLo" +
            "KuVz4Rkai5X2smq7d5G1FDuDT0uwoq4qr4oAIKFxUNswCQYHKoZIzj0EAQNHA" +
            "DBEAiAts9QHO0i--_QcVzaGgIrHQzEzVyqjFcYUyHFrQnWWXgIgLLQUaG3jH" +
            "xttOCE8nnQBS--T-PV7z6RRMak9NOYZAFY";

    public static String  priv = "YOUR_ATTESTATION_PRIVATE_KEY";

}
