package com.zallavan.detect.data.license

/**
 * Public key for verifying licenses, in PEM (X.509 SubjectPublicKeyInfo).
 */
const val LICENSE_PUBLIC_KEY_PEM: String =
    "-----BEGIN PUBLIC KEY-----\n" +
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/kqlhAKyTYq7RHmejquxqEytoPH1\n" +
        "gkKrrT/Th2h9nupl+oxsyoKkFOYwsyZ60Xn2tw0cR8cIQapOFkqK5yuwTA==\n" +
        "-----END PUBLIC KEY-----"
