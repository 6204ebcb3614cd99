/*
 * Creates keyboard layouts, mappings, key translators and a soft keyboard by loading classes by
 * name through reflection, keeping one shared object per lookup key in a cache for each kind.
 * Callers reach it through the singleton from getInstance. Layout lookups go straight to
 * lookupTranslator; mapping and translator lookups go through lookupMapping, which tries a
 * layout-and-locale class before a locale-only one. Both paths end in loadClass, which strips
 * trailing "_" parts from the class name until one loads. The name and locale lists only report
 * what the constructor registered and play no part in lookups.
 */
package nn.pp.rckbd;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class KbdFactory
{
    private static KbdFactory instance = null;
    private static final boolean enabled = true;

    public static final String LAYOUT_CLASS     = "nn.pp.rckbd.KbdLayout";
    public static final String TRANSLATOR_CLASS = "nn.pp.rckbd.KeyTranslator";
    public static final String MAPPING_CLASS    = "nn.pp.rcsoftkbd.KbdMapping";

    /**
     * Each cache maps a lookup key string to the object created for it; lookupMapping can put one
     * object under both its layout-and-locale key and its locale-only key.
     */
    private Hashtable layoutCache;
    private Hashtable mappingCache;
    private Hashtable translatorCache;
    private Vector layoutNames;  // [String]
    private Vector mappingLocales; // [Locale]
    private Vector translatorLocales; // [Locale]

    public static URL applet_codebase;

    public static KbdFactory getInstance()
    {
        if (null == instance)
            instance = new KbdFactory();
        return instance;
    }

    protected KbdFactory()
    {
        layoutCache = new Hashtable();
        mappingCache = new Hashtable();
        translatorCache = new Hashtable();
        layoutNames = new Vector();
        layoutNames.addElement("101pc");
        layoutNames.addElement("104pc");
        layoutNames.addElement("106pc");
        layoutNames.addElement("Mac");

        mappingLocales = new Vector();
        mappingLocales.addElement(Locale.US);
        mappingLocales.addElement(Locale.UK);
        mappingLocales.addElement(Locale.GERMANY);
        mappingLocales.addElement(new Locale("de", "CH"));
        mappingLocales.addElement(Locale.FRANCE);
        mappingLocales.addElement(Locale.ITALY);
        mappingLocales.addElement(Locale.JAPAN);
        mappingLocales.addElement(new Locale("es", "ES"));
        mappingLocales.addElement(new Locale("pt", "PT"));
        mappingLocales.addElement(new Locale("iw", "IL"));
        mappingLocales.addElement(new Locale("ru", "RU"));
        mappingLocales.addElement(new Locale("fi", "FI"));
        mappingLocales.addElement(new Locale("sv", "SE"));
        mappingLocales.addElement(new Locale("no", "NO"));
        mappingLocales.addElement(new Locale("da", "DK"));
        mappingLocales.addElement(new Locale("fr", "BE"));
        mappingLocales.addElement(new Locale("nl", "BE"));

        translatorLocales = new Vector();
        translatorLocales.addElement(Locale.US);
        translatorLocales.addElement(Locale.GERMANY);
        translatorLocales.addElement(new Locale("de", "CH"));
        translatorLocales.addElement(Locale.FRANCE);
        translatorLocales.addElement(Locale.JAPAN);
        translatorLocales.addElement(new Locale("fr", "CH"));
        translatorLocales.addElement(Locale.UK);
        translatorLocales.addElement(new Locale("sv", "SE"));
        translatorLocales.addElement(new Locale("no", "NO"));
        translatorLocales.addElement(new Locale("fr", "BE"));
        translatorLocales.addElement(new Locale("nl", "BE"));
    }

    protected KbdFactory(String[] args)
    {
        this();
    }

    /**
     * For "101pc" loadClass tries "nn.pp.rckbd.KbdLayout_101pc", then "nn.pp.rckbd.KbdLayout";
     * null comes back only if both fail, and a loaded object that is not a KbdLayout makes the
     * cast throw ClassCastException.
     */
    public KbdLayout getKbdLayout(String layoutName)
    {
        return (KbdLayout) lookupTranslator(layoutCache, LAYOUT_CLASS, layoutName);
    }

    public Object[] getKbdLayoutNames()
    {
        return toArray(layoutNames);
    }

    public Object getKbdMapping(String mappingName, Locale locale)
    {
        // The locale becomes its string form such as "de_CH", so a null locale throws
        // NullPointerException before any lookup.
        return lookupMapping(mappingCache, MAPPING_CLASS, mappingName, locale.toString());
    }

    public Object[] getKbdMappingNames()
    {
        return toArray(mappingLocales);
    }

    public KeyTranslator getKeyTranslator(String layout, Locale locale)
    {
        return (KeyTranslator) lookupMapping(translatorCache, TRANSLATOR_CLASS, layout, locale.toString());
    }

    public Object[] getKbdTranslatorNames()
    {
        return toArray(translatorLocales);
    }

    /**
     * If instantiation fails the result is null, but if init throws, the instance it was called on
     * is still returned.
     */
    public SoftKbd getSoftKbd(KeyEventHandler keyEventHandler, Locale locale, String layoutName)
    {
        SoftKbd softKbd = null;

        if (! enabled)
            return null;
        
        try
        {
            softKbd = (SoftKbd) Class.forName ("nn.pp.rcsoftkbd.SoftKbdImpl").newInstance();
            softKbd.init(keyEventHandler, locale, layoutName);
        }
        catch (Exception e)
        {
            System.err.println (" KbdFactory: ERROR: getSoftKbd: " + e);
            e.printStackTrace ();
        }

        return softKbd;
    }

    /**
     * Example: className "nn.pp.rckbd.KeyTranslator", mappingName "104pc", locale "de_CH" give key
     * "104pc_de_CH"; loadClass tries "nn.pp.rckbd.KeyTranslator104pc_de_CH",
     * "...KeyTranslator104pc_de", "...KeyTranslator104pc", and stops since no "_" is left. The
     * fallback then tries "nn.pp.rckbd.KeyTranslator_de_CH", "..._de" and the base class name.
     */
    private Object lookupMapping (Hashtable mappingCache, String className, String mappingName, String locale)
    {
        String key = mappingName + "_" + locale;
        Object mapping = mappingCache.get (key);
        if (null == mapping)
        {
            mapping = loadClass (className + key);
            // The fallback caches by locale alone, so layouts without their own class share one
            // object per locale.
            if (null == mapping)
                mapping = lookupTranslator (mappingCache, className, locale);
            // A failed lookup is not stored (Hashtable takes no null values), so it is tried again
            // next time.
            if (null != mapping)
                mappingCache.put (key, mapping);
        }
        return mapping;
    }

    /**
     * The key alone is the cache key, while the class tried is className plus "_" plus key.
     */
    private Object lookupTranslator (Hashtable translatorCache, String className, String key)
    {
        Object translator = translatorCache.get (key);
        if (null == translator)
        {
            translator = loadClass (className + "_" + key);
            if (null != translator)
                translatorCache.put (key, translator);
        }
        return translator;
    }

    // Instantiates the named class; on failure retries with the last "_" suffix removed.
    private Object loadClass (String className)
    {
        Object result = null;
        try
        {
            // newInstance needs an accessible no-argument constructor; only Exception is caught,
            // so Errors such as NoClassDefFoundError reach the caller.
            result = Class.forName(className).newInstance();
            System.err.println ("KbdFactory: successfully loaded: " + className);
        }
        catch (Exception e)
        {
            System.err.println ("KbdFactory: " + e);
            int index = className.lastIndexOf('_');
            // Each retry drops one "_" suffix, so recursion depth is bounded by the number of
            // underscores, and index > 0 stops at a name whose only "_" is its first character.
            if (index > 0)
                result = loadClass (className.substring(0, index));
        }
        return result;
    }

    /**
     * Returns a new array, so callers can change it without altering the registered lists.
     */
    private Object[] toArray(Vector vector)
    {
        Object[] result = new Object[vector.size()];
        for (int i=0; i<vector.size(); i++)
        {
            result[i] = vector.elementAt(i);
        }
        return result;
    }

}
