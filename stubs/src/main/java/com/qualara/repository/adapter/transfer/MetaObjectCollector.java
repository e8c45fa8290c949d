// Stand-in for the content repository server's type-adapter host (server program, not available here): 
// collects the meta objects and references an export of one scope carries.
package com.qualara.repository.adapter.transfer;

import com.qualara.cmor.MetaObject;
import com.qualara.cmor.generation.ModeledObjectManager;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What an export of one scope collects.
 */
public class MetaObjectCollector
{
    private final MetaScope scope;
    private final ModeledObjectManager manager;
    private final Set<MetaObject> metaObjects = new LinkedHashSet<MetaObject>();
    private final Set<String> excludedTypes = new LinkedHashSet<String>();
    private final Map<MetaObject, Set<MetaReference>> references = new LinkedHashMap<MetaObject, Set<MetaReference>>();

    public MetaObjectCollector(MetaScope scope, ModeledObjectManager manager)
    {
        this.scope = scope;
        this.manager = manager;
    }

    public MetaScope getMetaScope()
    {
        return scope;
    }

    public ModeledObjectManager getModeledObjectManager()
    {
        return manager;
    }

    /** Adds meta objects, leaving out the relation types named in exclude. */
    public void addMetaObjects(Collection<MetaObject> objects, Collection<String> exclude)
    {
        metaObjects.addAll(objects);
        excludedTypes.addAll(exclude);
    }

    public MetaReference createMetaReference(URI uri, String contentType)
    {
        return new MetaReference(uri, contentType);
    }

    /** Adds references from a meta object. */
    public void addMetaReferences(MetaObject from, Collection<MetaReference> refs)
    {
        Set<MetaReference> set = references.get(from);
        if (set == null)
        {
            set = new LinkedHashSet<MetaReference>();
            references.put(from, set);
        }
        set.addAll(refs);
    }

    public Set<MetaObject> getMetaObjects()
    {
        return metaObjects;
    }

    public Set<String> getExcludedTypes()
    {
        return excludedTypes;
    }

    public Map<MetaObject, Set<MetaReference>> getMetaReferences()
    {
        return references;
    }
}
