package com.qualara.adv.internal.dataService;

import com.qualara.adv.Copyright;
import com.qualara.scoring.ILocalizableText;
import com.qualara.scoring.context.ThreadContextHelper;

/**
 * Contains the Data Service localization keys.
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Corp. Products: Collaboration and Deployment Services\r\n\r\n\u00a9 Copyright Example Corp. 2013, 2016\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public enum DataServiceText implements ILocalizableText {
	/**
	 * Error setting DataBranch in intermediate object
	 */
	ERROR_SETTING_DATA_BRANCH("$$analyticdataview/ErrorSettingDataBranch"),

	/**
	 * BOMCache Error: Could not read/resolve behavioral Object Model.
	 */
	ERROR_READING_BOM("$$analyticdataview/ErrorReadingBOM"),

	/**
	 * Missing table error setting access plan: "{0}"
	 */
	MISSING_TABLES("$$analyticdataview/MissingTables"),

	/**
	 * Missing column error setting access plan: "{0}"
	 */
	MISSING_COLUMNS("$$analyticdataview/MissingColumns"),

	/**
	 * SQL exception occurred: "{0}"
	 */
	SQL_ERROR("$$analyticdataview/SqlError"),

	/**
	 * Missing data for attribute "{0}".
	 */
	MISSING_DATA("$$analyticdataview/MissingData"),

	/**
	 * Access plan is not real time
	 */
	INVALID_PLAN_TYPE("$$analyticdataview/InvalidPlanType"),

	/**
	 * Error retrieving resource: {0}
	 */
	ERROR_READING_RESOURCE("$$analyticdataview/ErrorReadingResource"),

	/**
	 * Adapter could not be found: {0}
	 */
	ADAPTER_NOT_FOUND("$$analyticdataview/AdapterNotFound"),

	/**
	 * Unsupported adapter type: {0}
	 */
	UNSUPPORTED_ADAPTER_TYPE("$$analyticdataview/UnsupportedAdapterType"),

	/**
	 * PSAPI error: {0}
	 */
	PSAPI_ERROR("$$analyticdataview/PsapiError"),

	/**
	 * No data supplied.
	 */
	NO_INPUT_DATA("$$analyticdataview/NoInputData"),

	/**
	 * Invalid attribute requested: {1} for outcome {0}
	 */
	INVALID_ATTRIBUTE("$$analyticdataview/InvalidAttribute"),

	/**
	 * An error occurred while generating the DSL grammar
	 */
	ERROR_GENERATING_GRAMMAR("$$analyticdataview/ErrorGeneratingGrammar"),

	/**
	 * Data class not found: {0}.
	 */
	CLASS_NOT_FOUND("$$analyticdataview/ClassNotFound"),

	/**
	 * Access plan not found: {0}.
	 */
	ACCESS_PLAN_NOT_FOUND("$$analyticdataview/AccessPlanNotFound"),

	/**
	 * Error mapping datasources.
	 */
	ERROR_MAPPING_DATASOURCE("$$analyticdataview/ErrorMappingDatasources"),

	/**
	 * The table {0} does not contain the column {1}.
	 */
	INVALID_FILTER_REFERENCE("$$analyticdataview/InvalidFilterReference"),

	/**
	 * Outcome dependencies selected by attribute {0} do not resolve.
	 */
	ATTRIBUTE_DEPENDENCY("$$analyticdataview/AttributeDependency"),

	/**
	 * The row limit {0} for table {1} has been exceeded.
	 */
	ROW_LIMIT_EXCEEDED("$$analyticdataview/RowLimitExceeded"),

	/**
	 * Failed to initialize cache settings: {0}.
	 */
	CACHE_INIT_FAILURE("$$analyticdataview/CacheInitFailure"),

	/**
	 * Modeler data model error: {0}
	 */
	MODELER_TERMINAL_NODE_ERROR("$$analyticdataview/ModelerDataModelError"),

	/**
	 * Table dependency cycle detected: {0}
	 */
	TABLE_DEPENDENCY_CYCLE("$$analyticdataview/TableDependencyCycle"),

	/**
	 * Input Table {0} is Missing
	 */
	TABLE_DESCRIPTION("$$analyticdataview/TableDescription"),

	/**
	 * Unknown
	 */
	UNKNOWN_LABEL("$$analyticdataview/UnknownLabel");
	
	/**
	 * The localization key.
	 */
	private final String i_key;

	/**
	 * Creates a text entry for the given localization key.
	 */
	private DataServiceText(String key) {

		// Stores the unresolved key; lookup happens only in toLocalizedText.
		i_key = key;
	}

	@Override
	public String toString() {

		// Yields the raw key, not localized text, so logging or concatenating a constant shows the
		// key.
		return getKey();
	}

	public String getKey() {

		return i_key;
	}

	public String toLocalizedText(Object... inParams) {

		// Resolved on each call through the current thread's context. Parameters fill the {0}, {1}
		// placeholders in the text.
		return ThreadContextHelper.getLocalizedMessage(i_key, inParams);
	}
}
