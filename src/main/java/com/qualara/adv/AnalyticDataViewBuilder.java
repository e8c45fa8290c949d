package com.qualara.adv;

import com.qualara.adv.schema.jaxb.AccessPlan;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BomClassType;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.DataBranch;
import com.qualara.adv.schema.jaxb.DataSource;
import com.qualara.adv.schema.jaxb.OverrideKeysType;
import com.qualara.adv.schema.jaxb.PropertyType;
import com.qualara.adv.schema.jaxb.SourceNodeOverride;
import com.qualara.repository.schema.jaxb.IdentificationSpecifier;
import com.qualara.repository.schema.jaxb.Identifier;
import com.qualara.repository.schema.jaxb.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the names a data view holds (for indexing) and the repository resources it depends on.
 * Every list keeps document order and holds each value once.
 */
@Copyright
public class AnalyticDataViewBuilder
{
    private final AnalyticDataView m_view;

    /**
     * @param view the data view
     */
    AnalyticDataViewBuilder(AnalyticDataView view)
    {
        m_view = view;
    }

    /**
     * @return the file names of the data branches' stream files (the last part of their
     *         repository path, or their repository id when they have no path)
     */
    public List<String> getStreamNames()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (DataBranch branch : getDataBranches())
        {
            String path = branch.getFilePath();
            if (path != null && !path.isEmpty())
            {
                names.add(path.substring(path.lastIndexOf('/') + 1));
            }
            else if (branch.getFileID() != null)
            {
                names.add(branch.getFileID());
            }
        }
        return new ArrayList<String>(names);
    }

    /**
     * @return the names of the BOM classes of all BOM entries
     */
    public List<String> getBomClassNames()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (BomEntry entry : m_view.getDataModel().getBomEntry())
        {
            for (BomClassType bomClass : entry.getBomClass())
            {
                addName(names, bomClass.getClassName());
            }
        }
        return new ArrayList<String>(names);
    }

    /**
     * @return the names of the BOM entries
     */
    public List<String> getBomEntryNames()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (BomEntry entry : m_view.getDataModel().getBomEntry())
        {
            addName(names, entry.getName());
        }
        return new ArrayList<String>(names);
    }

    /**
     * @return the names of the access plans
     */
    public List<String> getAccessPlanNames()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (AccessPlan plan : m_view.getAccessPlan())
        {
            addName(names, plan.getName());
        }
        return new ArrayList<String>(names);
    }

    /**
     * The repository resources the view depends on: the stream file of each data branch (with
     * its version label, or the latest version), and the data source and credential that source
     * node overrides name (latest version).
     *
     * @return one specifier per resource id and version label
     */
    public List<IdentificationSpecifier> getDependencyIds()
    {
        // resource id and version label (null: latest), each pair once
        Set<List<String>> ids = new LinkedHashSet<List<String>>();
        for (DataBranch branch : getDataBranches())
        {
            if (branch.getFileID() != null)
            {
                String label = branch.getFileLabel();
                ids.add(Arrays.asList(branch.getFileID(), label == null || label.isEmpty() ? null : label));
            }
            for (SourceNodeOverride override : branch.getSourceNodeOverride())
            {
                for (PropertyType pair : override.getOverrideKeyValuePairs())
                {
                    if (OverrideKeysType.DATA_SOURCE_ID.name().equals(pair.getKey())
                        || OverrideKeysType.CREDENTIAL_ID.name().equals(pair.getKey()))
                    {
                        String id = getValue(pair);
                        if (id != null)
                        {
                            ids.add(Arrays.asList(id, null));
                        }
                    }
                }
            }
        }
        List<IdentificationSpecifier> result = new ArrayList<IdentificationSpecifier>();
        for (List<String> id : ids)
        {
            Identifier identifier = new Identifier();
            identifier.setValue(id.get(0));
            Version version = new Version();
            if (id.get(1) == null)
            {
                version.setLatest(true);
            }
            else
            {
                version.getLabel().add(id.get(1));
            }
            IdentificationSpecifier spec = new IdentificationSpecifier();
            spec.setIdentifier(identifier);
            spec.setVersion(version);
            result.add(spec);
        }
        return result;
    }

    /**
     * The value of a pair is its element text, or its value attribute when the text is missing
     * or empty, as the data sourcing reads it.
     */
    private static String getValue(PropertyType pair)
    {
        String value = pair.getValue();
        if (value == null || value.isEmpty())
        {
            value = pair.getValueAttribute();
        }
        return value;
    }

    private List<DataBranch> getDataBranches()
    {
        List<DataBranch> branches = new ArrayList<DataBranch>();
        for (AccessPlan plan : m_view.getAccessPlan())
        {
            for (DataSource source : plan.getDataSource())
            {
                if (source.getDataBranch() != null)
                {
                    branches.add(source.getDataBranch());
                }
            }
        }
        return branches;
    }

    private static void addName(Set<String> names, String name)
    {
        if (name != null && !name.isEmpty())
        {
            names.add(name);
        }
    }
}
