/*
 * Maps configured payload fields onto custom fields for order, execution and trade events, checks
 * and converts each value by its declared data type, and packs the results into one XML string on
 * the event. init() reads a YAML file into a CustomFieldConfiguration and drops every entry whose
 * name, mapping or type fails validation, collecting the upper-cased mappings into mappedFields
 * along the way. process() loads the configuration lazily, picks the order, execution or trade
 * list by the EVENTTYPE field, and populateCustomFields() copies each accepted value onto the
 * payload under its custom name. generateXMlAndAddToPayload() then writes those names and values
 * as a customFields document into CUSTOMFIELDSXML. The event is then passed to the listener if one
 * is set, whether or not custom fields were built.
 */
package com.elratix.integration.transform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.data.customFields.ConfigNode;
import com.elratix.integration.data.customFields.CustomFieldConfiguration;
import com.elratix.integration.data.customFields.DataType;
import com.elratix.integration.data.customFields.ExecutionAndTradeFields;
import com.elratix.integration.data.customFields.OrderFields;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration and mappedFields belong to each instance and are filled on first use, while the
 * boolean word lists are static and shared by every instance.
 */
public class CustomDataTransform implements DataEventProcessor, Serializable {
	/**
	 * Upper-case words accepted as boolean true or false. init() fills them once, and
	 * validatePayloadField() compares them against the trimmed, upper-cased value, so "yes", "Yes"
	 * and "1" all give "1".
	 */
	static final List<String> trueValues = new ArrayList<>();
	static final List<String> falseValues = new ArrayList<>();
	private static final Logger LOGGER = LogManager.getLogger(CustomDataTransform.class);
	/**
	 * Next processor in the chain; process() returns its result, or true when it is null.
	 */
	DataEventProcessor listener;
	/**
	 * Null until a load and its validation both succeed; process() tests this field to decide
	 * whether the configuration is loaded.
	 */
	CustomFieldConfiguration customFieldConfiguration;
	private String configFilePath;
	/**
	 * Upper-cased payload field names from every config node that had a mapping, across all three
	 * sections. A name is added before its node's other checks, so mappings of nodes later dropped
	 * for a bad name or type stay here, and duplicates are kept. Only the client-data enrichment
	 * reads this list.
	 */
	private List<String> mappedFields = new ArrayList<>();
	/**
	 * When true, process() copies every mapped field into a CLIENTDATA_ prefixed field, whatever
	 * the event type.
	 */
	private boolean enrichClientDataFields = false;
	// Accepted DATE formats: seconds, milliseconds or microseconds precision
	Pattern dateTimePattern = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d");
	/**
	 * matches() must cover the whole trimmed value, and \s allows any single whitespace character
	 * between date and time. A fraction of any length other than three or six digits matches none
	 * of the three patterns.
	 */
	Pattern dateTimeMillisPattern = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d");
	Pattern dateTimeMicrosPattern = Pattern
			.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d\\d\\d\\d");


	/**
	 * Sets the processor called after this one; it may be left unset.
	 */
	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	public void init() {
		// Locking on trueValues keeps two instances initialising at once from filling the shared
		// lists twice, and the emptiness check makes later init() calls skip the fill.
		synchronized (trueValues) {
			if (trueValues.isEmpty()) {
				Collections.addAll(trueValues, "TRUE", "YES", "1");
				Collections.addAll(falseValues, "FALSE", "NO", "0");
			}
		}
		LOGGER.info("CustomDataTransform init method called..");
		// findAndRegisterModules() adds any Jackson modules found on the classpath, so
		// configuration types that need them can be read.
		ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
		mapper.findAndRegisterModules();
		// A read or validation failure is logged. customFieldConfiguration then stays null,
		// and process() calls init() again on the next event.
		try {
			LOGGER.info("Loading custom fields configuration from file: " + configFilePath);
			// A null configFilePath makes new File throw NullPointerException, which lands in the
			// second catch and is logged as a validation failure.
			customFieldConfiguration = mapper.readValue(new File(configFilePath), CustomFieldConfiguration.class);
			validateConfiguration();
		} catch (IOException e) {
			LOGGER.error("Failed to load custom fields configuration from file: " + configFilePath, e);
			customFieldConfiguration = null;
			// Clearing mappedFields stops a later retry from stacking mappings left over from a
			// half-validated load.
			mappedFields.clear();
		} catch (Exception e) {
			LOGGER.error("Failed to validate custom fields configuration from file: " + configFilePath, e);
			customFieldConfiguration = null;
			mappedFields.clear();
		}
	}

	/**
	 * Replaces each of the three config lists with the list returned by validateConfigList(),
	 * which removes bad entries in place, then writes all warnings and errors as one framed INFO
	 * block. A null configuration is left untouched.
	 */
	private void validateConfiguration() throws Exception {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Validating customFieldsConfiguration");
		}
		if (customFieldConfiguration != null) {
			customFieldConfiguration.getOrderConfigs();
			customFieldConfiguration.getExecutionConfigs();
			customFieldConfiguration.getTradeConfigs();
			StringBuffer configValidationErrors = new StringBuffer();
			StringBuffer configValidationWarnings = new StringBuffer();
			customFieldConfiguration.setOrderConfigs(validateConfigList(customFieldConfiguration.getOrderConfigs(),
					EventType.ORDER, configValidationErrors, configValidationWarnings));
			customFieldConfiguration.setExecutionConfigs(validateConfigList(customFieldConfiguration.getExecutionConfigs(),
					EventType.EXEC, configValidationErrors, configValidationWarnings));
			customFieldConfiguration.setTradeConfigs(validateConfigList(customFieldConfiguration.getTradeConfigs(),
						EventType.TRADE, configValidationErrors, configValidationWarnings));


			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("*****************Printing valid order configs******************");
				customFieldConfiguration.getOrderConfigs().forEach(LOGGER::debug);
				LOGGER.debug("*****************Printing valid execution configs**************");
				customFieldConfiguration.getExecutionConfigs().forEach(LOGGER::debug);
				LOGGER.debug("*****************Printing valid trade configs**************");
				customFieldConfiguration.getTradeConfigs().forEach(LOGGER::debug);
			}

			// The framed block is logged only when at least one warning or error was found, with
			// warnings placed before errors.
			if (configValidationWarnings.length() > 0 || configValidationErrors.length() > 0) {
				StringBuffer validationLogger = new StringBuffer();
				validationLogger.append(System.lineSeparator()).append("********************************************************************************************");
				validationLogger.append(System.lineSeparator()).append("         Refer this block only for Custom Fields configuration Warnings and Errors");
				validationLogger.append(System.lineSeparator()).append("********************************************************************************************");

				if (configValidationWarnings.length() > 0) {
					validationLogger.append(System.lineSeparator()).append(System.lineSeparator()).append("                 *********Warnings*********            ");
					validationLogger.append(configValidationWarnings);
				}
				if (configValidationErrors.length() > 0) {
					validationLogger.append(System.lineSeparator()).append(System.lineSeparator()).append("                 *********Errors*********            ");
					validationLogger.append(configValidationErrors);
				}
				validationLogger.append(System.lineSeparator()).append("********************************************************************************************");
				validationLogger.append(System.lineSeparator()).append("         Custom Fields Warnings and Errors block ends here");
				validationLogger.append(System.lineSeparator()).append("********************************************************************************************");
				LOGGER.info(validationLogger.toString());
			}
		}
	}

	/**
	 * Checks each node, removes the failing ones from the given list in place and returns that
	 * same list; a null or empty list comes back as is. Example for ORDER: a mapping "px" becomes
	 * "PX", and the node is kept only if its name is an OrderFields constant not seen before in
	 * this section and its upper-cased type is a DataType constant.
	 */
	private List<ConfigNode> validateConfigList(List<ConfigNode> configNodes, EventType eventType,
												StringBuffer configValidationErrors, StringBuffer configValidationWarnings) {

		if (configNodes != null && !configNodes.isEmpty() && eventType != null) {
			String configType = eventType.toString();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Validating " + configType + "configs..");
			}
			Set<String> fieldSet = new HashSet<>();
			List<ConfigNode> invalidNodes = new ArrayList<>();


			for (ConfigNode node : configNodes) {
				String fieldName = node.getName();
				// A missing mapping is only a warning, but the node is still dropped. The
				// remaining checks still run and can add the same node again with errors.
				if (StringUtils.isEmpty(node.getFieldMapping())) {
					invalidNodes.add(node);
					configValidationWarnings.append(System.lineSeparator()).append("Field mapping is not present for " + configType + " Field: " + fieldName);

				} else {
					node.setFieldMapping(node.getFieldMapping().toUpperCase(Locale.ENGLISH));
					mappedFields.add(node.getFieldMapping());
				}

				if (eventType == EventType.ORDER) {
					if (!(EnumUtils.isValidEnum(OrderFields.class, fieldName))) {
						configValidationErrors.append(System.lineSeparator()).append(fieldName + " is not a valid Custom Field for " + configType);
						invalidNodes.add(node);
					}
				} else if (eventType == EventType.EXEC || eventType == EventType.TRADE) {
					if (!(EnumUtils.isValidEnum(ExecutionAndTradeFields.class, fieldName))) {
						configValidationErrors.append(System.lineSeparator()).append(fieldName + " is not a valid Custom Field for " + configType);
						invalidNodes.add(node);
					}
				}

				// The first node with a given name wins; each later node with that name is dropped
				// with an error.
				if (fieldSet.contains(fieldName)) {
					invalidNodes.add(node);
					configValidationErrors.append(System.lineSeparator())
							.append(fieldName + " is configured multiple times in " + configType + " Fields section of CustomFieldsConfig file");
				} else {
					fieldSet.add(fieldName);
				}
				if (node.getType() != null) {
					node.setType(node.getType().toUpperCase(Locale.ENGLISH));
				}
				// A null type fails this check too, since EnumUtils returns false for a null name.
				if (!(EnumUtils.isValidEnum(DataType.class, node.getType()))) {
					invalidNodes.add(node);
					configValidationErrors.append(System.lineSeparator()).append("Type [" + node.getType()
							+ "] is invalid datatype for fieldName " + fieldName + " in " + configType
							+ " Fields section of CustomFieldsConfig file");
				}
			}
			// A node may appear in invalidNodes several times; removeAll handles the repeats.
			configNodes.removeAll(invalidNodes);
		}
		return configNodes;
	}

	/**
	 * Returns the listener's result, or true when there is no listener. Exceptions from XML
	 * building or from the listener propagate to the caller.
	 */
	@Override
	public boolean process(DataEvent payload) throws Exception {
		LOGGER.info("Called CustomDataTransform bean");
		if (customFieldConfiguration == null) {
			init();
		}

		// With no EVENTTYPE or no loaded configuration, no custom fields are built, but the listener is still called.
		if (customFieldConfiguration == null) {
			LOGGER.error("Unable to process Custom Fields as the configuration is not loaded from file: " + configFilePath);
		} else if (payload.getDataField("EVENTTYPE") != null) {
			String messageType = payload.getDataField("EVENTTYPE").toString();
			// AMEND and CANCEL share the order configuration. Any other EVENTTYPE builds no custom
			// fields but still reaches enrichment and the XML step, which then writes nothing.
			boolean order = (messageType != null
					&& (messageType.equals("ORDER") || messageType.equals("AMEND") || messageType.equals("CANCEL")));
			boolean exec = (messageType != null && messageType.equals("EXEC"));
			boolean trade = (messageType != null && messageType.equals("TRADE"));

			List<String> customFieldNameList = new ArrayList<>();
			// The id only labels validation warnings, and it stays null when the id field is
			// absent.
			String transactionId = null;
			if (order) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Processing custom Fields configuration for orders");
				}
				if (payload.getDataField("CLIENTORDERID") != null) {
					transactionId = payload.getDataField("CLIENTORDERID").toString();
				}

				populateCustomFields(payload, customFieldConfiguration.getOrderConfigs(), customFieldNameList, transactionId);

			} else if (exec) {
				if (payload.getDataField("EXECUTIONID") != null) {
					transactionId = payload.getDataField("EXECUTIONID").toString();
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Processing custom Fields configuration for executions");
				}
				populateCustomFields(payload, customFieldConfiguration.getExecutionConfigs(), customFieldNameList, transactionId);
			} else if (trade) {
				if (payload.getDataField("TRADEID") != null) {
					transactionId = payload.getDataField("TRADEID").toString();
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Processing custom Fields configuration for trades");
				}
				populateCustomFields(payload, customFieldConfiguration.getTradeConfigs(), customFieldNameList, transactionId);
			}
			if (enrichClientDataFields) {
				// Passes the shared mappedFields, so fields mapped in any section are copied, not
				// only those of the section used for this event.
				enrichPayloadWithClientDataFields(payload, mappedFields);
			}
			generateXMlAndAddToPayload(payload, customFieldNameList);
		} else {
			LOGGER.error("Unable to process Custom Fields as EVENTTYPE is not populated in payload");
		}

		if (listener != null) {
			return listener.process(payload);
		}
		return true;
	}

	/**
	 * For each non-empty mapped name not already prefixed, copies its value into
	 * CLIENTDATA_<name>, even when that value is null. For example, a mapping PX produces
	 * CLIENTDATA_PX.
	 */
	private void enrichPayloadWithClientDataFields(DataEvent payload, List<String> mappedFields) {
		if (!mappedFields.isEmpty()) {
			for (String mappedField : mappedFields) {
				if (StringUtils.isNotEmpty(mappedField) && !mappedField.startsWith("CLIENTDATA_")) {
					Object value = payload.getDataField(mappedField);
					payload.setDataField("CLIENTDATA_" + mappedField, value);
				}
			}
		}
	}


	/**
	 * Builds a customFields element with one child for each recorded name whose payload value is
	 * non-null, serialises it with the default Transformer and stores the text in CUSTOMFIELDSXML.
	 * When no name has a value, the field is not set at all.
	 */
	private void generateXMlAndAddToPayload(DataEvent payload, List<String> customFieldNameList)
			throws ParserConfigurationException, TransformerException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("generateXMlAndAddToPayload");
		}

		if (!customFieldNameList.isEmpty()) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("customFields");
			payload.getData().get_SCHEMA();
			payload.getData().size();
			boolean firstField = true;
			boolean addCustomFieldsColumn = false;
			for (String customFieldName : customFieldNameList) {
				Object customDataField = payload.getDataField(customFieldName);
				if (customDataField != null) {
					// The root joins the document only once a first value is found, so an event
					// whose fields are all null produces no empty customFields document.
					if (firstField) {
						document.appendChild(root);
						firstField = false;
						addCustomFieldsColumn = true;
					}
					// Custom field names become element names, so each must be a valid XML name or
					// createElement throws a DOMException.
					Element customColumn = document.createElement(customFieldName);
					customColumn.appendChild(document.createTextNode(customDataField.toString()));
					root.appendChild(customColumn);
				}
			}
			if (addCustomFieldsColumn) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(document), new StreamResult(writer));
				String customFieldsXML = writer.getBuffer().toString();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("customFieldsXML: \n" + customFieldsXML);
				}
				payload.setDataField("CUSTOMFIELDSXML", customFieldsXML);
			}
		}
	}

	/**
	 * Reads each node's mapped field and converts it through validatePayloadField(). On success it
	 * writes the value back under the custom name and records that name for the XML step. Warnings
	 * for one event are gathered and logged as a single WARN message.
	 */
	private void populateCustomFields(DataEvent payload, List<ConfigNode> fieldConfigs,
									  List<String> customFieldNameList, String transactionId) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Populating custom fields in payload..");
		}
		if (!fieldConfigs.isEmpty()) {
			StringBuffer validationWarnings = new StringBuffer();
			for (ConfigNode configNode : fieldConfigs) {
				String mappedField = configNode.getFieldMapping();
				String customFieldName = configNode.getName();
				Object payloadField = payload.getDataField(mappedField);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Sending [" + mappedField + "] to validate against " + configNode.toString());
				}

				payloadField = validatePayloadField(payloadField, configNode, validationWarnings, transactionId);
				// A null result means missing, empty or rejected input, so the custom field is
				// neither set nor listed.
				if (payloadField != null) {
					payload.setDataField(customFieldName, payloadField);
					customFieldNameList.add(customFieldName);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Added custom field to Payload:- [Mapped Field: " + mappedField + "] [CustomFieldName: " + customFieldName +
								"] [Value: " + payloadField.toString() + "]");
					}
				}
			}
			if (validationWarnings.length() > 0) {
				validationWarnings.insert(0, System.lineSeparator() + "***** Validation warnings for Custom Fields *****");
				LOGGER.warn(validationWarnings.toString());
			}
		}
	}

	/**
	 * Returns the value to store, or null to skip the field, and null or empty input gives null at
	 * once. The value is trimmed for the checks, but string, date and other types return the
	 * original object untrimmed. Only BOOLEAN, DOUBLE and INTEGER replace it with a converted
	 * value.
	 */
	private Object validatePayloadField(Object payloadField, ConfigNode configNode, StringBuffer validationWarnings, String transactionId) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Validating payloadField against configNode");
		}
		if (payloadField != null) {
			String payloadFieldValue = payloadField.toString();
			if (StringUtils.isNotEmpty(payloadFieldValue)) {

				payloadFieldValue = payloadFieldValue.trim();
				DataType thisDataType = DataType.stringToDataType(configNode.getType());
				switch (thisDataType) {
					case SMALL_STRING:
						// Over-long values are not shortened here: the field is still returned in
						// full and only a warning is added.
						if (payloadFieldValue.length() > 50) {
							String loggerPrefix = "Message [" + transactionId + "] failed to validate " + configNode.getName() + ": ";
							validationWarnings.append(System.lineSeparator()).append(loggerPrefix)
									.append("breaches the size limit of 50 characters,hence only 50 characters will be persisted");
						}
						break;
					case MEDIUM_STRING:
						if (payloadFieldValue.length() > 255) {
							String loggerPrefix = "Message [" + transactionId + "] failed to validate " + configNode.getName() + ": ";
							validationWarnings.append(System.lineSeparator()).append(loggerPrefix)
									.append("breaches the size limit of 255 characters,hence only 255 characters will be persisted");
						}
						break;
					case BOOLEAN:
						// Example: " no " trims to "no", upper-cases to "NO", is found in
						// falseValues and becomes the string "0". "maybe" instead gives null and a
						// warning.
						String upperCaseValue = payloadFieldValue.toUpperCase(Locale.ENGLISH);
						if (trueValues.contains(upperCaseValue)) {
							payloadField = "1";
						} else if (falseValues.contains(upperCaseValue)) {
							payloadField = "0";
						} else {
							payloadField = null;
							String loggerPrefix = "Message [" + transactionId + "] failed to validate " + configNode.getName() + ": ";
							validationWarnings.append(System.lineSeparator()).append(loggerPrefix)
									.append(payloadFieldValue + " is not a valid boolean value");
						}
						break;
					case DATE:
						if (!dateTimePattern.matcher(payloadFieldValue).matches()
								&& !dateTimeMillisPattern.matcher(payloadFieldValue).matches()
								&& !dateTimeMicrosPattern.matcher(payloadFieldValue).matches()) {
							payloadField = null;
							String loggerPrefix = "Message [" + transactionId + "] failed to validate " + configNode.getName() + ": ";
							validationWarnings.append(System.lineSeparator()).append(loggerPrefix)
									.append(payloadFieldValue + " is not in a valid date format");
						}
						break;
					case DOUBLE:
						try {
							// parseDouble also accepts forms such as "1e3" and "NaN", so these
							// pass and are stored as a Double.
							payloadField = Double.parseDouble(payloadFieldValue);
						}
						catch(NumberFormatException e){
							payloadField = null;
							String loggerPrefix = "Message [" + transactionId + "] failed to validate " + configNode.getName() + ": ";
							validationWarnings.append(System.lineSeparator()).append(loggerPrefix)
									.append(payloadFieldValue + " is not a valid double value");
						}
						break;
					case INTEGER:
						try {
							// A decimal such as "12.0", or any value outside the int range, throws
							// here, so the field is dropped with a warning.
							payloadField = Integer.parseInt(payloadFieldValue);
						}
						catch(NumberFormatException e){
							payloadField = null;
							String loggerPrefix = "Message [" + transactionId + "] failed to validate " + configNode.getName() + ": ";
							validationWarnings.append(System.lineSeparator()).append(loggerPrefix)
									.append(payloadFieldValue + " is not a valid integer value");
						}
						break;
					// Any other DataType passes without checks and keeps the original value.
					default:
						break;
				}
				return payloadField;
			}
		}
		return null;
	}

	/**
	 * Must be set before init() or the first process() call.
	 */
	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public void setEnrichClientDataFields(boolean enrichClientDataFields) {
		this.enrichClientDataFields = enrichClientDataFields;
	}

	/**
	 * Labels the three config sections during validation, while process() matches the raw
	 * EVENTTYPE strings instead.
	 */
	private enum EventType {ORDER, EXEC, TRADE}
}
