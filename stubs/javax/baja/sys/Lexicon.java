// Stand-in for the station framework's lexicon (see README): the module's texts, read from the
// lexicon.properties file in the package of the component's class.
package javax.baja.sys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class Lexicon
{
    public Lexicon(Class<?> owner)
    {
        try (InputStream in = owner.getResourceAsStream("lexicon.properties"))
        {
            if (in != null)
            {
                texts.load(in);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A key the lexicon lacks is returned as it is.
     */
    public String getText(String key)
    {
        return texts.getProperty(key, key);
    }

    private final Properties texts = new Properties();
}
