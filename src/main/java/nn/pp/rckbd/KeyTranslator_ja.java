package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * Translate key and char values for the japanese local.
 * See also the technical documentation of the java.awt.event.KeyEvent class.
 * @see KeyTranslator
 */
public class KeyTranslator_ja extends KeyTranslator {
	private static int[][] charTranslations = new int[][] {
		{95, 114},  // _
		{124, 112}  // |
	};
	
	/**
	 * Used when the Java vendor does not start with "Microsoft"; 241 and 242 both map to 28, and
	 * 243 and 244 both map to 0.
	 */
	private static int[][] keyTranslationsDefault = new int[][] {
		{28, 109},
		{29, 108},
		{241, 28},
		{242, 28},
		{243, 0},
		{244, 0},
		{245, 110},
		{512, 25},    // @
		{513, 39},
		{514, 12},
		{91, 26},
		{92, 112},    // \
		{93, 40}
	};
	
	/**
	 * Used when the Java vendor starts with "Microsoft", since that runtime reports other key
	 * codes; 220 and 226 both map to 112.
	 */
	private static int[][] keyTranslationsMicrosoft = new int[][] {
		{220, 112},  // | -> \
		{222, 12},   // : -> lambda
		{192, 25},   // @ -> ]
		{219, 26},   // [ -> ~
		{187, 38},   // ; -> +
		{186, 39},   // : -> [
		{221, 40},   // ] -> ;
		{226, 112}   // \ -> \
	};
	
	public KeyTranslator_ja() {
		// System.getProperty returns null if "java.vendor" is unset, which would throw here.
		if (System.getProperty("java.vendor").startsWith("Microsoft")) {
			addKeyTranslation(keyTranslationsMicrosoft);
		} else {
			addKeyTranslation(keyTranslationsDefault);
		}
		addCharTranslation(charTranslations);
	}
	
	/** Override translateKeyEvent so that VK_ALPHANUMERIC is sent as 28 when
	  * pressed and as 110 when released.
	  */
	public Short translateKeyEvent(KeyEvent event) {
		Short res = super.translateKeyEvent(event);
		// The super result is replaced only for VK_ALPHANUMERIC press and release; other event IDs keep
		// it.
		if (event.getKeyCode() == KeyEvent.VK_ALPHANUMERIC) {
			if (event.getID() == KeyEvent.KEY_PRESSED) {
				res = new Short((short)28);
			} else if (event.getID() == KeyEvent.KEY_RELEASED) {
				res = new Short((short)110);
			}
		}
		return res;
	}
	
	public Locale getLocale() {
		return new Locale("ja", "JP");
	}
}
