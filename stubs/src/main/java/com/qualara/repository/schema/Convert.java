// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// turns the server's specifiers into web-service ones.
package com.qualara.repository.schema;

import com.qualara.repository.schema.jaxb.Identifier;
import com.qualara.repository.schema.jaxb.Version;

/**
 * Conversions between server and web-service types.
 */
public final class Convert
{
    private Convert()
    {
    }

    public static com.qualara.repository.schema.jaxb.IdentificationSpecifier convert(IdentificationSpecifier spec)
    {
        com.qualara.repository.schema.jaxb.IdentificationSpecifier result = new com.qualara.repository.schema.jaxb.IdentificationSpecifier();
        Identifier id = new Identifier();
        id.setValue(spec.getId());
        result.setIdentifier(id);
        Version version = new Version();
        if (spec.getLabel() == null)
        {
            version.setLatest(true);
        }
        else
        {
            version.getLabel().add(spec.getLabel());
        }
        result.setVersion(version);
        return result;
    }
}
