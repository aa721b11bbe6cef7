package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** Starts the replacement backend on the repo's data folder with throw-away keys. */
public final class BackendFixture {
    private BackendFixture() {
    }

    /** Starts the backend with its own keys (the app's shipped certificates) and points the app at it. */
    public static Backend start() throws Exception {
        Backend backend = Backend.start(0, Paths.get("stubs/backend/data"));
        System.setProperty("alertswiss.baseUrl", backend.baseUrl());
        return backend;
    }

    public static Backend start(Path tempDir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        for (String name : new String[] {"alertswiss_app", "polyalert"}) {
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            Files.write(tempDir.resolve(name + ".key.pem"), pem.getBytes(StandardCharsets.US_ASCII));
        }
        Backend backend = Backend.start(0, Paths.get("stubs/backend/data"), tempDir);
        System.setProperty("alertswiss.baseUrl", backend.baseUrl());
        return backend;
    }

    public static void stop(Backend backend) {
        System.clearProperty("alertswiss.baseUrl");
        backend.stop();
    }

    /** Runs the main looper until the condition holds (or 10 s pass). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

}
