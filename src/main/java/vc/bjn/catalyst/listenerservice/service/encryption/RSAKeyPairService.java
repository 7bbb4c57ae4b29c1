package vc.bjn.catalyst.listenerservice.service.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Makes the key pair of enhanced encryption: Relay encrypts with the public key, and only this
 * listener, holding the private key, can decrypt.
 */
@Service
@Profile("setup")
public class RSAKeyPairService {

    /**
     * A 2048-bit modulus, which is 256 bytes.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * Writes a new RSA private key to the file, in PKCS#8 DER.
     *
     * @return the public key, in X.509 DER
     */
    public byte[] createKeyPair(File privateKeyFile) throws NoSuchAlgorithmException, IOException, InvalidKeyException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        // Some keys have no encoded form. Checking first means no empty file is written.
        if (keyPair.getPrivate().getEncoded() == null) {
            throw new InvalidKeyException("The private key has no encoded form");
        }
        // Creates the file, or overwrites one that is already there.
        Files.write(privateKeyFile.toPath(), keyPair.getPrivate().getEncoded());
        return keyPair.getPublic().getEncoded();
    }
}
