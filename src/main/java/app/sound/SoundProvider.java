/*
 * Base sound provider that supports nothing: openSound always throws IOException and getInfo
 * returns null.
 */
package app.sound;

import app.util.PlatformInfo;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class SoundProvider {
	private static final Logger logger = Logger.getLogger(SoundProvider.class.getName());

	/**
	 * Chosen once when the class initialises and shared by every caller of getInstance.
	 */
	private static final SoundProvider INSTANCE = createProvider();

	protected SoundProvider() {
	}

    public static final SoundProvider getInstance() {
		return INSTANCE;
	}

    private static SoundProvider createProvider() {
    	SoundProvider provider = null;
        // On a Java platform the Java Sound subclass d is loaded by name. Any failure is printed
        // and leaves provider null, which the check below turns into this do-nothing base
        // provider.
        if(PlatformInfo.getCurrent().getKind().isJava()) {
            try {
                provider = (SoundProvider) Class.forName("app.sound.d").getDeclaredConstructor().newInstance();
                logger.config("Using Java sound");
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            logger.config("Using dummy sound");
        }
        if(provider == null) {
        	provider = new SoundProvider();
        }
        return provider;
    }


	public SoundPlayer openSound(File f) throws IOException {
		throw new IOException("Sound not supported");
	}

	public SoundInfo getInfo(File f) {
		return null;
	}
}
