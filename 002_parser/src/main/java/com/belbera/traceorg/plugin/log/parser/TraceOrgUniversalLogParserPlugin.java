package com.belbera.traceorg.plugin.log.parser;

import com.belbera.traceorg.sdk.plugin.log.TraceOrgLogParserPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgGeoIPDetails;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKConstants;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses logs with rules from rules.json in the plugin folder. The first base-model regex that
 * matches picks the parser. That parser fills the base model, then tries its data models in order
 * and adds a full-text-search model.
 */
public class TraceOrgUniversalLogParserPlugin implements TraceOrgLogParserPlugin {
	
	//Initialized TraceOrgLogger with class name and plugin name
	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgUniversalLogParserPlugin.class, "Universal log parser");
	
	// m_rulePatterns is used for store the pre-compiled data model regex per plugin id
	private Map<String, HashMap<String, Pattern>> m_rulePatterns;
	
	// m_rulePreMatchedPatterns is used for store the pre-compiled prematch regex per plugin id
	private Map<String, HashMap<String, Pattern>> m_rulePreMatchedPatterns;
	
	// m_dateTimeFormatter is used for local cache of DateTimeFormatter
	private Map<String, DateTimeFormatter> m_dateTimeFormatter;
	
	// m_primaryRulePatterns is used for store the pre-compile regex primary data
	private Map<String, Pattern> m_primaryRulePatterns;
		
	// m_parserRules is used for store the details of data-parser contexts
	private List<HashMap<String, Object >> m_parserRules;
	
	//This keyword is used for store the details of decode-fields contexts
	private Map<String, Object> m_decode_fields;
	
	//m_jsonDeserializer is an object of JSONDeserializer, which is used for De serializable of data
	private JSONDeserializer m_jsonDeserializer;
	
	// PRIORITY_PATTERN is a static variable
	private static final String PRIORITY_PATTERN = "\\<(\\d+)\\>";
	
	// NUMERIC_REGEX is a static variable used for Numeric regex
	private static final String NUMERIC_REGEX = "^[\\+-]?[0-9]*[\\.]?[0-9]+([eE][\\+-]?[0-9]+)?$";
	 
	// NETAPP_SYSTEM_REGEX is a static regex which is used for decompose the system tag
	private static final String NETAPP_SYSTEM_REGEX = "<(\\w+)\\>(.*?)\\<\\/\\w+>";
	
	// NETAPP_EVENT_REGEX is a static regex which is used for decompose the EVENT tag
	private static final String NETAPP_EVENT_REGEX = "Name=(\\S+).>(\\w+)<";
		
	// DOUBLE_QUOTES is a static regex which is used for extracted the data which are inside the double quotes
	private static final String DOUBLE_QUOTES = "(\\\"(?:[^\\\"]*)\\\")";
	
	// DEFAULT_COLUMN is the field name which marks the quoted message column
	private static final String DEFAULT_COLUMN = "default_column";
	
	//Compiled numeric regex pattern
	private static final Pattern COMPILE_NUMERIC_PATTERN = Pattern.compile(NUMERIC_REGEX);
	
	// COMPILE_NETAPP_SYSTEM_PATTERN is a object of Pattern which is used for compiled the netapp system tag regex
	private static final Pattern COMPILE_NETAPP_SYSTEM_PATTERN = Pattern.compile(NETAPP_SYSTEM_REGEX);
	
	// COMPILE_NETAPP_EVENT_PATTERN is a object of Pattern which is used for compiled the netapp event tag regex
	private static final Pattern COMPILE_NETAPP_EVENT_PATTERN = Pattern.compile(NETAPP_EVENT_REGEX);
	
	// PLUGIN_TYPE is a static variable used for store the plugin type of Log parser Plugin.
	private static final String PLUGIN_TYPE = "universal-log-parser";
	
	// RULES_FILE is a static variable used for store the rules file.
	private static final String RULES_FILE = "rules.json";
	
	// DECODE_FILE is a static variable used for store the decode fields file.
	private static final String DECODE_FILE = "decode-fields.json";
	
	// PRIORITY is a static variable used for store the priority of log source.
	private static final String PRIORITY = "priority";
		
	// AUDIT_STATUS is a static variable used for store the audit status
	private static final String AUDIT_STATUS = "audit_status";
	
	// AUDIT_SUCCESS is a static variable used for store the successful audit status.
	private static final String AUDIT_SUCCESS = "Success";
		
	// RULES is a static variable used for store the key name of rules.
	private static final String RULES = "rules";
	
	// RULES_AUDIT_STATUS is a static variable used for store the rules audit status of rules contexts.
	private static final String RULES_AUDIT_STATUS = "audit-status";
	
	// DATA_PARSER is a static variable used for store the data parser of rules contexts.
	private static final String DATA_PARSER = "data-parser";
	
	// BASE_MODEL_ENABLED is a static variable used for store the base model enabled
	private static final String BASE_MODEL_ENABLED = "base-model-enabled";
	
	// BASE_MODEL_PREMATCH is a static variable used for store the prematch data.
	private static final String BASE_MODEL_PREMATCH = "base-model-prematch";
	
	// BASE_MODEL_NAME is a static variable used for store the base model name
	private static final String BASE_MODEL_NAME = "base-model-name";
	
	// MESSAGE_REQUIRED is a static variable used for store the message-required is true
	private static final String MESSAGE_REQUIRED = "message-required";
	
	// BASE_MODEL_FIELDS is a static variable used for store the base model fields
	private static final String BASE_MODEL_FIELDS = "base-model-fields";
	
	// BASE_MODEL_REQUIRED_FIELDS is a static variable used for store the base model required fields
	private static final String BASE_MODEL_REQUIRED_FIELDS = "base-model-required-fields";
	
	// BASE_MODEL_RESULT_REQUIRED is a static variable used for store the base model result required.
	private static final String BASE_MODEL_RESULT_REQUIRED = "base-model-result-required";
	
	// BASE_MODEL_CONDITION_REQUIRED is a static variable used for store the base model condition required.
	private static final String BASE_MODEL_CONDITION_REQUIRED = "base-model-condition-required";
	
	// FIELDS is a static variable used for store the fields of rules contexts.
	private static final String FIELDS = "fields";

	// PRIMARY_FIELDS is a static variable used for store the primary-field names.
	private static final String PRIMARY_FIELDS = "primary-field";
	
	// PRIMARY_FIELDS_VALUE is a static variable used for store the primary fields values.
	private static final String PRIMARY_FIELDS_VALUE = "primary-field-value";
	
	// RULE_ENABLED is a static variable used for store the enabled rules.
	private static final String RULE_ENABLED = "enabled";
	
	// BASE_MODEL_REGEX is a static variable used for store the base model regex of rules.
	private static final String BASE_MODEL_REGEX = "base-model-regex";
	
	// FIELD_DATA_MODEL is a static variable used for store the data-model of rules contexts.
	private static final String FIELD_DATA_MODEL = "data-model";
	
	// FIELD_REGEX is a static variable used for store the regex of rules contexts.
	private static final String FIELD_REGEX = "regex";
	
	// FIELD_PREMATCH is a static variable used for store the prematch of rules contexts.
	private static final String FIELD_PREMATCH = "prematch";
	
	// FIELD_NAME is a static variable used for store the name of rules contexts.
	private static final String FIELD_NAME = "name";
	
	// DECODE_FIELDS is a static variable used for store the decode fields of rules contexts.
	private static final String DECODE_FIELDS = "decode-fields";
	
	// IGNORE_PREMATCH_CONTENT is a static variable used for store the ignore prematch content of rules contexts.
	private static final String IGNORE_PREMATCH_CONTENT = "ignore-prematch-content";
	
	// GEO_IP_ENABLED is a static variable used for store the geo ip enabled of rules.
	private static final String GEO_IP_ENABLED = "geo-ip-enabled";
	
	// EXTRA_FIELD is a static variable used for store the extra fields of rules.
	private static final String EXTRA_FIELD = "extra-field";
	
	// REMOVE_EXTRA_FIELD is a static variable used for store the remove fields of rules.
	private static final String REMOVE_EXTRA_FIELD = "remove-fields";
	
	// AUDIT_KEY is a static variable used for store the key of audit status of rules contexts.
	private static final String AUDIT_KEY = "key";
	
	// AUDIT_VALUE is a static variable used for store the values of audit status of rules contexts.
	private static final String AUDIT_VALUE = "value";
	
	// JSON_DESERIALIZER is a static variable used for store json deserializer of  data parser.
	private static final String JSON_DESERIALIZER = "deserializer";
	
	// LOG_DATE_FORMAT is a static variable used for store the date format of data parser.
	private static final String LOG_DATE_FORMAT = "date-format";
	
	// LOG_YEAR_REQUIRED is a static variable used for store the year format of data parser.
	private static final String LOG_YEAR_REQUIRED = "year-required";
	
	// RECEIVED_TIME is a static variable used for store the received time of data parser.
	private static final String RECEIVED_TIME = "received-time";
	
	// CONVERT_TIMESTAMP is a static variable used for store the convert time of data parser.
	private static final String CONVERT_TIMESTAMP = "convert-timestamp";	
	
	/**
	 * DYNAMIC_PARSER is a static variable used for store the dynamic parser of data parser.
	 */
	private static final String DYNAMIC_PARSER = "dynamic-parser";
	
	// XML_PARSER is a static variable used for store the xml parser of data parser.
	private static final String XML_PARSER = "xml-parser";				
	
	/**
	 * This method will initiate all rules and patterns.
	 *
	 * @param p_parameterMap is the properties details which are defined by user for plugin configuration.
	 * @throws Exception is the exception if Any Exception will come ,then genrated from this method.
	 */
	@Override
	public void init(HashMap<String, Object> p_parameterMap) throws Exception {
		// Every failure is logged and swallowed, so the plugin may start with no rules. In that
		// case parse returns null.
		try {
			
			// Object of JSONDeserializer is used for store the data de-serialization
			m_jsonDeserializer = new JSONDeserializer();
			
			// we are retrive the rule file details if exists.
			File t_ruleFile = new File(TraceOrgSDKUtil.getStringValue(p_parameterMap.get("plugin-location")) + TraceOrgSDKConstants.PATH_SEPARATOR + RULES_FILE);
			// we are retrive the decode file details if exists.
			File t_decodeFile = new File(TraceOrgSDKUtil.getStringValue(p_parameterMap.get("plugin-location")) + TraceOrgSDKConstants.PATH_SEPARATOR + DECODE_FILE);
			
			// Without a rules file no rules are loaded and parse returns null for every log.
			if (t_ruleFile.exists()) {
				// load the all enabled data parser rules.
				m_parserRules = loadEnabledRules(t_ruleFile);
				// compile the all static rules regex and date-format if exists in rule file.
				compileDefaultPatterns(m_parserRules);
			}
			// Without a decode file m_decode_fields stays null. Priority decoding, XML parsing and
			// key/value data models then fail inside their own catch blocks.
			if(t_decodeFile.exists()){
				// load the all enabled decode details.
				m_decode_fields = Collections.unmodifiableMap(loadDecodeFields(t_decodeFile));
			}
		
		} catch (Exception p_exception) {
			//Log the exception if any exception will occure while initiated all rules and patterns.
			_logger.error(p_exception);
		}

	}
	
	/**
	 * This method will load the decode fields details.
	 
	 * @param p_decodeFile is the location of decode fields file.
	 * @return t_decodeField is the data which are present in decode field file.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> loadDecodeFields(File p_decodeFile){
			HashMap<String, Object> t_decodeField = new HashMap<String, Object>();
		try{
			// Used for store the all details of json file using file reader.			
			HashMap<String	, Object> t_decodeFieldsDetails = TraceOrgSDKUtil.deserialize(new FileReader(p_decodeFile));			
			if(t_decodeFieldsDetails!=null){
				List<HashMap<String,Object>> t_decodePluginFields = (List<HashMap<String,Object>>)t_decodeFieldsDetails.get("decode");
				if(t_decodePluginFields!=null && t_decodePluginFields.size()>0){
					// Only the first element of the "decode" list is used. Its keys are plugin ids
					// plus "facility" and "severity".
					t_decodeField.putAll(t_decodePluginFields.get(0));
				}
			}
		}catch(Exception p_exception){
			//Log the exception if any exception will occure.
			_logger.error(p_exception);
		}
		// An empty map is returned when the file is unreadable or has no "decode" entries.
		return t_decodeField;
	}

	/**
	 * This method will Parse the Log String and retrive the output in HashMap<String, Object>.
	 *
	 * @param p_parameterMap is the context details of the received log like message_uuid and timestamp.
	 * @param p_log is the raw log details.
	 * @throws Exception is the exception if Any Exception will come ,then generated from this method.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, HashMap<String, Object>> parse(HashMap<String, Object> p_parameterMap, String p_log) throws Exception {

		// Stays null when init loaded no rules, so parse then returns null for every log.
		HashMap<String, HashMap<String, Object>> t_model = null;
		HashMap<String, Object> t_baseModelResult = null, t_searchModel=null;
		String t_logMessage=null, t_dateTimeMessage=null, t_priorityMessage=null, t_priority=null, t_regex= null;
		Matcher t_matcher = null;
		ArrayList<String> t_fields = null;		
		boolean t_isParentMatched = false;
		
		try {
			// m_parserRules is used for store the all enabled data-parser which are done by user.
			if(m_parserRules!=null && m_parserRules.size()>0){
		
				// A null or empty log returns null, while a log that matches no rule returns an
				// empty map. Callers see these two outcomes differently.
				if(p_log==null || p_log.length()<=0)
					return t_model;
				else
					t_model = new HashMap<String, HashMap<String, Object>>();
				
				// the trimmed raw log including a possible priority header
				t_priorityMessage = p_log.trim();
				// Iterating the all enabled data-parser details and check for log is matched rules regex or not
				for (int i = 0; i < m_parserRules.size(); i++) { 		
					HashMap<String, Object> p_parserPlugins = m_parserRules.get(i);					
					// Assign the priority message in receive log data 
					t_logMessage = t_priorityMessage.trim();					
					// This check runs at the top of the next pass, so the first rule whose
					// base-model regex matches ends the loop. Rule order in the rules file
					// therefore decides which parser wins, and later rules are never tried for
					// that log.
					if(t_isParentMatched){ 						
						return t_model;
					}
					if (p_parserPlugins!= null && p_parserPlugins.size() > 0) {
						//Fetch the Base-model-regex details from plugin hash map, which is used for fetching valid data.						
						t_regex = TraceOrgSDKUtil.getStringValue(p_parserPlugins.get(BASE_MODEL_REGEX));						
						// Declaration of t_fields object for opening the all rules fields separated by comma.
						t_fields = new ArrayList<String>();						
						//we are pulled base model result details and put it into the log details 
						t_baseModelResult = new HashMap<String, Object>();						
						// Search model is refered to full text search details
						t_searchModel = new HashMap<String, Object>();						
						//Assigning the fields value from plugin hash map value
						String t_plugingFields = TraceOrgSDKUtil.getStringValue(p_parserPlugins.get(BASE_MODEL_FIELDS));
						if (t_plugingFields != null && t_plugingFields.length() > 0) {							
							// It is used for store the csv field values into string array.
							Collections.addAll(t_fields, t_plugingFields.split(","));							
							// the below contexts for JSON or XML parser data model
							if(p_parserPlugins.containsKey(JSON_DESERIALIZER) || p_parserPlugins.containsKey(XML_PARSER)){								
								// Netapp windows rules contexts having xml-parser contexts so we will parse the XML log
								if(p_parserPlugins.containsKey(XML_PARSER)){									
									// Matching the windows xml pattern from primary pattern list
									t_matcher = m_primaryRulePatterns.get(t_regex).matcher(t_logMessage);
									if(t_matcher.find()){										
										// parent is matched so remaining rules are skipped
										t_isParentMatched = true;
										// baseModelResult is used for store the result of parsed netapp windows xml log.
										t_baseModelResult = xmlParseRecord(t_logMessage, TraceOrgSDKUtil.getStringValue(p_parserPlugins.get("plugin-id")));
										//Checked the baseModelResult size is zero or not							
										if(t_baseModelResult!=null && t_baseModelResult.size()>0){											
											// Adding the logged timestamp to t_baseModelResult
											t_baseModelResult.put("timestamp", t_matcher.group(1).trim());
											if(p_parserPlugins.containsKey(DECODE_FIELDS)){
												decodeFieldValues(t_baseModelResult, (List<HashMap<String, Object >>) p_parserPlugins.get(DECODE_FIELDS));												
											}											
											//Checked the baseModelResult size is zero or not
											if(t_baseModelResult.size()>0){
												//applied the date time format if date format rules are present										
												convertTimestampFormat(t_baseModelResult, p_parserPlugins, p_parameterMap);												
												// Adding the data_model_name to search model
												t_searchModel.put("data_model_name",  TraceOrgSDKUtil.getStringValue(p_parserPlugins.get(BASE_MODEL_NAME)));									
												// Adding the message_uuid to search model
												t_searchModel.put("message_uuid", TraceOrgSDKUtil.getStringValue(p_parameterMap.get("message_uuid")));									
												// Adding the timestamp to search model
												t_searchModel.put("timestamp", t_baseModelResult.get("timestamp"));
												// Adding the full-text-search message to search model for search used
												t_searchModel.put("message", t_logMessage);
												// Adding the source_type details to search model for full text search mapping 
												t_searchModel.put("source_type", TraceOrgSDKUtil.getStringValue(p_parserPlugins.get(BASE_MODEL_NAME)));
												// we have added the search model in main model
												t_model.put("full-text-search", t_searchModel);
												
												// The XML path stores the result under a fixed model
												// name and drops the raw message. The full log stays
												// only in the full-text-search model.
												t_baseModelResult.remove("message");
												t_model.put("Windows NetApp Security Audit", t_baseModelResult);
												
												//adding Windows NetApp Security Audit name in search_model
												t_searchModel.put("data_model_name", "Windows NetApp Security Audit");
											}
										}										
									}
								}else{									
									// Checking the plugin pattern.
									t_matcher = m_primaryRulePatterns.get(t_regex).matcher(t_logMessage);
									// checking matcher result is matched with log details or if match found json pattern so code will run
									if(t_matcher.find()){
										// parent is matched so remaining rules are skipped
										t_isParentMatched = true;
										// converting json string to Hash Map<string, object>  if log result containing json parser
										HashMap<String, Object> t_partialResult = (HashMap<String, Object>)m_jsonDeserializer.deserialize(t_logMessage);
										// The whole log must be a JSON object. Only keys listed in
										// base-model-fields are copied, and null or "-" values are
										// skipped.
										if(t_partialResult!=null && t_partialResult.size()>0){
											for (int j = 0; j < t_fields.size(); j++) {
												// put data in base model result from the json fields.	
												if(t_partialResult.containsKey(TraceOrgSDKUtil.getStringValue(t_fields.get(j))) && t_partialResult.get(TraceOrgSDKUtil.getStringValue(t_fields.get(j)))!=null && !TraceOrgSDKUtil.getStringValue(t_partialResult.get(TraceOrgSDKUtil.getStringValue(t_fields.get(j)))).equalsIgnoreCase("-")){												
													// Hyphens in JSON key names become underscores in
													// the result, for example "src-ip" becomes "src_ip".
													t_baseModelResult.put(t_fields.get(j).replaceAll("-", "_"),TraceOrgSDKUtil.getStringValue(t_partialResult.get(TraceOrgSDKUtil.getStringValue(t_fields.get(j)))).trim());
												}
											}	//End of for
											//Checked the baseModelResult size is zero or not
											if(t_baseModelResult.size()>0){												
												//extra_field contexts is used for Column modification
												if(p_parserPlugins.containsKey(EXTRA_FIELD) && p_parserPlugins.get(EXTRA_FIELD) !=null){
														columnModifiedValue(t_baseModelResult,(List<HashMap<String, Object >>) p_parserPlugins.get(EXTRA_FIELD));														
												}												
												// if message field is present, the ": " separators are replaced
												if(t_baseModelResult.containsKey("message")){
													// Each ": " in the message becomes ":- ". The
													// data-model step later reads this message.
													t_baseModelResult.put("message", TraceOrgSDKUtil.getStringValue(t_baseModelResult.get("message")).replaceAll(": ", ":- "));
												}																								
												//applied the decode field pattern under data-model if decode field exists
												if(p_parserPlugins.containsKey(DECODE_FIELDS)){
													decodeFieldValues(t_baseModelResult, (List<HashMap<String, Object >>) p_parserPlugins.get(DECODE_FIELDS));											
												}												
												// put the receive and convert timestamp into log result	
												convertTimestampFormat(t_baseModelResult, p_parserPlugins, p_parameterMap);												
												
												// Adding the message_uuid to search model
												t_searchModel.put("message_uuid", TraceOrgSDKUtil.getStringValue(p_parameterMap.get("message_uuid")));									
												// Adding the timestamp to search model
												t_searchModel.put("timestamp", t_baseModelResult.get("timestamp"));
												// Adding the full-text-search message to search model for search used
												t_searchModel.put("message", t_logMessage);
												// Adding the source_type details to search model for full text search mapping 
												t_searchModel.put("source_type", TraceOrgSDKUtil.getStringValue(p_parserPlugins.get(BASE_MODEL_NAME)));
												// we have added the search model in main model
												t_model.put("full-text-search", t_searchModel);
												// call the data model extraction
												extractedDataModels(t_baseModelResult, t_model, p_parserPlugins, t_searchModel);
											}
									}
								}
							}
							}else{							
								//Applied a condition if log message having priority field so we are removed the tag and put the priority into log result
								if(p_parserPlugins.containsKey(BASE_MODEL_PREMATCH) && t_logMessage.indexOf("<") == 0 && (t_logMessage.indexOf(">") == 2 || t_logMessage.indexOf(">") == 3 || t_logMessage.indexOf(">") == 4)){
									//retrive the priority header information
									t_priority = t_priorityMessage.substring(t_priorityMessage.indexOf("<") + 1, t_priorityMessage.indexOf(">"));								
									// A non-numeric header is dropped from the message but no
									// priority, facility or severity is recorded.
									if(t_priority.matches("[0-9]+")){
										t_baseModelResult.put(PRIORITY,t_priority);
										// decode the priority message into facility and severity details
										decodePriority(t_baseModelResult, TraceOrgSDKUtil.getIntegerValue(t_priority.trim()));
									} 								
									//Remove the priority header and create the real data which require for parsing. 
									t_logMessage = t_priorityMessage.substring(t_priorityMessage.indexOf(">") + 1).trim();
								}
								//Compiled baseModelRegex data to check regex is contains in log data
								t_matcher =  m_primaryRulePatterns.get(t_regex).matcher(t_logMessage);							
								if(t_matcher.find()){
									// parent is matched so remaining rules are skipped
									t_isParentMatched = true;
									// Checking the rule is configured for the dynamic parser
									if(p_parserPlugins.containsKey(DYNAMIC_PARSER) && (!p_parserPlugins.containsKey(DYNAMIC_PARSER) || p_parserPlugins.get(DYNAMIC_PARSER) !=Boolean.FALSE)){									
										//check a default column contexts present or not if present then the below code will work for default column
										if(t_fields.contains(DEFAULT_COLUMN) && (t_logMessage.contains("\""))){												
											//pattern for check the quoted content 
											Matcher t_quoteMatcher = Pattern.compile(DOUBLE_QUOTES).matcher(t_logMessage);
											if(t_quoteMatcher.find()){
												// quoted content is removed from log message
												t_logMessage = t_logMessage.replaceAll(DOUBLE_QUOTES, "");
												// put the quoted content in base model result
												t_baseModelResult.put("description",t_quoteMatcher.group(0).replace("'", "").replace("\"", "").trim());
												t_baseModelResult.put("message",t_quoteMatcher.group(0).replace("'", "").replace("\"", "").trim());
											}
										}										
										if(p_parserPlugins.containsKey("date-time-required")){
											// t_matcher still holds the base-model matcher, so
											// group(1) is the first group of the base-model regex.
											if(t_matcher.groupCount()>=1){												
												//adding the timestamp in log result
												t_baseModelResult.put("timestamp",t_matcher.group(1).trim());											
												//prepare the log message for parsing
												t_dateTimeMessage = t_logMessage.split(TraceOrgSDKUtil.getStringValue(p_parserPlugins.get("date-time-required")))[1].trim();													
												//dynamic parser is used for comma separated values.
												dynamicParser(t_baseModelResult,t_fields, t_dateTimeMessage);
											}											
										}else{
											//dynamic parser is used for comma separated values.
											dynamicParser(t_baseModelResult,t_fields, t_logMessage);											
										}										
									}else{										
										//we get the parsed data from log regex based on field present in parent fields
										for (int j=0; j<t_fields.size(); j++) {											
											// put data in base model result from parent matcher group of the same position.
											if(t_matcher.groupCount()>=(j+1) && t_matcher.group(j+1)!=null && t_matcher.group(j+1).length()>0 && !TraceOrgSDKUtil.getStringValue(t_matcher.group(j+1)).equalsIgnoreCase("-")){												
												// Field j takes capture group j + 1, so the field
												// list order must follow the group order in the
												// base-model regex. Empty groups and "-" leave the
												// field out.
												t_baseModelResult.put(t_fields.get(j).trim(),t_matcher.group(j+1).replace("'", "").replace("\"", "").trim());
											}
										} /* End of for */
									}									
									// below code is used for decode field values with the static decode-field definition.
									if(p_parserPlugins.containsKey(DECODE_FIELDS)){										
										decodeFieldValues(t_baseModelResult, (List<HashMap<String, Object >>) p_parserPlugins.get(DECODE_FIELDS));											
									}									
									//Checked the base model result size is zero or not									
									if (t_baseModelResult.size() > 0) {										
										// extra_field contexts is used for Column modification 
										if(p_parserPlugins.containsKey(EXTRA_FIELD) && p_parserPlugins.get(EXTRA_FIELD)!=null){
											//column modification with time stamp and date.
											columnModifiedValue(t_baseModelResult,(List<HashMap<String, Object >>) p_parserPlugins.get(EXTRA_FIELD));											
										}										
										// if message is required the whole log message is stored as message
										if(t_baseModelResult.containsKey("message") && t_baseModelResult.get("message")!=null && p_parserPlugins.containsKey(MESSAGE_REQUIRED)){											
											// With message-required, a message captured by the
											// regex is replaced by the whole log with the priority
											// header and any quoted text removed. The full raw log
											// still goes to the search model below.
											t_baseModelResult.put("message", t_logMessage);
										}										
										// put the receive and convert timestamp into log result	
										convertTimestampFormat(t_baseModelResult, p_parserPlugins, p_parameterMap);										
										// Adding the message_uuid to search model
										t_searchModel.put("message_uuid", TraceOrgSDKUtil.getStringValue(p_parameterMap.get("message_uuid")));										
										// Adding the timestamp to search model
										t_searchModel.put("timestamp", t_baseModelResult.get("timestamp"));
										// Adding the full-text-search message to search model for search used
										t_searchModel.put("message", t_priorityMessage);
										// Adding the source_type details to search model for full text search mapping 
										t_searchModel.put("source_type", TraceOrgSDKUtil.getStringValue(p_parserPlugins.get(BASE_MODEL_NAME)));
										// we have added the search model in main model
										t_model.put("full-text-search", t_searchModel);
										// call the data model extraction
										extractedDataModels(t_baseModelResult, t_model, p_parserPlugins, t_searchModel);
										// add the geo ip details of source ip
										if(p_parserPlugins.containsKey(GEO_IP_ENABLED)){
											loadGeoIpDetails(t_baseModelResult);
										}
									}
								} /*End of if log parsing */
							}
						}
					}// End of if plugin is null
				} /* End of predefined pattern details for loop */
			}/*End of if parser rules are present.*/
		} /* End of try */catch (Exception p_exception) {
			//Exception is logged if any exception will occurred while fetching the data from user defined contexts.
			_logger.error(p_exception);
		} /*End of exception*/
		// If an exception ends parsing, the models already added are still returned.
		return t_model;
	}//End of method	
	
	/**
	 * This method is used for parse the netapp xml log details.
	 *
	 * @param p_logMessage is the raw log details
	 * @param p_pluginId is the plugin id used for fetch the decode fields.
	 * @return the HashMap<String, Object> this contexts is used for model details.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> xmlParseRecord(String p_logMessage, String p_pluginId) {
		HashMap<String, Object> t_result = new HashMap<String, Object>();
		Matcher t_matcher = null;
		try {
			// The offsets 8 and 11 are the lengths of "<System>" and "<EventData>". If either tag
			// pair is missing, substring throws and an empty result is returned.
			String t_systemData = p_logMessage.substring(p_logMessage.indexOf("<System>") + 8, p_logMessage.indexOf("</System>"));
			String t_eventData = p_logMessage.substring(p_logMessage.indexOf("<EventData>") + 11, p_logMessage.indexOf("</EventData>"));			
			t_matcher = COMPILE_NETAPP_SYSTEM_PATTERN.matcher(t_systemData);
			// Element names are translated through the plugin's decode map, and only mapped names
			// are kept.
			HashMap<String, String> t_decodeFields = (HashMap<String, String>) m_decode_fields.get(p_pluginId);			
			while (t_matcher.find()) {				
				// Single quotes, hyphens and commas are removed from each value before storing.
				if(t_matcher.groupCount()>1 && t_decodeFields.get(t_matcher.group(1).replace("'", "").trim())!=null){
					t_result.put(t_decodeFields.get(t_matcher.group(1).replace("'", "").trim()),
							t_matcher.group(2).replace("'", "").replaceAll("-", "").replaceAll(",", "").trim());
				}
			}

			// Event entries are read from the Name attribute and the element text that follows it.
			t_matcher = COMPILE_NETAPP_EVENT_PATTERN.matcher(t_eventData);
			while (t_matcher.find()) {
				if(t_matcher.groupCount()>1 && t_decodeFields.get(t_matcher.group(1).replace("'", "").trim())!=null){
					t_result.put(t_decodeFields.get(t_matcher.group(1).replace("'", "").trim()),
							t_matcher.group(2).replace("'", "").replaceAll("-", "").replaceAll(",", "").trim());
				}
			}
		} catch (Exception p_exception) {
			_logger.error(p_exception);
		}
		return t_result;
	}

	/**
	 * This method releases the plugin resources; nothing is held by this plugin.
	 *
	 * @param p_parameterMap is the properties details which are defined by user for plugin configuration.
	 * @throws Exception is the exception if Any Exception will come ,then genrated from this method.
	 */
	@Override
	public void destroy(HashMap<String, Object> p_parameterMap) throws Exception {
	}
	
	/**
	 * This method is used for parse the data model details.
	 *
	 * @param p_parentResult is the details which is parsed by plugin contexts which are available under data-parser contexts.
	 * @param p_model is the result model of parsed log details.
	 * @param p_plugin is the details which are contained all rules details which are defined by user.
	 * @param p_searchModel is the details which are contained all details which are parsed by base model.
	 */
	@SuppressWarnings("unchecked")
	private void extractedDataModels(HashMap<String, Object> p_parentResult, HashMap<String, HashMap<String, Object>> p_model, HashMap<String, Object> p_plugin, HashMap<String, Object> p_searchModel) {		
		HashMap<String, Object> t_result = null;
		ArrayList<String> t_fields = null;
		ArrayList<String> t_primaryFieldValue = null;
		String t_logMessage=null,t_pluginId=null, t_primaryField=null,t_regex,t_fieldText = null;
		List<HashMap<String, Object>> t_rules = null;
		boolean t_valid = false;
		Matcher t_matcher;
		try {			
			// fetching the plugin details from p_plugin contexts
			t_pluginId = TraceOrgSDKUtil.getStringValue(p_plugin.get("plugin-id"));			
			// fetching the data model rules
			t_rules =  (List<HashMap<String, Object>>) p_plugin.get(FIELD_DATA_MODEL);
			if(t_rules!=null && t_rules.size() > 0 && p_parentResult.containsKey("message")){	
				
				// Line breaks, tabs, literal "\r" text, double quotes and dollar signs are
				// stripped before data-model regexes run. Prematch and data-model regexes must
				// match this cleaned text.
				t_logMessage = TraceOrgSDKUtil.getStringValue(p_parentResult.get("message")).replaceAll("[\\r\\n\\t]+", "").replaceAll("[\\r\\n\\t]", "").replace("\\r", "").replace("\"", "").replaceAll("\\$", "").trim();				
					if(t_logMessage.length()>0){
						// the message is moved to message_info in the base model
						p_parentResult.put("message_info", p_parentResult.get("message"));
						p_parentResult.remove("message");
						// The base model is stored before any data model is tried. It is therefore
						// present in the output even when no data model matches.
						p_model.put(TraceOrgSDKUtil.getStringValue(p_plugin.get(BASE_MODEL_NAME)), p_parentResult);		
						for (HashMap<String, Object> t_rule : t_rules) {
							if (t_rule!=null && t_rule.containsKey(FIELDS) && t_rule.get(FIELDS)!=null) {												
								String t_plugingFields = TraceOrgSDKUtil.getStringValue(t_rule.get(FIELDS));
								if (t_plugingFields != null && t_plugingFields.length() > 0) {
	
									// Declaration of t_fields object for opening the all rules fields
									// separated by comma.
									t_fields = new ArrayList<String>();
	
									// result is used for store results
									t_result = new HashMap<String, Object>();
	
									Collections.addAll(t_fields, t_plugingFields.split(","));
	
									// checked data model condition is required, if required the primary field value decides the data model
									if (p_plugin.containsKey(BASE_MODEL_CONDITION_REQUIRED)
											&&  p_plugin.get(BASE_MODEL_CONDITION_REQUIRED)  == Boolean.TRUE) {
	
										// primary rule name is used for identify the specific data model values are fixed or not
										if (!t_rule.containsKey(PRIMARY_FIELDS_VALUE) || !t_rule.containsKey(PRIMARY_FIELDS)
												|| t_rule.get(PRIMARY_FIELDS_VALUE) == null || t_rule.get(PRIMARY_FIELDS) == null) {
											// With condition-required, a data model lacking
											// primary-field or primary-field-value is skipped,
											// never used as a fallback.
											continue;
										} else {										
											// t_primaryFieldValue is created for matching the value with primary key component.
											t_primaryFieldValue = new ArrayList<String>();											
											// Values are split on commas without trimming, so a
											// configured list like "a, b" only matches "a" and "
											// b". The result value is trimmed before comparison.
											Collections.addAll(t_primaryFieldValue, TraceOrgSDKUtil.getStringValue(t_rule.get(PRIMARY_FIELDS_VALUE)).split(","));									
											t_primaryField = TraceOrgSDKUtil.getStringValue(t_rule.get(PRIMARY_FIELDS)).trim();											
											// checked the primary field exists in parent result and its value is one of the primary field values
											
											if (!p_parentResult.containsKey(t_primaryField) || !t_primaryFieldValue.contains(TraceOrgSDKUtil.getStringValue(p_parentResult.get(t_primaryField)).trim())) {											
												continue;
											} else {												
												if (t_rule.containsKey(FIELD_PREMATCH) && t_rule.get(FIELD_PREMATCH)!=null) {												
													t_regex = TraceOrgSDKUtil.getStringValue(t_rule.get(FIELD_PREMATCH));
													// checked the prematch pattern is matched with log message or not										
													t_matcher = m_rulePreMatchedPatterns.get(t_pluginId).get(t_regex).matcher(t_logMessage);												
													if (t_matcher.find()) {														
														// if prematch content is ignored, only the text after the prematch is parsed
														if(t_rule.containsKey(IGNORE_PREMATCH_CONTENT)){															
															// The prematch is used again as a split regex, and
															// index 1 is the text after its first occurrence.
															// Text after a second occurrence is cut off.
															t_fieldText = TraceOrgSDKUtil.getStringValue(t_logMessage.split(t_regex)[1]).trim();
														}else
															t_fieldText =  t_logMessage;	
														// following contexts is refered to data model contexts
														if(extractRegexFields(t_rule, t_result, p_parentResult, p_model, t_fields, p_plugin, t_pluginId, t_fieldText, p_searchModel)){
															t_valid = true;
														}else{
															continue;
														}
													} else {														
														continue;
													}
												} else {													
													// following contexts for data model without prematch.
													if(extractRegexFields(t_rule, t_result, p_parentResult, p_model, t_fields, p_plugin, t_pluginId, t_logMessage, p_searchModel)){
														t_valid = true;
													}else{
														continue;
													}
												}
											}
										}
									} else {										
										// data model without primary field condition
										if(extractRegexFields(t_rule, t_result, p_parentResult, p_model, t_fields, p_plugin, t_pluginId, t_logMessage, p_searchModel)){
											t_valid = true;
										}else{
											continue;
										}
									}
									// The first data model whose regex matches wins. The rest are
									// not tried, so data-model order in the rules file matters.
									if(t_valid){break;}
								}
							}						
						} /* End of data model rule for loop */
						// if no data model is matched so put base model name in search model.
						if(!t_valid){p_searchModel.put("data_model_name", TraceOrgSDKUtil.getStringValue(p_plugin.get(BASE_MODEL_NAME)).replace("/", " "));}
					}
			}else if (p_parentResult!=null && p_parentResult.size()>0) {				
				// if data model rules contexts null or size is zero then so assign the parent result into model.
				p_parentResult.remove("message");
				// Put p_parentResult model into the Model variable and data model name.
				p_model.put(TraceOrgSDKUtil.getStringValue(p_plugin.get(BASE_MODEL_NAME)), p_parentResult);
				p_searchModel.put("data_model_name", TraceOrgSDKUtil.getStringValue(p_plugin.get(BASE_MODEL_NAME)).replace("/", " "));
			}
		}catch (Exception p_exception) {
			//Log the exception if any exception will occurred.
			_logger.error(p_exception);
		}
	}// end of method	
	
	/**
	 * This method is used for load the enabled data parser rules.
	 *
	 * @param p_fileName is the rules file.
	 * @return the pluginDetails is enabled data contexts details.
	 */
	@SuppressWarnings("unchecked")
	private static List<HashMap<String,Object>> loadEnabledRules(File p_fileName ){
		//pluginDetails is a result with the extracted data.
		List<HashMap<String,Object>> t_pluginDetails=null;
		List<HashMap<String,Object>> t_plugins=null;
		HashMap<String, Object> t_ruleDetail=null, t_rulePlugin = null,t_rules=null;
		List<HashMap<String, Object>> t_dataModels = null,t_dataModelLists = null;
		
		int t_rowCount =0;
		try{
			// Used for store the all details of json file using file reader.
			t_ruleDetail = TraceOrgSDKUtil.deserialize(new FileReader(p_fileName));
			// check for rules contexts details exists or not
			if(t_ruleDetail!=null){			
				t_rules = (HashMap<String, Object> )t_ruleDetail.get(RULES);				
				if(t_rules !=null && t_rules.size()>0){					
					t_pluginDetails = new ArrayList<HashMap<String, Object>>();
					// fetching data-parser details
					t_plugins =(List<HashMap<String, Object>>)t_rules.get(DATA_PARSER);							
					// check for data parser rules exists
					if(t_plugins!=null && t_plugins.size()>0){													
						for (int i=0; i<t_plugins.size(); i++) {									
							// Assign the data parser details in t_rulePlugin context
							t_rulePlugin = t_plugins.get(i);
							// Only a boxed Boolean identical to Boolean.TRUE enables a parser. A
							// string "true" leaves it out.
							if(t_rulePlugin!=null&&t_rulePlugin.size()>0 && t_rulePlugin.containsKey(BASE_MODEL_ENABLED) && t_rulePlugin.get(BASE_MODEL_ENABLED) == Boolean.TRUE){									
								// fetching the data model rules details from base model.
								t_dataModels = (List<HashMap<String, Object>>) t_rulePlugin.get(FIELD_DATA_MODEL);									
								// only the enabled data models are kept
								if(t_dataModels !=null){									
									t_dataModelLists = new ArrayList<HashMap<String, Object>>();									
									for (int j=0; j<t_dataModels.size(); ++j) {
										HashMap<String, Object> t_ruleContext = t_dataModels.get(j);									
										// Only data models whose enabled value is exactly
										// Boolean.TRUE are kept, preserving their file order.
										if (t_ruleContext != null && t_ruleContext.containsKey(RULE_ENABLED) && t_ruleContext.get(RULE_ENABLED) == Boolean.TRUE) {
											t_dataModelLists.add(t_ruleContext);
										}										
									}// end of inner for loop	
									//put the filtered data model list into parent model 										
									t_rulePlugin.put(FIELD_DATA_MODEL, t_dataModelLists);										
									// t_rowCount equals the list size, so parsers keep their file
									// order, which parse relies on for precedence.
									t_pluginDetails.add(t_rowCount, t_rulePlugin);
									t_rowCount++;
								}															
							}								
						}//End of for								
					}						
				}
			}								
		}catch(Exception p_exception){
			//Log the exception if any exception will occur while load the Enabled Rules.
			_logger.error(p_exception);
		}
		// Returns null when the file has no "rules" object. An empty list is returned when it has
		// no enabled data-parser.
		return t_pluginDetails;
	}
		
	/**
	 * This method is used for check the static data model rules regular expression.
	 *
	 * @param p_dataModel is the static data-model definition which are configured by user and it contains the regex lines for data parsing 
	 * @param p_dataResult is the Hashmap pass by reference, which is retun the parsed data result
	 * @param p_parserResult is the Hashmap pass by reference, which is retun the parsed data result through the base-model regex rules data processing
	 * @param p_rulesDataModels is the result model in which the data model result is stored
	 * @param p_fields is the Array list which contains the fields name components which are configured inside field contexts of data model object.
	 * @param p_parser is the static data parser details which are extracted from parsed rules.json file.
	 * @param p_pluginID is the plugin id of the data parser.
	 * @param p_logMessage is the message on which the data model regex is applied
	 * @param p_returnModel is the search model in which the data model name is stored
	 * @return true if the data model regex is matched.
	 */
	@SuppressWarnings("unchecked")
	private boolean extractRegexFields(HashMap<String, Object> p_dataModel, HashMap<String, Object> p_dataResult,HashMap<String, Object> p_parserResult,HashMap<String, HashMap<String, Object>> p_rulesDataModels, ArrayList<String> p_fields, HashMap<String, Object> p_parser, String p_pluginID, String p_logMessage, HashMap<String, Object> p_returnModel){
		String t_regex = null;
		String t_matchValue = null;
		HashMap<String,Object> t_auditValue = null;
		Matcher t_matcher = null;
		boolean t_isMatched = false;
		
		try{			
			// retrive the data model rules regex value 
			t_regex = TraceOrgSDKUtil.getStringValue(p_dataModel.get(FIELD_REGEX));
			// The data-model regex must have been compiled at init for this plugin id. Otherwise
			// the model is treated as not matched.
			if(t_regex!=null && t_regex.length()>0 && m_rulePatterns.containsKey(p_pluginID) && m_rulePatterns.get(p_pluginID).containsKey(t_regex)){
				// pre-compiled pattern of the data model is matched with the log message. 
				t_matcher = m_rulePatterns.get(p_pluginID).get(t_regex).matcher(p_logMessage);
				if(t_matcher.find()){
					t_isMatched = true;
					// Check audit status is present or not if available below code will work for this 
					if(p_dataModel.containsKey(RULES_AUDIT_STATUS) && p_dataModel.get(RULES_AUDIT_STATUS)!=null){
						// The audit-status entry sets a fixed key to a fixed value on every match,
						// whatever the log says.
						t_auditValue = (HashMap<String, Object>) p_dataModel.get(RULES_AUDIT_STATUS);
						// the configured audit key is set with the configured audit value 
						p_dataResult.put(TraceOrgSDKUtil.getStringValue(t_auditValue.get(AUDIT_KEY)).trim(),TraceOrgSDKUtil.getStringValue(t_auditValue.get(AUDIT_VALUE)));
					}					
					// check the rules field contexts key is contains the dynamic contexts or not
					if(p_parser.containsKey(DYNAMIC_PARSER) && (!p_parser.containsKey(DYNAMIC_PARSER) ||  p_parser.get(DYNAMIC_PARSER) !=Boolean.FALSE)){						
						// t_matchValue is the matched value with commas replaced by spaces
						t_matchValue = t_matcher.group(2).replace(",", " ").trim();						
						//decodeFields are used for store the decode field name of the plugin.
						HashMap<String, String> t_decodeFields = (HashMap<String, String>) m_decode_fields.get(p_pluginID);
						// matched key is one of the configured fields so the value is stored with its decoded name
						if(p_fields.contains(TraceOrgSDKUtil.getStringValue(t_matcher.group(1)).trim()) && t_matcher.group(2).trim().length()>0){												
							// A value matching the numeric pattern, such as "42" or "-1.5e3", is
							// stored through convertToLongValue. Other values are stored as text.
							if(COMPILE_NUMERIC_PATTERN.matcher(t_matchValue).matches()){						
								// generate the final result with numerical value.
								p_dataResult.put(t_decodeFields.get(TraceOrgSDKUtil.getStringValue(t_matcher.group(1)).trim()), TraceOrgSDKUtil.convertToLongValue(t_matchValue));						
							}else{						
								// generated the final result with any value.					
								p_dataResult.put(t_decodeFields.get(TraceOrgSDKUtil.getStringValue(t_matcher.group(1)).trim()), t_matchValue);
							}
						} /* End of if containing the context */					
						// remaining key value matches of the log message 								
						while(t_matcher.find()){
							t_matchValue = t_matcher.group(2).replace(",", " ").trim();								
							if(p_fields.contains(TraceOrgSDKUtil.getStringValue(t_matcher.group(1)).trim()) && t_matchValue.length()>0){									
								// The literal "NaN" is skipped, and a key without a decoded name
								// is not stored.
								if(t_decodeFields.containsKey(t_matcher.group(1).trim()) && !t_matchValue.equalsIgnoreCase("NaN")){
									if(COMPILE_NUMERIC_PATTERN.matcher(t_matchValue).matches()){							
										// generate the final result with numerical value.
										p_dataResult.put(t_decodeFields.get(TraceOrgSDKUtil.getStringValue(t_matcher.group(1)).trim()), TraceOrgSDKUtil.convertToLongValue(t_matchValue));
									}else{																			
										// generated the final result with any value.
										p_dataResult.put(t_decodeFields.get(TraceOrgSDKUtil.getStringValue(t_matcher.group(1)).trim()), t_matchValue);
									}
								}	
							}											
						}//end of while											
					}else{								
						for (int j=0; j<p_fields.size(); j++) {												
							// placeholder values "-", "." and "_" are skipped.
							if(t_matcher.groupCount()>=(j+1) && t_matcher.group(j + 1)!=null && t_matcher.group(j + 1).length()>0 && !TraceOrgSDKUtil.getStringValue(t_matcher.group(j + 1)).equalsIgnoreCase("-") && !TraceOrgSDKUtil.getStringValue(t_matcher.group(j + 1)).equalsIgnoreCase(".") && !TraceOrgSDKUtil.getStringValue(t_matcher.group(j + 1)).equalsIgnoreCase("_")){
								// Every hyphen and comma is removed from the value. For example,
								// "10-20" becomes "1020", so such fields should not carry
								// meaningful hyphens.
								p_dataResult.put( p_fields.get(j).trim(), t_matcher.group(j + 1).replace("'", "").replaceAll("-", "").replaceAll(",", "").trim());
							}										
						}/*end of main loop*/
					}					
					// data model result is merged into the parent result if required	
					if(p_parser.containsKey(BASE_MODEL_RESULT_REQUIRED)){
						// With base-model-result-required, the data-model fields merge into the
						// base model. No separate data-model entry or model name is recorded, yet
						// the match still returns true.
						p_parserResult.putAll(p_dataResult);
						// For introduced extra filed contexts based on data rules condition.
						if(p_dataModel.containsKey(EXTRA_FIELD) && p_dataModel.get(EXTRA_FIELD) !=null){
							// column modified value is used for column operations like merge , add, column value etc
							columnModifiedValue(p_parserResult,(List<HashMap<String, Object >>) p_dataModel.get(EXTRA_FIELD));												
						}												
					}else{		
						// decode the data based on decode rules defend by the user.
						if(p_dataModel.containsKey(DECODE_FIELDS)){
							decodeFieldValues(p_dataResult, (List<HashMap<String, Object >>) p_dataModel.get(DECODE_FIELDS));											
						}			
						// copy the required base model fields into the data model result.
						if(p_parser.containsKey(BASE_MODEL_REQUIRED_FIELDS) && p_parser.get(BASE_MODEL_REQUIRED_FIELDS) !=null){
							// The required field names are appended to p_fields as well. That list
							// is created fresh for each data model in the caller.
							Collections.addAll(p_fields, TraceOrgSDKUtil.getStringValue(p_parser.get(BASE_MODEL_REQUIRED_FIELDS)).split(","));																						
							for (String name :TraceOrgSDKUtil.getStringValue(p_parser.get(BASE_MODEL_REQUIRED_FIELDS)).split(",")) {								
								if (p_parserResult.containsKey(name)) {									
									p_dataResult.put(name, p_parserResult.get(name));
								}
							}							
						}		
						// timestamp and message_uuid are added in p_dataResult.
						p_dataResult.put("timestamp",TraceOrgSDKUtil.getStringValue(p_parserResult.get("timestamp")));
						p_dataResult.put("message_uuid",TraceOrgSDKUtil.getStringValue(p_parserResult.get("message_uuid")));					
						// data is added in p_rulesDataModels with data model name.
						p_rulesDataModels.put(TraceOrgSDKUtil.getStringValue(p_dataModel.get(FIELD_NAME)),p_dataResult);							
						// The matched data model name, with slashes as spaces, becomes the search
						// model name.
						p_returnModel.put("data_model_name", TraceOrgSDKUtil.getStringValue(p_dataModel.get(FIELD_NAME)).replace("/", " "));											
						if(p_dataModel.containsKey(EXTRA_FIELD) && (p_dataModel.get(EXTRA_FIELD) !=null)){
							// column modified value is used for column operations like merge , add, column value etc
							columnModifiedValue(p_dataResult,(List<HashMap<String, Object >>) p_dataModel.get(EXTRA_FIELD));												
						}									
					}
				}// parent matcher 
			}
		} catch (Exception p_exception) {
			_logger.error(p_exception);
		}		
		return t_isMatched;
	}
	
	/**
	 * This method is used for modify the column name and value in data model result.
	 *
	 * @param p_dataResult is the result in which the columns are modified.
	 * @param p_columnModifiedValue is the list of configured column operations.
	 */
	private void columnModifiedValue(HashMap<String, Object> p_dataResult,List<HashMap<String, Object >> p_columnModifiedValue) {		
		try{
			// checked columnModifiedValue available or not from user defined contexts
			if(p_columnModifiedValue!=null && p_columnModifiedValue.size()>0){
				for (int k=0; k < p_columnModifiedValue.size(); k++) {
					String t_columnName = null;
					ArrayList<String> t_fields = null;
					long t_longValue=0L;
					HashMap<String, Object> t_columnModifiedValue = p_columnModifiedValue.get(k);
					if(t_columnModifiedValue!=null){
						// t_fields is the configured column list split by comma.
						t_fields = new ArrayList<String>();
						// Only the first two names in "column" are used by the combine operations.
						Collections.addAll(t_fields, TraceOrgSDKUtil.getStringValue(t_columnModifiedValue.get("column")).split(","));					
						// "new" operation splits a column value by ":" into the configured columns
						if(t_columnModifiedValue.containsKey("column-operation") && t_columnModifiedValue.get("column-operation")!=null && t_columnModifiedValue.get("column-operation").equals("new")){
							t_columnName = TraceOrgSDKUtil.getStringValue(t_columnModifiedValue.get("column-name"));
							if(t_columnName!=null && t_columnName.length()>0 && p_dataResult.containsKey(t_columnName) && p_dataResult.get(t_columnName)!=null && TraceOrgSDKUtil.getStringValue(p_dataResult.get(t_columnName)).length()>0){
								String t_value = TraceOrgSDKUtil.getStringValue(p_dataResult.get(t_columnName));
								// remove old result column name and value from initial result.
								p_dataResult.remove(t_columnName);								
								String[] t_substringVal = t_value.split(":");
								if(t_substringVal.length>0){
									for (int j = 0; j < t_substringVal.length; j++) {
										// check t_substringVal result is not empty
										if(t_substringVal[j]!=null && t_substringVal[j].length()>0){
											p_dataResult.put(TraceOrgSDKUtil.getStringValue(t_fields.get(j)),t_substringVal[j]);												
										}
									}/*End of for Loop */
								}/*end of if t_substring*/
							}
						}else{
							// other operations combine the first two configured columns
							if(t_fields.size()>=2){
								// string type columns are concatenated with a space
								if(t_columnModifiedValue.containsKey("data-type-string")){									
									if(p_dataResult.containsKey(t_fields.get(0)) && p_dataResult.containsKey(t_fields.get(1)) && p_dataResult.get(t_fields.get(0))!=null && p_dataResult.get(t_fields.get(1))!=null){
										// The first two columns are joined with one space. For
										// example, "2024-01-01" and "10:00" would give one
										// combined value.
										p_dataResult.put(TraceOrgSDKUtil.getStringValue(t_columnModifiedValue.get("column-name")).trim(),TraceOrgSDKUtil.getStringValue(p_dataResult.get(t_fields.get(0))) + " " + p_dataResult.get(t_fields.get(1)));
										// With remove-fields, the two source columns are dropped
										// after joining.
										if(t_columnModifiedValue.containsKey(REMOVE_EXTRA_FIELD)){
												p_dataResult.remove(TraceOrgSDKUtil.getStringValue(t_fields.get(0)));
												p_dataResult.remove(TraceOrgSDKUtil.getStringValue(t_fields.get(1)));
										}										
									}
								}else{									
									// numeric columns are added
									if(p_dataResult.containsKey(t_fields.get(0)) && p_dataResult.containsKey(t_fields.get(1)) && p_dataResult.get(t_fields.get(0))!=null && p_dataResult.get(t_fields.get(1))!=null){	
										// The first two columns are added as numbers. For example,
										// 3 and 4 give 7, and a sum of zero or less is not stored.
										t_longValue = TraceOrgSDKUtil.getLongValue(p_dataResult.get(TraceOrgSDKUtil.getStringValue(t_fields.get(0)))) + TraceOrgSDKUtil.getLongValue(p_dataResult.get(TraceOrgSDKUtil.getStringValue(t_fields.get(1))));
										// only a sum greater than zero is added in result.
										if(t_longValue>0){											
											String t_value = TraceOrgSDKUtil.getStringValue(t_columnModifiedValue.get("column-name"));												
											p_dataResult.put(t_value.trim(),TraceOrgSDKUtil.getStringValue(TraceOrgSDKUtil.convertToLongValue(t_longValue)));
										}
									}
								}												
							}
						} /* end of column operation */							
					}					
				}				
			}
		}catch(Exception p_exception){			
			//Log the exception if any exception will occure
			_logger.error(p_exception);
		}
	} //end of method
	
	/**
	 * This method is used for add the Geo ip details of source ip.
	 *
	 * @param p_result is the result in which the geo ip details are added.
	 */
	private void loadGeoIpDetails(HashMap<String, Object> p_result) {		
		try{
			// Only the "source_ip" field is looked up.
			if(p_result.containsKey("source_ip") && p_result.get("source_ip")!=null){
				// get geo ip details from plugin sdk module.
				TraceOrgGeoIPDetails t_IPDetails = TraceOrgSDKUtil.getGeoIPDetails(TraceOrgSDKUtil.getStringValue(p_result.get("source_ip")));
				if(t_IPDetails!=null){
					Object t_attribute = t_IPDetails.getCityName();
					// extract the city information and push in result
					if(t_attribute!=null){
						p_result.put("source_city",TraceOrgSDKUtil.getStringValue(t_attribute));									
					}					
					// extract the country name and push in result						
					t_attribute = t_IPDetails.getCountryName();
					if(t_attribute!=null){
						p_result.put("source_country",TraceOrgSDKUtil.getStringValue(t_attribute));
					}			
					
					t_attribute = t_IPDetails.getLongitude();
					// Longitude and latitude are stored even when the lookup returns no value for
					// them.
					p_result.put("source_longitude", TraceOrgSDKUtil.getDoubleValue(t_attribute));
					
					t_attribute = t_IPDetails.getLatitude();
					p_result.put("source_latitude", TraceOrgSDKUtil.getDoubleValue(t_attribute));
				}else{
					// When the lookup finds nothing, both names become "Unknown" and no
					// coordinates are added.
					p_result.put("source_city", "Unknown");
					p_result.put("source_country", "Unknown");
				}				
			}			
		}catch(Exception p_exception){
			//Log the exception if any exception will occure
			_logger.error(p_exception);
		}				
	}
	
	/**
	 * This method is used for check the dateformat and push the converted timestamp into base model result.
	 *
	 * @param p_result is the base model result 
	 * @param p_plugins is the input of configruation information and it is used for fetch the date format details.
	 * @param p_parameters object is a input of message_uuid and received timestamp.
	 */
	private void convertTimestampFormat(HashMap<String, Object> p_result,
			HashMap<String, Object> p_plugins,
			HashMap<String, Object> p_parameters) {
		String t_dateFormat = null, t_value = null;
		try{
			p_result.put("message_uuid",
					TraceOrgSDKUtil.getStringValue(p_parameters
							.get("message_uuid")));
			// When received-time is exactly Boolean.TRUE, the receive timestamp from the caller
			// always replaces any parsed log time.
			if (p_plugins.containsKey(RECEIVED_TIME) && p_plugins.get(RECEIVED_TIME) == Boolean.TRUE)
				p_result.put("timestamp",
						TraceOrgSDKUtil.getStringValue(p_parameters
								.get("timestamp")));
			else {
				try{
					if (p_plugins.containsKey(LOG_DATE_FORMAT)
							&& p_plugins.get(LOG_DATE_FORMAT)!=null) {
						t_dateFormat = TraceOrgSDKUtil.getStringValue(p_plugins.get(LOG_DATE_FORMAT));
						if (p_result.containsKey("timestamp") && p_result.get("timestamp")!=null) {
							// timestamp without year gets the current year added.
							if (p_plugins.containsKey(LOG_YEAR_REQUIRED)) {
								int t_year = Calendar.getInstance().get(Calendar.YEAR);
								// The current year is prepended so that a format without a year
								// can be parsed. The date format must therefore begin with a year
								// pattern followed by a space.
								p_result.put("timestamp", t_year + " "	+ p_result.get("timestamp"));								
								// A day padded to width two leaves a double space. Collapsing it
								// to one space lets the single-space format parse.
								DateTime dateTime = m_dateTimeFormatter.get(t_dateFormat).parseDateTime(TraceOrgSDKUtil.getStringValue(p_result.get("timestamp")).replaceAll("  ", " "));
								p_result.put("timestamp", dateTime.toString());
							} else {
								DateTime dateTime = m_dateTimeFormatter.get(t_dateFormat).parseDateTime(TraceOrgSDKUtil.getStringValue(p_result.get("timestamp")));
								p_result.put("timestamp", dateTime.toString());
							}																	
						} else if(p_plugins.containsKey(CONVERT_TIMESTAMP)) {
								// retrive the timestamp from the configured result field.
								DateTime dateTime = m_dateTimeFormatter.get(t_dateFormat).parseDateTime(TraceOrgSDKUtil.getStringValue(p_result.get(TraceOrgSDKUtil.getStringValue(p_plugins.get(CONVERT_TIMESTAMP)))));
								p_result.put("timestamp", dateTime.toString());
							}else if(!p_result.containsKey("timestamp")	|| (p_result.containsKey("timestamp") && p_result.get("timestamp")==null)) {
								// no log timestamp so received timestamp is used
								p_result.put("timestamp",TraceOrgSDKUtil.getStringValue(p_parameters.get("timestamp")));
								
							}
						}else if(p_plugins.containsKey(CONVERT_TIMESTAMP)) {
							// the configured result field holds epoch seconds
							t_value=TraceOrgSDKUtil.getStringValue(p_result.get(TraceOrgSDKUtil.getStringValue(p_plugins.get(CONVERT_TIMESTAMP))));							
							// The configured field holds epoch seconds, and DateTime needs
							// milliseconds. For example, 1700000000 becomes 1700000000000.
							long t_dateTimeInMilliSecond = TraceOrgSDKUtil.getLongValue(t_value) *1000;
							// The result is stored as the DateTime string in the default time
							// zone, as on every other parse path.
							DateTime dateTime =	new DateTime(t_dateTimeInMilliSecond);
							p_result.put("timestamp", dateTime.toString());
						}else if(!p_result.containsKey("timestamp")){
							// no log timestamp so received timestamp is used							
							p_result.put("timestamp",TraceOrgSDKUtil.getStringValue(p_parameters.get("timestamp")));
						}						
					
				}catch(Exception p_exception){
					// on parse failure the current time is used
					DateTime dateTime = new DateTime();
					// Any failure in the date handling above, including a missing formatter or
					// unparseable text, silently replaces the timestamp with the current time. The
					// exception is not logged.
					p_result.put("timestamp", dateTime.toString());
				}		
				
			}
		}catch(Exception p_exception){
			//Log the exception if any exception will occure
			_logger.error(p_exception);
		}
		
	}
	
	/**
	 * This method is used for decode the priority into facility and severity.
	 *
	 * @param p_plugin is the result in which facility and severity are stored.
	 * @param p_priority is the priority value of the log.
	 */
	@SuppressWarnings("unchecked")
	private void decodePriority(HashMap<String, Object> p_plugin, int p_priority) {		
		//t_facilityCode is the priority divided by 8
		int t_facilityCode = p_priority / 8;
		
		//t_severityCode is the remainder of the priority
		int t_severityCode = p_priority - (t_facilityCode * 8);
		
		//t_decodeFields are used for store the decode names of facility.
		HashMap<String, String> t_decodeFields = (HashMap<String, String>) m_decode_fields.get("facility");
		
		// Syslog priority encodes facility * 8 + severity. For example, priority 134 gives
		// facility 134 / 8 = 16 and severity 134 - 128 = 6. Both codes are looked up as strings in
		// the "facility" and "severity" maps of the decode file.
		p_plugin.put("facility", t_decodeFields.get(TraceOrgSDKUtil.getStringValue(t_facilityCode)));
		
		// t_decodeFields are used for store the decode names of severity.		
		t_decodeFields = (HashMap<String, String>) m_decode_fields.get("severity");
		p_plugin.put("severity", t_decodeFields.get(TraceOrgSDKUtil.getStringValue(t_severityCode)));
		
		
	}
	
	/**
	 * This method is used for compile the rules regex patterns.
	 *
	 * @param parserPlugins is the input of list of rules configruation details from rules.json file.
	 */
	@SuppressWarnings("unchecked")
	private void compileDefaultPatterns(List<HashMap<String, Object >> parserPlugins){
		List<HashMap<String, Object >> t_dataModelContexs = null;
		HashMap<String, Pattern> t_regexPatterns = null;
		HashMap<String, Pattern> t_preMatchedPatterns = null;
		String t_regexValue = null, t_dateFormat=null;
		try {
			
			// loop through all enabled data parser details from user defined contexts
			if(parserPlugins!=null && parserPlugins.size()>0){
				_logger.debug("compile Default pattern");
				m_rulePatterns = new HashMap<String, HashMap<String, Pattern>>();				
				m_rulePreMatchedPatterns = new HashMap<String, HashMap<String, Pattern>>();
				//initiate the rulePrimaryPatterns data to store the primary regex details
				HashMap<String, Pattern> rulePrimaryPatterns = new HashMap<String, Pattern>();
				//initiate the simpleDateFormats data to store the dateformat value
				HashMap<String,DateTimeFormatter> simpleDateFormats = new HashMap<String, DateTimeFormatter>();
				for(HashMap<String, Object> plugins : parserPlugins){
					t_regexValue = TraceOrgSDKUtil.getStringValue(plugins.get(BASE_MODEL_REGEX));
					
					// check for regex property value is not null so primary pattern pattern is added
					if(t_regexValue!=null && t_regexValue.length()>0){
						// Patterns are keyed by the regex text itself. Rules sharing the same
						// regex share one compiled pattern.
						rulePrimaryPatterns.put(t_regexValue, Pattern.compile(t_regexValue));
					}
					
					t_dateFormat = TraceOrgSDKUtil.getStringValue(plugins.get(LOG_DATE_FORMAT));
					if(t_dateFormat!=null && t_dateFormat.length()>0){
						// Formatters are keyed by the format string and looked up with the same
						// string in convertTimestampFormat.
						simpleDateFormats.put(t_dateFormat, DateTimeFormat.forPattern(t_dateFormat));
					}
					
					t_dataModelContexs = (List<HashMap<String, Object >>) plugins.get(FIELD_DATA_MODEL);
					if(t_dataModelContexs!=null && t_dataModelContexs.size()>0){								
						t_regexPatterns = new HashMap<String, Pattern>();
						t_preMatchedPatterns = new HashMap<String, Pattern>();
						for (HashMap<String, Object> value : t_dataModelContexs) {										
							t_regexValue = TraceOrgSDKUtil.getStringValue(value.get(FIELD_REGEX));
							// check for regex property value is not null so regex pattern is added
							if(t_regexValue!=null && t_regexValue.length()>0){
								t_regexPatterns.put(t_regexValue,Pattern.compile(t_regexValue));	
							}									
							// check for prematch property value is not null so pre match pattern is added
							t_regexValue = TraceOrgSDKUtil.getStringValue(value.get(FIELD_PREMATCH));
							if(t_regexValue!=null && t_regexValue.length()>0){
								t_preMatchedPatterns.put(t_regexValue,Pattern.compile(t_regexValue));	
							}									
						}// data model for iteration	
						// Data-model patterns are grouped by plugin-id. Two parsers with the same
						// id overwrite each other, and the later one in the list is kept.
						m_rulePatterns.put(TraceOrgSDKUtil.getStringValue(plugins.get("plugin-id")), t_regexPatterns);
						m_rulePreMatchedPatterns.put(TraceOrgSDKUtil.getStringValue(plugins.get("plugin-id")), t_preMatchedPatterns);										
					} /* end of t_dataModelContexs */
				} // end of parser plugins for loop							
				 // The formatter map is assigned only when at least one rule has both a date
				 // format and a base-model regex. When no rule declares a date format,
				 // m_dateTimeFormatter keeps its earlier value, and convertTimestampFormat falls
				 // into its catch branch and uses the current time.
				 if(simpleDateFormats.size()>0 && rulePrimaryPatterns.size()>0) {
					 m_dateTimeFormatter = Collections.unmodifiableMap(simpleDateFormats);
					 m_primaryRulePatterns = Collections.unmodifiableMap(rulePrimaryPatterns);
				 } else if(rulePrimaryPatterns.size()>0){
					 m_primaryRulePatterns = Collections.unmodifiableMap(rulePrimaryPatterns);					 
				 }
				 // The maps are wrapped read-only after filling, so they cannot change after init.
				 m_rulePatterns = Collections.unmodifiableMap(m_rulePatterns);					
				 m_rulePreMatchedPatterns = Collections.unmodifiableMap(m_rulePreMatchedPatterns);
			}						
			
		}catch (Exception p_exception) {
			//Log the exception if any exception will occure
			_logger.error(p_exception);
		}
	}// End of compileDefaultPatterns
	
	/**
	 * This method is used for decode the given fields.
	 *
	 * @param p_finalResult is the input of model details.
	 * @param p_decodeDetails is the input of decode configruation values.
	 */
	@SuppressWarnings("unchecked")
	private void decodeFieldValues(HashMap<String, Object> p_finalResult, List<HashMap<String, Object >> p_decodeDetails){		
		try{			
			if(p_decodeDetails!=null && p_decodeDetails.size()>0){
				for (int decodeIndex = 0; decodeIndex < p_decodeDetails.size(); decodeIndex++) {					
					//decodeDescription is an object , which containing decode properties value
					HashMap<String, Object> decodeDescription = p_decodeDetails.get(decodeIndex);					
					if(decodeDescription!=null && decodeDescription.size()>0 && p_finalResult.containsKey(TraceOrgSDKUtil.getStringValue(decodeDescription.get("column"))) && p_finalResult.get(TraceOrgSDKUtil.getStringValue(decodeDescription.get("column")))!=null){
						HashMap<String,String> decodeValue = (HashMap<String, String>) decodeDescription.get("decode-value");												
						if(decodeValue!=null){							
							// Values are compared as strings, so a stored number must match the
							// decode key text, such as "4".
							if(decodeValue.containsKey(TraceOrgSDKUtil.getStringValue(p_finalResult.get(TraceOrgSDKUtil.getStringValue(decodeDescription.get("column")))))){								
								// The decoded text goes under decode-name, and the original column
								// is kept.
								p_finalResult.put(TraceOrgSDKUtil.getStringValue(decodeDescription.get("decode-name")),TraceOrgSDKUtil.getStringValue(decodeValue.get(TraceOrgSDKUtil.getStringValue(p_finalResult.get(TraceOrgSDKUtil.getStringValue(decodeDescription.get("column")))))));
							}else{
								// For Audit 
								if(p_finalResult.containsKey(AUDIT_STATUS)){
									p_finalResult.put(AUDIT_STATUS, AUDIT_SUCCESS);
								}								
							}
						}						
					}
				} /*End of decode value*/			
			}		
		}catch(Exception p_exception){			
			_logger.error(p_exception);
		}		
	}
	
	/**
	 * This method is used for dynamic parse of comma separated log details.
	 *
	 * @param p_result is the final result from filter operation.
	 * @param p_fields represents the name of primary fields.
	 * @param p_log is the log message to split.
	 */
	private void dynamicParser(HashMap<String, Object> p_result, ArrayList<String> p_fields, String p_log){
		String[] t_parseMessage = null;
		try{
			// Fields are assigned by position. For example, "a,b,c" with fields "src,dst,act"
			// gives src=a, dst=b and act=c.
			t_parseMessage = p_log.split(",");			
			if(t_parseMessage.length>0){
				for (int i = 0; i < t_parseMessage.length; i++) {											
					// Values beyond the field count are dropped, and empty tokens keep their
					// position but store nothing. The default_column slot is skipped because its
					// value came from quoted text.
					if(t_parseMessage[i]!=null && t_parseMessage[i].length()>0 && (i<p_fields.size() && !p_fields.get(i).trim().equals(DEFAULT_COLUMN))){
						p_result.put(p_fields.get(i).trim(), t_parseMessage[i].replace("'", "").replace("\"", "").trim());
					}											
				}//End for										
			}//End if	
		}catch(Exception p_exception){
			//Log the generated exception here.
			_logger.error(p_exception);
		}
	}
}// End of class
