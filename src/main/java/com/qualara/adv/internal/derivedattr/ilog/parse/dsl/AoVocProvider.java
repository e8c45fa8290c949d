/*
 * Supplies rule vocabularies to a DSL runtime from an in-memory zip archive that holds BOM and
 * vocabulary entries. The model-based constructor exports the archive and collects the entry
 * names, copying unparsed vocalizations into any missing parsed ones. It then hands both to the
 * byte constructor, which keeps them and, with debug logging on, dumps the archive to a temporary
 * file. loadVocabularies reads a BOM entry and a locale-specific vocabulary entry for each name
 * and adds the parsed vocabulary to the caller's list.
 */
package com.qualara.adv.internal.derivedattr.ilog.parse.dsl;

import com.ibm.bdsl.runtime.DSLVocabulariesProvider;
import com.qualara.adv.AnalyticDataViewParserFactory;
import com.qualara.adv.Copyright;
import com.qualara.adv.schema.jaxb.AnalyticDataView;
import com.qualara.adv.schema.jaxb.BomEntry;
import com.qualara.adv.schema.jaxb.Vocalization;
import com.qualara.adv.util.ZipFileHelper;

import ilog.rules.bom.serializer.IlrSyntaxError;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.bom.io.IlrBOMVocabularyIOHelper;
import ilog.rules.vocabulary.model.io.IlrSerializerError;
import ilog.rules.vocabulary.verbalization.IlrVerbalizerRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

@Copyright()
public class AoVocProvider implements DSLVocabulariesProvider {

	static
	{
		// Runs once when the class is loaded, so verbalizers are registered before any vocabulary
		// is read.
		IlrVerbalizerRegistry.initVerbalizers(AoVocProvider.class, Logger.getLogger(AoVocProvider.class.getName()));
	}
	/**
	 * Zip archive bytes read by every loadVocabularies call.
	 */
	private final byte[] data;
	/**
	 * Base entry names, each expected to have a ".bom" entry and a "_<locale>.voc" entry in the
	 * archive.
	 */
	private final Collection<String> bomNames;
	
	public AoVocProvider(AnalyticDataView model) throws IOException {
		// Java evaluates arguments left to right, so the archive is exported before getBomEntryNames
		// fills in missing parsed vocalizations on the model.
		this(getBomArchive(model), getBomEntryNames(model));
	}
	public AoVocProvider(byte[] data, Collection<String> bomEntryNames) {
		// Both references are stored as given, so the caller's array and collection stay shared
		// with this instance.
		this.data = data;
		this.bomNames = bomEntryNames;
		final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(getClass());
		
		if (log.isDebugEnabled())
		{
			try {
				// A new temporary file is created for each instance built while debug is on, and
				// nothing here deletes it.
				File file = File.createTempFile("bom", ".zip");
				log.debug("Dumping export file to " + file.getAbsolutePath());
				dump(file, data);
			}
			catch (IOException exc)
			{
				// A failed dump is only logged, and construction still completes.
				log.debug("Error dumping bom file.", exc);
			}
		}
	}
	
	public void loadVocabularies(Locale locale, List<IlrVocabulary> vocs) {
        for (String bomName : bomNames)
        {
        	try
        	{
	            byte[] bytesBom = ZipFileHelper.getEntry(data, bomName + ".bom");
	            InputStreamReader bomReader = new InputStreamReader(new ByteArrayInputStream(bytesBom), "UTF-8");
	            // For the name "Customer" and locale en_US, Locale.toString gives "en_US", so the
	            // entry read is "Customer_en_US.voc".
	            byte[] bytesVoc = ZipFileHelper.getEntry(data,bomName + '_' + locale+ ".voc");
	            InputStreamReader vocReader = new InputStreamReader(new ByteArrayInputStream(bytesVoc), "UTF-8");
	            vocs.add(IlrBOMVocabularyIOHelper.readBOMVocabulary(bomReader, vocReader, locale, false));
        	}
        	catch (IOException exc)
        	{
        		// A failure for one name is logged and the loop moves to the next name, so vocs
        		// can end up with fewer entries than bomNames.
        		org.apache.log4j.Logger.getLogger(getClass()).error(exc.getMessage(), exc);
        	}
        	catch (IlrSyntaxError se) 
        	{
        		org.apache.log4j.Logger.getLogger(getClass()).error(se.getMessage(), se);
        	}
        	catch (IlrSerializerError se) 
        	{
        		org.apache.log4j.Logger.getLogger(getClass()).error(se.getMessage(), se);
        	}
        }
    }
    public boolean vocabularyChanged(Locale locale) {
        // Always false, so the runtime is never told to reload for any locale.
        return false;
    }

	private static byte[] getBomArchive(AnalyticDataView model)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AnalyticDataViewParserFactory.newInstance().exportILogBomArchive(model, out);
		return out.toByteArray();
	}
	
	private static ArrayList<String> getBomEntryNames(AnalyticDataView model)
	{
		ArrayList<String> bomEntries = new ArrayList<>();
		
		for (BomEntry bomEntry : model.getDataModel().getBomEntry())
		{
			List<Vocalization> vocList = bomEntry.getVocalization();
			for (Vocalization voc : vocList)
			{
				// Only null parsed vocalizations are filled, so existing ones are kept, and the
				// model itself is changed.
				if (voc.getParsedVocalization() == null) {
                    voc.setParsedVocalization(voc.getUnparsedVocalization());
                }
			}
			bomEntries.add(bomEntry.getName());
		}
		return bomEntries;
	}
	
	@SuppressWarnings("resource")
	private static void dump(File file, byte[] data) throws IOException
	{
		try (FileOutputStream fos = new FileOutputStream(file)) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			// try-with-resources closes the file stream even if the copy fails.
			IOUtils.copyLarge(bis, fos);
			bis.close();
		}
	}
}
