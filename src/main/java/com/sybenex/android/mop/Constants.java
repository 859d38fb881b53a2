package com.sybenex.android.mop;

/**
 * Keys the SDK is built with. The configuration server wraps its AES key with the public half of
 * this RSA key; this is a key made for this project, and the stand-in configuration server wraps
 * with its public half.
 */
class Constants {

    /** Base64 PKCS#8 RSA private key. */
    private static final String CONFIG_PRIVATE_KEY =
            "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDRaHu20KEdSbbO4og5YdqeNcqNK7O70eIlpE3QpYze5kvT" +
            "iIVanHzS9WAd8XZ1qEh/zwEknf0T9jfsXGCFEW4cw3zUmRrypPJkRC4ssu6y9Da66Myrg0+E592TD6KtRkhyk9Keka70zwzQ" +
            "8Sw6MxDJLR1pIzsqJNScjP5CLEA07gWkNNh+bzeaOLTkBUciTV4INYfVOlFBsDDzFZ4o6gCM1ZS/ts47/qu9RqN+Y1ZcLApj" +
            "gKioG4wpu1f0EgI/qMUE7AP1rGFb+HVwOsvjIel9UmqGxP0Bl2kMBEefz5pH93SK9pe5ftWWhAwxzgKiFNKExzW6HE9GC2Mp" +
            "PUJkt8MRAgMBAAECggEANYLYkkfP0/chQs66dsddoS4nu1lejXE9s9a/l8CmNdNtrvlk8lmowBO54wzv83L0S8yvAxdoM3Co" +
            "q7qTY42nsKv3uzAApd6mnh6aGgwDWTF0xuB0ZKOib1j80vac4GBkZPsHSEP8DEzYfpASeDDSakYgDNzW4pcUyYhx9KDwK1Xt" +
            "LjfSr03hKRgrEQWI6787nCBNbLAtHMU6bBSoj9G3kUT0m1L/+0GAYrC+Qcg+SEHTsVzt5miGMBbgdqg6/Wr5P40cuU8MHucm" +
            "xKCa3+jwlOE/o4P+bZzplTr7fv/uZ+tDO5nmaw+OGm8Bv4CQh6KvrBUyoU/LVvFeg/qZvUIzvQKBgQDvnAmMJdlyxq4KH1ki" +
            "OFB79uXCAEompJOR+Ks1o+LDd3SU2s9jfmEOQsizp24i2DVlz5vlF/33jS/4G9lrDoybUMuwUqUVIz9OQpm73SdQNRfmaXG2" +
            "QhUFPaQQBbL/dCgqVjHpRHb/QuT5iWgA2ysb5rEQer5llT8MMXup/UZ5ywKBgQDfu5G/phfk6afsMNgzQ3i6NfBgspiMXtxW" +
            "zocDsvWbibMmcSWNGbVYUfsxm9KbeFgb9gHJ4uZXiISze7KYmoJ+oFsFn9Jmh7QZKgAmr2J+C2/+tuW0ct+xz2BIU1Rc812i" +
            "PfvhTNAOD4y5/UdTqaq6oEZBhPlpHxQCoLq8b6MLEwKBgQCh2ggE+CgrRJOZWNWPrPSI2B0Y77Mm6TKZfpy/7gUmPhGs3yUJ" +
            "svuCc5A48pcNyHhBXnySwqMVzfQiJ0W08C4AWBJO93R1k8qWZZyM7vU4U7TiOkXKdFbYpGunOwJPVjovZuvuAwZSpPAgszVi" +
            "pqk2/pyKYi8sVSUyalZ7XA94AwKBgDZAsbMbf6fO0R2BKqwjrF7bPZL1O/CuABg8tJi9CLnSxlKIFWcF2Oe12YfKFWQF5rfB" +
            "C+X804ZeYG91i3Vd4k76a5gNjWO3fICtoqO+289czqehikoboQrpEpv3OPnhOc9h4HZdvgXq12Eyfd1Xw0LGIsM4j5JiKuQI" +
            "Pb/8AjlpAoGBAJwE6bWTvM0/HGK/Xo9BQdoXNvLzYkDgjy7SDHkAE9dQBVS3ul/bU3QpeEoYbLJ3G+UGvMmzz1QOD64Thmd1" +
            "m9JFv6ifhICA4yyEj8LZa0jkP0vml25O0qfXT+LcG0qA9SJqPVXE26dXpObVJsAtc82712djl80fcS/5MnQL908e";

    private Constants() {
    }

    static String getConfigPrivateKey() {
        return CONFIG_PRIVATE_KEY;
    }
}
