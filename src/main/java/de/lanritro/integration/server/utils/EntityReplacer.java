package de.lanritro.integration.server.utils;

import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces named entity references in XML text by their values. It keeps the five predefined XML
 * entities and turns nbsp into a numeric reference. Other names are resolved from the <!ENTITY
 * declarations found in the Dtd collection.
 */
public class EntityReplacer
{
    private final static Logger LOGGER = LoggerFactory.getLogger(EntityReplacer.class);


    private static String ENTITY_COLLECTION_NAME = "Dtd";

    /**
     * Stays null until the first entity that is not predefined is met, and is then filled once for
     * the lifetime of this instance.
     */
    private Map<String, String> htEntities = null;

    // collects the <!ENTITY declarations of all files in the entity collection
    private void BuildEntities() throws IOException
    {
        // get all necessary files
        Iterator iter = GlobalAccess.INSTANCE.listAll(new X4dbRelativeFilePath(ENTITY_COLLECTION_NAME, true)).iterator();

        while (iter.hasNext())
        {
            X4dbRelativeFilePath dataName = (X4dbRelativeFilePath) iter.next();
            try (InputStream is = GlobalAccess.INSTANCE.read(dataName))
            {
                StringWriter out = null;

                if (is != null)
                    {
                         out = new StringWriter();

                        LOGGER.debug("... searching in: " + dataName);

                        InputStreamReader reader = new InputStreamReader(is);
                        char[] data = new char[1024];
                        int    count;

                        while ((count = reader.read(data, 0, data.length)) != -1)
                        {
                            out.write(data, 0, count);
                        }
                    }

                if (out != null)
                    {
                        String entity_source = out.toString();

                        int bIndex;

                        // Each pass cuts the text just after the keyword found, so the loop moves
                        // forward through every declaration in the file.
                        while ((bIndex = entity_source.indexOf("<!ENTITY")) != -1)
                        {
                            // 8 is the length of "<!ENTITY", so the rest starts right after the
                            // keyword.
                            entity_source = entity_source.substring(bIndex + 8);

                            int eIndex = entity_source.indexOf('>');

                            String entity_area = entity_source.substring(0, eIndex);

                            // The name is the text before the first double quote and the value is
                            // the text up to the next quote. Example: <!ENTITY copy "&#169;">
                            // gives name "copy" and value "&#169;". Declarations without a quote
                            // are skipped.
                            bIndex = entity_area.indexOf('"');

                            if (bIndex != -1)
                            {
                                String entityName = entity_area.substring(0, bIndex).trim();

                                entity_area = entity_source.substring(bIndex + 1);
                                eIndex 		= entity_area.indexOf('"');
                                entity_area = entity_area.substring(0, eIndex);

                                // A later declaration with the same name overwrites an earlier
                                // one, also across files.
                                htEntities.put(entityName, entity_area);
                            }
                        }
                    }
                }
            }
        }

    /**
     * Replaces the entities in the given source.
     *
     * @param source The source which moest be modified
     *
     * @return XML Source which is already modified
     * @exception IOException Error when reading the ENTITY Collection
     */
    public String replace(String source) throws IOException
    {
        String entity	 = null;
        String new_entity	 = null;
        String new_source	 = "";

        // no entity is available
        if (source.indexOf('&') == -1)
            return source;

        // first try to get all entities
        int bIndex;

        while ((bIndex = source.indexOf('&')) != -1)
        {
            // A character reference such as &#160; is kept. Only the '&' is copied, and scanning
            // goes on after it.
            if (bIndex + 1 < source.length() && source.charAt(bIndex + 1) == '#')
            // not an entity
            {
                new_source += source.substring(0, bIndex + 1);
                source      = source.substring(bIndex + 1);
            }
            else
            {
                // Only the 20 characters from the '&' on are searched for ';', so names longer
                // than 18 characters are not found. Example: "&nbsp; x" gives the window "&nbsp;
                // x" and eIndex 5.
                String entity_area = source.substring(bIndex, (((source.length() - 1) > (bIndex + 20)) ? (bIndex + 20) : source.length()));
                int eIndex         = entity_area.indexOf(';');

                if (eIndex != -1)
                {
                    entity     = entity_area.substring(1, eIndex);
                    new_entity = null;

                    // lookup the predefined entities
                    if (entity.equals("nbsp"))
                        new_entity = "&#160;";
                    else if (entity.equals("quot"))
                        new_entity = "&quot;";
                    else if (entity.equals("amp"))
                        new_entity = "&amp;";
                    else if (entity.equals("lt"))
                        new_entity = "&lt;";
                    else if (entity.equals("gt"))
                        new_entity = "&gt;";
                    else if (entity.equals("apos"))
                        new_entity = "&apos;";
                    else
                    {
                        // The collection is read only when a non-predefined name appears, and only
                        // on the first such name.
                        if (htEntities == null)
                        {
                            htEntities = new Hashtable<String,String>();
                            BuildEntities();
                        }

                        if ((new_entity = htEntities.get(entity)) == null)
                        {
                            // An undeclared name fails the whole replacement, and no partial
                            // result is returned.
                            throw new IOException("Unknown entity: " + entity);
                        }
                    }

                    if (new_entity != null)
                    {
                        new_source  = new_source + source.substring(0, bIndex);
                        new_source += new_entity;
                        // bIndex + eIndex + 1 is the position just after the ';' in the remaining
                        // text.
                        source      = source.substring(bIndex + eIndex + 1);

                        LOGGER.debug("Replacing entity: " + entity + " with: " + new_entity);
                    }
                }
                else
                {
                    // A '&' with no ';' inside the window is copied as a literal character.
                    new_source += source.substring(0, bIndex + 1);
                    source      = source.substring(bIndex + 1);
                }
            }
        }

        new_source += source;
        source = new_source;

        return source;
    }
}
