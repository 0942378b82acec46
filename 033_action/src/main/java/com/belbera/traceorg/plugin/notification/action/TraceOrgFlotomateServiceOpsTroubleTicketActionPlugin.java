/*
 * Turns alert actions into tickets on a remote service-desk REST API and builds the alert text
 * used for ticket descriptions and for fallback emails. execute reads the host's context map,
 * copies what the helpers need into a per-call executionContext, and gets an OAuth access token.
 * The token comes from the static m_tokenDetails cache keyed by action id, or from a
 * password-grant request when the cache has none. It then dispatches on operation type to
 * createAlarmTicket, updateAlarmTicket or closeAlarmTicket. Each of these sends one request,
 * fetches a new token and calls itself again on a 401 "invalid_token" reply, and on other failures
 * emails the configured address with a body from getAlertMessage. viewTicket is a separate read
 * path with its own token request, and init must run first because it is what creates the token
 * cache.
 */
package com.belbera.traceorg.plugin.notification.action;

import com.belbera.traceorg.httputil.TraceOrgHTTPUtil;
import com.belbera.traceorg.sdk.plugin.action.TraceOrgActionPlugin;
import com.belbera.traceorg.sdk.util.TraceOrgLogger;
import com.belbera.traceorg.sdk.util.TraceOrgSDKUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; the only shared state is the static token cache, so all instances
 * share the tokens cached per action id.
 */
public class TraceOrgFlotomateServiceOpsTroubleTicketActionPlugin implements TraceOrgActionPlugin {

	/**
	 * Step-by-step tracing goes to debugIntegration, while caught exceptions go to error; no
	 * method rethrows what it catches.
	 */
	private static final TraceOrgLogger _logger = new TraceOrgLogger(TraceOrgFlotomateServiceOpsTroubleTicketActionPlugin.class, "Flotomate ServiceOps Trouble Ticket Action Plugin");

	/**
	 * Maps a plugin action id to the last access token obtained for it. The private getAccessToken
	 * writes it on success, and execute reads it before each operation. An expired token stays
	 * here until a 401 "invalid_token" reply makes an operation fetch and store a new one. Because
	 * this is a ConcurrentHashMap, a null action id makes get or put throw a NullPointerException,
	 * which the surrounding try blocks catch and log.
	 */
	private static ConcurrentHashMap<String, String> m_tokenDetails;
	
	/**
	 * The four urgency keys are looked up in the plugin context, and each holds an alert severity
	 * id; getSeverity tries them from URGENT down to LOW.
	 */
	private static final String PRIORITY_URGENCY_LOW = "priority-urgency-low";

	private static final String PRIORITY_URGENCY_MEDIUM = "priority-urgency-medium";

	private static final String PRIORITY_URGENCY_HIGH = "priority-urgency-high";

	private static final String PRIORITY_URGENCY_URGENT = "priority-urgency-urgent";

	/**
	 * Read as a short flag: when it equals 1, closeAlarmTicket sets status "Closed", and any other
	 * value gives "Resolved". execute stores 1 when the plugin context lacks the key.
	 */
	private static final String PRIORITY_URGENCY_CLEAR = "priority-urgency-clear";
	
	/**
	 * Returns the value from TraceOrgFactoryClass.setResult() unless a branch replaces it:
	 * "success" from a finished or skipped ticket operation, or viewTicket's JSON. Ticket outcomes
	 * also go back through context as "result" or "errorCode". Every exception inside is caught
	 * and logged, so despite the throws clause, callers see only the return value and the context
	 * changes.
	 */
	public String execute(HashMap<String, Object> context) throws Exception {
		// The ternary keeps the log line from dereferencing a null context.
		_logger.debugIntegration("Flotomate ServiceOps Plugin Context received for action id :: " + (context != null ? context.get("plugin-action-id") : null));
		String result = TraceOrgFactoryClass.setResult();
		try{
			// A null or empty context falls straight through to the initial result, with nothing
			// logged.
			if (context != null && context.size() > 0) {
				short workerType = TraceOrgSDKUtil.getShortValue(context.get("worker-type"));
				// Only worker types 1, 10 and 62 go on to ticket handling; any other value reaches
				// the log line in the else branch.
				if(workerType == 1 || workerType == 10 || workerType == 62) {
					HashMap<String, Object> pluginContext  = TraceOrgSDKUtil.getMapValue(context.get("plugin-context"));
					// When the plugin context is missing or empty, the ticket path is skipped and
					// the else-if below may serve a view request instead.
					if(pluginContext != null && pluginContext.size() > 0){
						// The alert context may be null; it is only read further down where a null
						// check guards it.
						HashMap<String, Object> alertContext  = TraceOrgSDKUtil.getMapValue(context.get("alert-context"));
						short operationType = TraceOrgSDKUtil.getShortValue(context.get("operation-type"));
						String actionId = TraceOrgSDKUtil.getStringValue(context.get("plugin-action-id"));
						// This timeout is passed to every HTTP helper used in this call, including
						// the token request and the asset lookup.
						int timeOut = TraceOrgSDKUtil.getIntegerValue(pluginContext.get("timeout"));
						// Defaults to 0, so close requests are reported without contacting the
						// service unless the plugin context sets autoCloseTicket to 1.
						short autoCloseTicket = 0;
						
						if(pluginContext.get("autoCloseTicket") != null) {
							autoCloseTicket = TraceOrgSDKUtil.getShortValue(pluginContext.get("autoCloseTicket"));
						}
						
						// A flat map, new on each call, carrying every value the helper methods
						// read back by key name; renaming a key here means renaming it in each
						// helper that reads it.
						HashMap<String, Object> executionContext = new HashMap<String, Object>();
						
						executionContext.put("autoCloseTicket", autoCloseTicket);
						executionContext.put("plugin-id", TraceOrgSDKUtil.getStringValue(context.get("plugin-id")));
						executionContext.put("username", TraceOrgSDKUtil.getStringValue(pluginContext.get("username")));
						executionContext.put("password", TraceOrgSDKUtil.getStringValue(pluginContext.get("password")));
						executionContext.put("url", TraceOrgSDKUtil.getStringValue(pluginContext.get("url")));
						executionContext.put("clientid", TraceOrgSDKUtil.getStringValue(pluginContext.get("clientid")));
						executionContext.put("clientsecret", TraceOrgSDKUtil.getStringValue(pluginContext.get("clientsecret")));
						executionContext.put("action-id", actionId);
						executionContext.put("alert-message", TraceOrgSDKUtil.getStringValue(context.get("alert-message")));
						executionContext.put("alert-context", alertContext);
						executionContext.put("worker-type", TraceOrgSDKUtil.getStringValue(context.get("worker-type")));
						executionContext.put("operation-type", TraceOrgSDKUtil.getStringValue(operationType));
						executionContext.put("plugin-action-id", TraceOrgSDKUtil.getStringValue(context.get("plugin-action-id")));
						executionContext.put("alert-ticket-key", TraceOrgSDKUtil.getStringValue(context.get("alert-ticket-key")));
						executionContext.put("email", TraceOrgSDKUtil.getStringValue(pluginContext.get("email")));
						executionContext.put("plugin-result", context.get("plugin-result"));

						// The clear flag is defaulted here so closeAlarmTicket always finds a
						// value to compare against 1.
						if(pluginContext.get(PRIORITY_URGENCY_CLEAR) != null) {
							executionContext.put(PRIORITY_URGENCY_CLEAR, TraceOrgSDKUtil.getShortValue(pluginContext.get(PRIORITY_URGENCY_CLEAR)));
						} else {
							executionContext.put(PRIORITY_URGENCY_CLEAR, 1);
						}
        				// Severity is set only when an alert context exists. For example, if the
        				// plugin context maps priority-urgency-high to 3 and alert-severity-id is
        				// 3, severity becomes "HIGH".
        				if(alertContext != null){
        					executionContext.put("severity", getSeverity(pluginContext, TraceOrgSDKUtil.getShortValue(alertContext.get("alert-severity-id"))));
						executionContext.put("alert-severity-id", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-id")));
        				}
						HashMap<String, Object> mailServerContext = null;
						
						// The primary mail server is preferred, and the secondary is used only
						// when the primary is absent. If neither exists, mailServerContext stays
						// null, and every failure branch skips its email.
						if(context.get("primary-mail-server-context") != null) {
							mailServerContext = TraceOrgSDKUtil.getMapValue(context.get("primary-mail-server-context"));
						} else {
							mailServerContext = TraceOrgSDKUtil.getMapValue(context.get("secondary-mail-server-context"));
						}
						if(mailServerContext != null) {
							// sendEmailNotification reads this key as the SMTP timeout; 60 is used
							// when the context supplies none.
							if(context.get("mail-server-time-out") != null) {
								mailServerContext.put("mail-server-time-out", TraceOrgSDKUtil.getIntegerValue(context.get("mail-server-time-out")));
							} else {
								mailServerContext.put("mail-server-time-out", 60);
							}
							executionContext.put("mail-server-context", mailServerContext);
						}
						// An empty or missing alert title is replaced later by a generated subject
						// in each ticket method.
						executionContext.put("subject", TraceOrgSDKUtil.getStringValue(context.get("alert-title")));
						String accessToken = null;
						
						// A cached token skips the token request entirely, so an expired cached
						// token is found out only when the ticket request comes back 401
						// "invalid_token".
						if(m_tokenDetails.get(actionId) == null) {
							accessToken = getAccessToken(executionContext, timeOut);
						} else {
							accessToken = TraceOrgSDKUtil.getStringValue(m_tokenDetails.get(actionId));
						}
						// A null token means the token request failed, and getAccessToken has
						// already sent its failure email; no ticket operation runs, and result
						// keeps its initial value.
						if(accessToken != null){
							// Operation types other than 0, 1 and 2 match no case and leave result
							// unchanged.
							switch(operationType){
								/**
								 * Create new ticket.
								 */
								case 0:
									_logger.debugIntegration("Create Request ");
									result = createAlarmTicket(executionContext, accessToken, timeOut, context);
								break;
								/**
								 * Update existing ticket.
								 */
								case 1:
									// The incident id comes from the host context, not from the
									// token cache or an earlier create response; the factory
									// builds the update URL from it.
									String incidentID = TraceOrgSDKUtil.getStringValue(context.get("incidentID"));
									_logger.debugIntegration("Update Request for incident id : "+incidentID);
									result = updateAlarmTicket(incidentID, executionContext, accessToken, timeOut, context);									
								break;
								/**
								 * Close existing ticket.
								 */
								case 2:
									incidentID = TraceOrgSDKUtil.getStringValue(context.get("incidentID"));
									_logger.debugIntegration("Close Request for incident id : "+incidentID);
									// With auto-close off, the host still receives a result
									// context and "success", so it can record the alert as handled
									// while the remote ticket stays open.
									if(autoCloseTicket == 1) {
										result = closeAlarmTicket(incidentID, executionContext, accessToken, timeOut, context);									
									}else {
										_logger.debugIntegration("Without Closing Incident For Alert severity "+ executionContext.get("severity") + " is closed with incident id : "+incidentID);
										context.put("result", getResultContext(incidentID,executionContext));
										result = "success";
									}
								break;
							}
						}		
					}else if(context.get("work-type") != null && TraceOrgSDKUtil.getShortValue(context.get("work-type")) == 62) {
						result = viewTicket(context);
					}
				}else {
                    // Reached for every worker type other than 1, 10 and 62.
                    _logger.debugIntegration("Ticket will not be created for Log/Flow");
                }
			}
		}catch(Exception exception){
			_logger.error(exception);
		}
		return result;
	}
	
	/**
	 * Runs the password grant for the ticket flows. It sends HTTP Basic client credentials plus
	 * URL-encoded username and password. A token counts only when the reply code is 200, the body
	 * is non-empty and the parsed body has a non-empty access_token. That token is cached under
	 * the action id. A non-200 reply or an empty body triggers a failure email. A 200 reply
	 * without access_token returns null with no email. The helper is destroyed in finally on every
	 * path.
	 */
	private String getAccessToken(HashMap<String, Object> executionContext, int timeOut) {
		String token = null;
		// TraceOrgFactoryClass.setHttpRequestUrl supplies the helper for the token request, built
		// from the execution context and the timeout.
		TraceOrgHTTPUtil httpUtil = TraceOrgFactoryClass.setHttpRequestUrl(executionContext, timeOut);
		try{
			// Concatenation happens before getStringValue, so a missing client id or secret
			// becomes the text "null". For example, client id "abc" and secret "xyz" give
			// "abc:xyz", which encodes to "YWJjOnh5eg==". getBytes uses the platform default
			// charset.
			byte[] encoded = Base64.encodeBase64(TraceOrgSDKUtil.getStringValue(executionContext.get("clientid")+":"+executionContext.get("clientsecret")).getBytes());
			_logger.debugIntegration("Client credentials encoded");
			HashMap<String, Object> mailServerContext = (HashMap<String, Object>) executionContext.get("mail-server-context");		
			if(httpUtil.init()){
				// Encoding keeps special characters from splitting the form: the password "a&b" is
				// sent as "a%26b". String.valueOf turns a null value into "null" before encoding.
				String parameters = "username="+URLEncoder.encode(String.valueOf(TraceOrgSDKUtil.getStringValue(executionContext.get("username"))), "UTF-8")
				+"&password="+URLEncoder.encode(String.valueOf(TraceOrgSDKUtil.getStringValue(executionContext.get("password"))), "UTF-8")+
				"&grant_type=password";
				HashMap<String, Object> httpResponse = httpUtil.executeGetRequestWithParams("Basic",new String(encoded),parameters,false);
				// All five checks must hold; any reply other than 200, including an error body,
				// goes to the email branch.
				if(httpResponse != null && httpResponse.containsKey("url-content") && httpResponse.get("url-content") != null && !TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")).isEmpty() && TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 200) {
					HashMap<String, Object> urlContent = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")));
					if(urlContent != null && urlContent.containsKey("access_token") && urlContent.get("access_token") != null && !TraceOrgSDKUtil.getStringValue(urlContent.get("access_token")).isEmpty()) {
						token = TraceOrgSDKUtil.getStringValue(urlContent.get("access_token"));
						_logger.debugIntegration("access token generated");
						// Caching under the action id lets later execute calls for the same action
						// skip this request.
						m_tokenDetails.put(TraceOrgSDKUtil.getStringValue(executionContext.get("action-id")), token);
					}
				} else {
					_logger.debugIntegration("Fail to Generate Access Token, sending email to "+executionContext.get("email"));
					if(mailServerContext != null && mailServerContext.size() > 0) {
						sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Fail to Generate Access Token, please check credentials | Auto Generated ",getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (HashMap<String, Object>) executionContext.get("plugin-result")));
					}
				}
			} else {
				_logger.debugIntegration("Failed to get server URL response please check credentials, sending email to "+executionContext.get("email"));
				if(mailServerContext != null && mailServerContext.size() > 0) {
					sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to get server URL response | Auto Generated",getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (HashMap<String, Object>) executionContext.get("plugin-result")));
				}
			}
		}catch(Exception exception){
			_logger.error(exception);
		}finally{
			try{
				httpUtil.destroy();
			}catch(Exception exception){
				_logger.error(exception);
			}
		}
		return token;
	}

	/**
	 * Creates a ticket, but sends nothing when alert-severity-id is 4, and then returns the
	 * initial result. The payload carries subject, description, urgency and priority from the
	 * severity label, related asset ids and monitor tags. A 200 reply stores a result context with
	 * the new ticket id from the reply body. A 401 "invalid_token" reply refreshes the token and
	 * runs the whole method again. Any other reply, or an empty body, sends a failure email.
	 */
	private String createAlarmTicket(HashMap<String, Object> executionContext, String token, int timeOut, HashMap<String, Object> context) {
		String result = TraceOrgFactoryClass.setResult();
		TraceOrgHTTPUtil httpUtil = TraceOrgFactoryClass.setCreateIncidentUrl(executionContext, timeOut);
		try{
			// Severity id 4 returns before init is called, yet the finally block still destroys
			// the helper.
			if(TraceOrgSDKUtil.getShortValue(executionContext.get("alert-severity-id")) != 4) {
				HashMap<String, Object> mailServerContext = (HashMap<String, Object>) executionContext.get("mail-server-context");
				_logger.debugIntegration("Creating trouble ticket...");
				if(httpUtil.init()){
					HashMap<String, Object> parameters = new HashMap<String, Object>();
					String subject = TraceOrgSDKUtil.getStringValue(executionContext.get("subject"));
					// With no alert title and a severity of "HIGH", the subject becomes "Incident
					// Created With Severity HIGH | Auto Generated".
					if(subject == null || subject.isEmpty()) {
						subject = "Incident Created With Severity "+TraceOrgSDKUtil.getStringValue(executionContext.get("severity"))+createSubjectAutoGenerate();					
					}			
					String alertMessage = TraceOrgSDKUtil.getStringValue(context.get("alert-message"));
					// The host's alert message wins; the plain-text description is built only when
					// it is null or empty.
					if(alertMessage == null || alertMessage.isEmpty()) {
						alertMessage = getAlertMessageDescription((HashMap<String, Object>) executionContext.get("alert-context"),(LinkedHashMap<String, Object>) executionContext.get("plugin-context"));
					}
					// The account username doubles as the requester email, and the requester name
					// is a fixed string.
					parameters.put("requesterEmail", TraceOrgSDKUtil.getStringValue(executionContext.get("username")));
					parameters.put("requesterName", "Belbera");
					parameters.put("subject", subject);
					parameters.put("impactName", "On Department");
					parameters.put("statusName", "Open");
					// Each "<br />" becomes a space, so "line1<br />line2" is sent as "line1
					// line2".
					parameters.put("description", alertMessage.replace("<br />", " "));	
					// Urgency and priority both carry the same label from getSeverity, for example
					// "LOW" for a severity that matches no mapping.
					parameters.put("urgencyName",TraceOrgSDKUtil.getStringValue(executionContext.get("severity")));
					parameters.put("priorityName", TraceOrgSDKUtil.getStringValue(executionContext.get("severity")));
					// The asset lookup is a separate HTTP call made with the same token before the
					// create request. It yields ["0"] when nothing matches or the lookup fails.
					parameters.put("relatedAsset", getAssetDetails(executionContext, token, timeOut, context));
					// Tags are split on commas with no trimming, so "db, prod" becomes ["db", "
					// prod"]. With no tags, the field is left out.
					String tags = TraceOrgSDKUtil.getStringValue(TraceOrgSDKUtil.getMapValue(context.get("monitor-context")).get("monitor-tags"));
					if(tags != null) {
						parameters.put("tags", tags.split(","));
					}
					HashMap<String, Object> httpResponse = TraceOrgFactoryClass.setCreateResult(token, parameters, httpUtil);
					if(httpResponse != null && httpResponse.containsKey("url-content") && httpResponse.get("url-content") != null && !TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")).isEmpty()) {
						HashMap<String, Object> urlResponse = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")));
						// The new ticket id is taken from the reply's "id" and goes into the
						// result context that the host stores.
						if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 200){
							_logger.debugIntegration("Incident For Alert severity "+ executionContext.get("severity") + " is created with id : "+ TraceOrgSDKUtil.getStringValue(urlResponse.get("id")));
							context.put("result", getResultContext(TraceOrgSDKUtil.getStringValue(urlResponse.get("id")),executionContext));
							result = "success";
							_logger.debugIntegration("Trouble ticket created with id : " + urlResponse.get("id"));
						} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 401 && TraceOrgSDKUtil.getStringValue(urlResponse.get("error")).equals("invalid_token")) {
							_logger.debugIntegration("Token is Expired/Invalid , generating new token.....");
							token = getAccessToken(executionContext, timeOut);
							if(token != null) {
								result = createAlarmTicket(executionContext, token, timeOut, context);	
							}
						} else {
							_logger.debugIntegration("Incident Create Request for Alert is fail, sending email to "+executionContext.get("email"));
							if(mailServerContext != null && mailServerContext.size() > 0) {
								sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Create Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
							} else {
								_logger.warn("No mail server configuration found...");
							}
						}
					} else {
						_logger.debugIntegration("Incident Create Request for Alert is fail, sending email to "+executionContext.get("email"));
						if(mailServerContext != null && mailServerContext.size() > 0) {
							sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Create Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
						} else {
							_logger.warn("No mail server configuration found...");
						}
					}
				} else {
					_logger.debugIntegration("Failed to get server URL response please check credentials, sending email to "+executionContext.get("email"));
					if(mailServerContext != null && mailServerContext.size() > 0) {
						sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to get server URL response | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
					} else {
						_logger.warn("No mail server configuration found...");
					}
				}
			}
		}catch(Exception exception){
			_logger.error(exception);
		}finally{
			try{
				httpUtil.destroy();
			}catch(Exception exception){
				_logger.error(exception);
			}
		}
		return result;
	}

	/**
	 * Looks up the service's assets whose ipAddress matches the monitor's IP and returns their
	 * ids. For example, ids 12 and 40 build "12,40,", lose the trailing comma to give "12,40", and
	 * come back as ["12", "40"]. No match, a non-200 reply or any failure returns ["0"], so ticket
	 * creation goes on either way.
	 */
	private List<String> getAssetDetails(HashMap<String, Object> executionContext, String accessToken, int timeOut, HashMap<String, Object> context) {
		_logger.debugIntegration("ASSET Details Method Input for action id ::"+executionContext.get("action-id"));
		StringBuffer result = new StringBuffer();
		// Unlike the ticket requests, this helper is built directly from the configured base url
		// plus the asset search path.
		TraceOrgHTTPUtil httpUtil = new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(executionContext.get("url"))+"/api/asset/searchByQualWithId", timeOut);
		try{
			HashMap<String, Object> mailServerContext = (HashMap<String, Object>) executionContext.get("mail-server-context");
			_logger.debugIntegration("Get Asset Details...");
			if(httpUtil.init()){
				// The IP sits two levels deep: the "ip" entry of the "monitor-context" map nested
				// inside the context's own "monitor-context".
				String ipAddress = TraceOrgSDKUtil.getStringValue(TraceOrgSDKUtil.getMapValue(TraceOrgSDKUtil.getMapValue(context.get("monitor-context")).get("monitor-context")).get("ip"));
				_logger.debugIntegration("Finding Asset Id for IP Address ::"+ipAddress);
				HashMap<String, Object> parameter = new HashMap<String, Object>();
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				HashMap<String, Object> paramValueDetails = new HashMap<String, Object>();
				// The query is sent as JSON, nested as qual holding paramName "ipAddress",
				// relOperator 2, and paramValueDetails with type 1 and the IP as stringValue.
				paramValueDetails.put("type", 1);
				paramValueDetails.put("stringValue", ipAddress);
				parameters.put("paramValueDetails", paramValueDetails);
				parameters.put("paramName", "ipAddress");
				parameters.put("relOperator", 2);
				parameter.put("qual", parameters);
				_logger.debugIntegration("ASSET Details parameter ::"+parameter);
				// The asset search uses the Bearer token from the caller. A 401 here is not
				// retried and simply yields ["0"].
				HashMap<String, Object> httpResponse = httpUtil.executeGetRequestWithParams("Bearer", accessToken, TraceOrgSDKUtil.getJSON(parameter), true);
				_logger.debugIntegration("Response ::"+httpResponse);
				if(httpResponse != null && httpResponse.containsKey("url-content") && httpResponse.get("url-content") != null && !TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")).isEmpty()) {
					HashMap<String, Object> urlContent = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")));
					_logger.debugIntegration("ASSET Details Response ::"+urlContent);
					// Ids are collected only for a 200 reply whose total is not "0" and that
					// carries an objectList.
					if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 200 && urlContent.get("total") != null && !TraceOrgSDKUtil.getStringValue(urlContent.get("total")).equalsIgnoreCase("0") && urlContent.get("objectList") != null) {
						List<HashMap<String, Object>> objectList = (List<HashMap<String, Object>>) urlContent.get("objectList");
						if(objectList.size() > 0) {
							for(HashMap<String, Object> assetDetail : objectList) {
								// Each id is followed by a comma; the trailing one is removed
								// after the finally block.
								result.append(assetDetail.get("id")).append(",");
							}
						}
					}
				} else {
					_logger.debugIntegration("Get Asset Details Failed, sending email to "+executionContext.get("email"));
					if(mailServerContext != null && mailServerContext.size() > 0) {
						sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Modify Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
					}
				}
			} else {
				_logger.debugIntegration("Failed to get server URL response please check credentials, sending email to "+executionContext.get("email"));
				if(mailServerContext != null && mailServerContext.size() > 0) {
					sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to get server URL response | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
				}
			}
		}catch(Exception exception){
			_logger.error(exception);
		}finally{
			try{
				httpUtil.destroy();
			}catch(Exception exception){
				_logger.error(exception);
			}
		}
		// Asset ids are joined with commas, "0" when none were found.
		String finalResult = "0";
		if(result.length() > 0) {
			// Drops the final comma before splitting; when nothing was appended, the value stays
			// "0".
			finalResult = TraceOrgSDKUtil.getStringValue(result.deleteCharAt(result.length() - 1));
		}
		_logger.debugIntegration("Asset Final Result ::"+finalResult);
		// Arrays.asList gives a fixed-size list backed by the split array, which goes straight
		// into the request payload.
		return Arrays.asList(finalResult.split(","));
	}

	/**
	 * Updates the ticket named by incidentID with the same fields the create request uses, but
	 * with no severity-4 skip. A 200 reply stores a result context keyed by the given incidentID.
	 * A 401 "invalid_token" reply refreshes the token and retries. A 500 reply sets "errorCode" to
	 * 500 in the context without emailing, and result keeps its initial value. Other replies send
	 * a failure email.
	 */
	private String updateAlarmTicket(String incidentID,HashMap<String, Object> executionContext, String accessToken, int timeOut, HashMap<String, Object> context) {
		String result = TraceOrgFactoryClass.setResult();
		TraceOrgHTTPUtil httpUtil = TraceOrgFactoryClass.setUpdateIncidentUrl(executionContext, timeOut, incidentID);
		try{
			HashMap<String, Object> mailServerContext = (HashMap<String, Object>) executionContext.get("mail-server-context");
			_logger.debugIntegration("Updating trouble ticket...");
			if(httpUtil.init()){
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				String subject = TraceOrgSDKUtil.getStringValue(executionContext.get("subject"));
				// The generated subject keeps the "Incident Created" wording even for updates.
				if(subject == null || subject.isEmpty()) {
					subject = "Incident Created With Severity "+TraceOrgSDKUtil.getStringValue(executionContext.get("severity"))+createSubjectAutoGenerate();					
				}
				String alertMessage = TraceOrgSDKUtil.getStringValue(context.get("alert-message"));
				if(alertMessage == null || alertMessage.isEmpty()) {
					alertMessage = getAlertMessageDescription((HashMap<String, Object>) executionContext.get("alert-context"),(LinkedHashMap<String, Object>) executionContext.get("plugin-context"));
				}
				parameters.put("requesterEmail", TraceOrgSDKUtil.getStringValue(executionContext.get("username")));
				parameters.put("requesterName", "Belbera");
				parameters.put("subject", subject);			
				parameters.put("statusName", "Open");
				parameters.put("impactName", "On Department");
				parameters.put("description", alertMessage.replace("<br />", " "));
				parameters.put("urgencyName", TraceOrgSDKUtil.getStringValue(executionContext.get("severity")));
				parameters.put("priorityName", TraceOrgSDKUtil.getStringValue(executionContext.get("severity")));
				// The asset ids are looked up again on each update, so the asset link follows the
				// monitor's current IP.
				parameters.put("relatedAsset", getAssetDetails(executionContext, accessToken, timeOut, context));
				String tags = TraceOrgSDKUtil.getStringValue(TraceOrgSDKUtil.getMapValue(context.get("monitor-context")).get("monitor-tags"));
				if(tags != null) {
					parameters.put("tags", tags.split(","));
				}
				// TraceOrgFactoryClass.setUpdateResult sends the payload with the token through
				// the helper built for this incident.
				HashMap<String, Object> httpResponse = TraceOrgFactoryClass.setUpdateResult(accessToken, parameters, httpUtil);
				if(httpResponse != null && httpResponse.containsKey("url-content") && httpResponse.get("url-content") != null && !TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")).isEmpty()) {
					HashMap<String, Object> urlContent = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")));
					// The reply's id is only logged; the result context uses the incidentID passed
					// in.
					if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 200) {
						context.put("result", getResultContext(incidentID,executionContext));
						result = "success";
						_logger.debugIntegration("Incident For severity "+ executionContext.get("severity") + " is modified with id : "+TraceOrgSDKUtil.getStringValue(urlContent.get("id")));
					} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 401 && TraceOrgSDKUtil.getStringValue(urlContent.get("error")).equals("invalid_token")) {
						_logger.debugIntegration("Token is Expired/Invalid , generating new token.....");
						accessToken = getAccessToken(executionContext, timeOut);
						if(accessToken != null) {
							result = updateAlarmTicket(incidentID,executionContext, accessToken, timeOut, context);
						}
					} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 500) {
						_logger.debugIntegration("Incident Modify request is fail, Incident not exists");
						context.put("errorCode", 500);
					} else {
						_logger.debugIntegration("Incident Modify request for Alert is fail, sending email to "+executionContext.get("email"));
						if(mailServerContext != null && mailServerContext.size() > 0) {
							sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Modify Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
						}
					}
				} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 500) {
					_logger.debugIntegration("Incident Modify request is fail, Incident not exists");
					context.put("errorCode", 500);
				} else {
					_logger.debugIntegration("Incident Modify request is fail, sending email to "+executionContext.get("email"));
					if(mailServerContext != null && mailServerContext.size() > 0) {
						sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Modify Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
					}
				}
			} else {
				_logger.debugIntegration("Failed to get server URL response please check credentials, sending email to "+executionContext.get("email"));
				if(mailServerContext != null && mailServerContext.size() > 0) {
					sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to get server URL response | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
				}
			}
		}catch(Exception exception){
			_logger.error(exception);
		}finally{
			try{
				httpUtil.destroy();
			}catch(Exception exception){
				_logger.error(exception);
			}
		}
		return result;
	}
	
	/**
	 * Closes the ticket named by incidentID with a payload of only statusName and subject. A 200
	 * reply stores the result context. A 401 "invalid_token" reply retries with a new token. A 500
	 * reply sets "errorCode" to 500. Other failures are emailed under the modify-failure subject.
	 */
	private String closeAlarmTicket(String incidentID, HashMap<String, Object> executionContext, String accessToken, int timeOut, HashMap<String, Object> context) {
		String result = TraceOrgFactoryClass.setResult();
		TraceOrgHTTPUtil httpUtil = TraceOrgFactoryClass.setCloseIncidentUrl(executionContext, timeOut, incidentID);
		try{
			HashMap<String, Object> mailServerContext = (HashMap<String, Object>) executionContext.get("mail-server-context");
			_logger.debugIntegration("Closing trouble ticket...");
			if(httpUtil.init()){
				HashMap<String, String> parameters = new HashMap<String, String>();
				String subject = TraceOrgSDKUtil.getStringValue(executionContext.get("subject"));
				if(subject == null || subject.isEmpty()) {
					subject = "Incident Created With Severity "+TraceOrgSDKUtil.getStringValue(executionContext.get("severity"))+createSubjectAutoGenerate();					
				}
				// With no clear flag configured, execute stored 1, so the ticket closes as
				// "Closed". A configured value of 0 gives "Resolved".
				if(TraceOrgSDKUtil.getShortValue(executionContext.get(PRIORITY_URGENCY_CLEAR)) == 1) {
					parameters.put("statusName", "Closed");
				} else {
					parameters.put("statusName", "Resolved");
				}
				parameters.put("subject", subject);
				// TraceOrgFactoryClass.setCloseResult sends the status change for the URL built
				// from incidentID.
				HashMap<String, Object> httpResponse = TraceOrgFactoryClass.setCloseResult(accessToken, parameters, httpUtil);
				if(httpResponse != null && httpResponse.containsKey("url-content") && httpResponse.get("url-content") != null && !TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")).isEmpty()) {
					HashMap<String, Object> urlContent = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")));
					// As in update, the host receives the incidentID it supplied, not the id from
					// the reply.
					if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 200){
						_logger.debugIntegration("Incident For Alert severity "+ executionContext.get("severity") + " is closed with id : "+TraceOrgSDKUtil.getStringValue(urlContent.get("id")));
						context.put("result", getResultContext(incidentID,executionContext));
						result = "success";
					} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 401 && TraceOrgSDKUtil.getStringValue(urlContent.get("error")).equals("invalid_token")) {
						_logger.debugIntegration("Token is Expired/Invalid , generating new token.....");
						accessToken = getAccessToken(executionContext, timeOut);
						if(accessToken != null) {
							result = closeAlarmTicket(incidentID, executionContext, accessToken, timeOut, context);
						}
					} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 500) {
						_logger.debugIntegration("Incident Close request is fail, Incident not exists");
						context.put("errorCode", 500);
					} else {
						_logger.debugIntegration("Incident Close request for Alert is fail, sending email to "+executionContext.get("email"));
						if(mailServerContext != null && mailServerContext.size() > 0) {
							sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Modify Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
						}
					}
				} else if(TraceOrgSDKUtil.getIntegerValue(httpResponse.get("response-code")) == 500) {
					_logger.debugIntegration("Incident Close request is fail, Incident not exists");
					context.put("errorCode", 500);
				} else {
					_logger.debugIntegration("Ticket Close request for Alert is fail, sending email to "+executionContext.get("email"));
					if(mailServerContext != null && mailServerContext.size() > 0) {
						sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to Modify Trouble Ticket | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
					}
				}
			} else {
				_logger.debugIntegration("Failed to get server URL response please check credentials, sending email to "+executionContext.get("email"));
				if(mailServerContext != null && mailServerContext.size() > 0) {
					sendEmailNotification(mailServerContext, TraceOrgSDKUtil.getStringValue(executionContext.get("email")), "Failed to get server URL response | Auto Generated", getAlertMessage((HashMap<String, Object>) executionContext.get("alert-context"), (LinkedHashMap<String, Object>) executionContext.get("plugin-context")));
				}
			}
		}catch(Exception exception){
			_logger.error(exception);
		}finally{
			try{
				httpUtil.destroy();
			}catch(Exception exception){
				_logger.error(exception);
			}
		}
		return result;
	}
	
	
	/**
	 * Unpacks host, port, sender, security, user, password and timeout from the mail server map
	 * and hands them to TraceOrgSDKUtil.sendMail, with failOverEmail as the recipient. Send errors
	 * are logged and swallowed, so a failed email never changes the ticket result.
	 */
	private static void sendEmailNotification(HashMap<String, Object> mailServerContext, String failOverEmail, String subject, String alertMessage) {
		try {
			TraceOrgSDKUtil.sendMail(TraceOrgSDKUtil.getStringValue(mailServerContext.get("mail-server-host")),TraceOrgSDKUtil.getIntegerValue(mailServerContext.get("mail-server-port")),subject,alertMessage,TraceOrgSDKUtil.getStringValue(mailServerContext.get("mail-server-sender-email")),failOverEmail,TraceOrgSDKUtil.getStringValue(mailServerContext.get("mail-server-security")),TraceOrgSDKUtil.getStringValue(mailServerContext.get("mail-server-user")),TraceOrgSDKUtil.getStringValue(mailServerContext.get("mail-server-password")),TraceOrgSDKUtil.getIntegerValue(mailServerContext.get("mail-server-time-out")));
			_logger.debugIntegration("Incident Create/Modify fail , email notification sent to : "+failOverEmail);
		} catch (Exception exception) {
			_logger.error(exception);
		}
	}
	
	/**
	 * Builds the map the host stores for a ticketed alert. The value joins severity id, plugin id,
	 * incident id, action id and ticket link with "_|@#|_". For example, severity "3", plugin "7",
	 * incident "101" and action "55" give "3_|@#|_7_|@#|_101_|@#|_55_|@#|_<url>/t/request/101". An
	 * empty executionContext or an empty or null incident id returns an empty map.
	 */
	private static HashMap<String, Object> getResultContext(String incidentId, HashMap<String, Object> executionContext) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			if(executionContext != null && executionContext.size() > 0 && incidentId != null && !incidentId.isEmpty()) {
				String key = TraceOrgSDKUtil.getStringValue(executionContext.get("alert-ticket-key"));
				String value = TraceOrgSDKUtil.getStringValue(executionContext.get("alert-severity-id"))+"_|@#|_"+
				TraceOrgSDKUtil.getStringValue(executionContext.get("plugin-id"))+"_|@#|_"+ 
				incidentId+"_|@#|_"+
				TraceOrgSDKUtil.getStringValue(executionContext.get("plugin-action-id")+"_|@#|_"+
				TraceOrgSDKUtil.getStringValue(executionContext.get("url") + "/t/request/"+incidentId));
				result.put("alert-key",  key);
				result.put("alert-value", value);
				// Operation and worker type were stored as strings by execute and are copied
				// through unchanged.
				result.put("operation-type", TraceOrgSDKUtil.getStringValue(executionContext.get("operation-type")));
				result.put("worker-type", TraceOrgSDKUtil.getStringValue(executionContext.get("worker-type")));
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return result;
	}
	
	/**
	 * Compares the alert severity id with each configured urgency key, from URGENT down to LOW,
	 * and returns the first match. With urgent=1 and high=2, severity 2 gives "HIGH", and severity
	 * 5 gives "LOW". If two keys hold the same id, the earlier label wins. An exception during the
	 * comparisons returns the empty string.
	 */
	private static String getSeverity(HashMap<String, Object> pluginContext,Short severity) {
		String result = "";
		try {
			_logger.debugIntegration("Severity is : "+severity);
			if(TraceOrgSDKUtil.getShortValue(pluginContext.get(PRIORITY_URGENCY_URGENT)) == severity.shortValue()) {
				result = "URGENT";
			} else if(TraceOrgSDKUtil.getShortValue(pluginContext.get(PRIORITY_URGENCY_HIGH)) == severity.shortValue()) {
				result = "HIGH";
			} else if(TraceOrgSDKUtil.getShortValue(pluginContext.get(PRIORITY_URGENCY_MEDIUM)) == severity.shortValue()) {
				result = "MEDIUM";
			} else if(TraceOrgSDKUtil.getShortValue(pluginContext.get(PRIORITY_URGENCY_LOW)) == severity.shortValue()) {
				result = "LOW";
			} else {
				result = "LOW";
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return result;
	}
	
	/**
	 * The suffix is appended to every generated ticket subject.
	 */
	private static  String createSubjectAutoGenerate(){
        return " | Auto Generated";
    }

	
	/**
	 * Builds the HTML email body. Plugin results become "*** name ***<br />json<br />" blocks. If
	 * the alert context has a non-blank alert-message, a correlation result is preferred. It fills
	 * the correlated template when monitor_id is above 0, and the scheduled template otherwise.
	 * Without a correlation result, the message itself fills the correlated template. A blank
	 * alert-message uses the metric template for monitors. Other alerts use the scheduled,
	 * correlated or plain alert template. Blank output falls back to the plugin-result text alone.
	 */
	private static String getAlertMessage(HashMap<String, Object> alertContext, HashMap<String, Object> pluginResults){
		String alertMessage = TraceOrgSDKUtil.getStringValue(alertContext.get("alert-message"));
		String correlateActionResult = null;
			if(pluginResults != null && pluginResults.size() > 0){
			StringBuilder rca = new StringBuilder();
				try{
				// Each entry adds a block. For example, {"ping": {"ok": true}} adds "*** ping
				// ***<br />" followed by the JSON of {"ok": true} and "<br />".
				pluginResults.forEach((action, actionValue) -> {
					rca.append("*** ").append(action).append(" ***").append("<br />").append(TraceOrgSDKUtil.getJSON(actionValue)).append("<br />");	
				});
			}catch(Exception exception){
				_logger.error(exception);
			}	
			if(rca.length() > 0){
				correlateActionResult = rca.toString();
			}
		}
		// An empty alert context skips every template, leaving the raw alert-message, or the
		// plugin-result text when that is blank.
		if(alertContext != null && alertContext.size() > 0){
			String correlationResult = TraceOrgSDKUtil.getStringValue(alertContext.get("alert_correlation_result"));
			int monitorId = TraceOrgSDKUtil.getIntegerValue(alertContext.get("monitor_id"));
			if(alertMessage != null && alertMessage.trim().length() != 0){
				// A correlation result replaces the alert message as the body text, with any
				// plugin-result blocks appended after "<br />".
				if(correlationResult != null && correlationResult.trim().length() > 0){
					if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
						correlationResult = correlationResult + "<br />" + correlateActionResult;
					}
					if(monitorId > 0){
						// Monitor alerts put the text in the $Message$ row; other alerts use the
						// scheduled template, whose text lands after the last table row.
						alertMessage = getCorrelatedAlertEmailTemplate();
						alertMessage = alertMessage.replace("$Message$", correlationResult);	
					}else{
						alertMessage = getScheduledAlertEmailTemplate();
						alertMessage = alertMessage.replace("_ALERT_MESSAGE_", correlationResult);
					}
				}else{
					// With no correlation result, the alert message itself gets the plugin-result
					// blocks appended and fills $Message$.
					if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
						if(alertMessage.trim().length() > 0){
							alertMessage = alertMessage + "<br />" + correlateActionResult;
						}else{
							alertMessage = correlateActionResult;
						}
					}
					if(alertMessage.trim().length() > 0){
						alertMessage = getCorrelatedAlertEmailTemplate().replace("$Message$", alertMessage);
					}else{
						alertMessage = getAlertEmailTemplate();
					}
				}
				// monitor_id above 0 labels the email "Monitor Alert Notification"; anything else
				// is labelled "Trap Alert Notification".
				if(monitorId > 0){
					alertMessage = alertMessage.replace("$Notification$", "Monitor Alert Notification");
				}else{
					alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
				}
				// These are regex replacements of the $alert-*$ placeholders with values from the
				// alert context.
				alertMessage = alertMessage.replaceAll("\\$alert-id\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-id")))
										.replaceAll("\\$alert-name\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-name")))
										.replaceAll("\\$alert-severity-description\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description")))
										.replaceAll("\\$alert-severity-id\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-id")))
										.replaceAll("\\$alert-triggered-time\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-triggered-time")));
			} else {
				// Monitor alerts with no alert-message get the metric template, filled field by
				// field from the alert context.
				if(monitorId > 0) {
					String instance = TraceOrgSDKUtil.getStringValue(alertContext.get("instance_name"));
					String metricValue = TraceOrgSDKUtil.getStringValue(alertContext.get("metric_string_value"));
					String metric = TraceOrgSDKUtil.getStringValue(alertContext.get("metric_name"));
					alertMessage = getMetricAlertEmailTemplate();
					alertMessage = alertMessage.replace("$Notification$", "Monitor Alert Notification");
					alertMessage = alertMessage.replace("$MonitorName$", TraceOrgSDKUtil.getStringValue(alertContext.get("monitor-name")));
					alertMessage = alertMessage.replace("$MonitorHost$", TraceOrgSDKUtil.getStringValue(alertContext.get("source_host")));
					alertMessage = alertMessage.replace("$AttributeName$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-name")));
					alertMessage = alertMessage.replace("$Severity$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description")));
					String message ;
					// A correlation result wins. Otherwise, instance "eth0", metric "cpu",
					// severity "Critical" and value "95" give "eth0 : cpu has entered into
					// Critical state<br />with value [95]". Without an instance, the text starts
					// at the metric name.
					if(correlationResult != null && correlationResult.trim().length() > 0) {
						message = correlationResult;
					}else if(instance != null){
						if(metricValue != null){
							message = instance + " : "+metric+" has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state<br />with value ["+metricValue+"]";
						}else{
							message = instance +" : "+ metric + " has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state";	
						}
					}else if(metricValue != null){
						message = metric+" has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state<br />with value ["+metricValue+"]";
						}else{
							message = metric+" has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state";	
						}
						// Plugin-result blocks are added after the sentence on a new HTML line.
						if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
							message = message +"<br />"+correlateActionResult;
						}
						alertMessage = alertMessage.replace("$Message$", message);	
						alertMessage = alertMessage.replace("$TimeStamp$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-triggered-time")));
				}else{
					// A non-monitor alert with a correlation result uses the scheduled template;
					// otherwise the raw "message" fills the correlated template, and with neither
					// the plain alert template is used.
					if(correlationResult != null && correlationResult.trim().length() > 0){
					alertMessage = getScheduledAlertEmailTemplate();
					if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
						correlationResult = correlationResult + "<br />" + correlateActionResult;
					}
					alertMessage = alertMessage.replace("_ALERT_MESSAGE_", correlationResult);
					alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
				}else{
					String rawMessage = TraceOrgSDKUtil.getStringValue(alertContext.get("message"));
					if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
						if(rawMessage != null){
							rawMessage = rawMessage + "<br />" + correlateActionResult;
						}else{
							rawMessage = correlateActionResult;
						}
					}
					if(rawMessage != null){
						alertMessage = getCorrelatedAlertEmailTemplate();
						alertMessage = alertMessage.replace("$Message$", rawMessage);	
						alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
					}else{
						alertMessage = getAlertEmailTemplate();
						alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
					}
				}
				// Only this non-monitor branch fills the $alert-*$ placeholders, since the metric
				// template used above has none.
				alertMessage = alertMessage.replaceAll("\\$alert-id\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-id"))).
										replaceAll("\\$alert-name\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-name"))).
										replaceAll("\\$alert-severity-description\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))).
										replaceAll("\\$alert-severity-id\\$",  TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-id"))).
										replaceAll("\\$alert-triggered-time\\$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-triggered-time")));
				}
			}
		}else{
			_logger.warn(" [Alert Context is missing]");
		}
		// Covers a blank or null message whose plugin results exist, so the email is never sent
		// empty when there is text to show.
		if(correlateActionResult != null && correlateActionResult.trim().length() > 0 && (alertMessage == null || alertMessage.trim().length() == 0)){
			alertMessage = correlateActionResult;
		}
		return alertMessage;
	}

	/**
	 * Builds the plain-text ticket description used when the host supplies no alert message. It
	 * follows the same choices as getAlertMessage but joins parts with spaces instead of "<br />".
	 * monitor_id above 0 selects the monitor template, where a correlation result or a generated
	 * metric sentence fills $Message$. Other alerts get the log-flow template, filled from the
	 * correlation result or the raw "message". That template is always labelled "Trap Alert
	 * Notification".
	 */
	private static String getAlertMessageDescription(HashMap<String, Object> alertContext, HashMap<String, Object> pluginResults){
		String alertMessage = "";
		int monitorId = TraceOrgSDKUtil.getIntegerValue(alertContext.get("monitor_id"));
		String correlationResult = TraceOrgSDKUtil.getStringValue(alertContext.get("alert_correlation_result"));
		String correlateActionResult = null;
		if(pluginResults != null && pluginResults.size() > 0){
			StringBuilder rca = new StringBuilder();
			try{
				pluginResults.forEach((action, actionValue) -> {
					rca.append("*** ").append(action).append(" ***").append("<br />").append(TraceOrgSDKUtil.getJSON(actionValue)).append("<br />");	
				});
			}catch(Exception exception){
				_logger.error(exception);
			}	
			if(rca.length() > 0){
				correlateActionResult = rca.toString();
			}
		}
		if(monitorId > 0){
			alertMessage = getMonitorMessageTemplate();
			alertMessage = alertMessage.replace("$Notification$", "Monitor Alert Notification");
			alertMessage = alertMessage.replace("$MonitorName$", TraceOrgSDKUtil.getStringValue(alertContext.get("monitor-name")));
			alertMessage = alertMessage.replace("$MonitorHost$", TraceOrgSDKUtil.getStringValue(alertContext.get("source_host")));
			String instance = TraceOrgSDKUtil.getStringValue(alertContext.get("instance_name"));
			String metricValue = TraceOrgSDKUtil.getStringValue(alertContext.get("metric_string_value"));
			String metric = TraceOrgSDKUtil.getStringValue(alertContext.get("metric_name"));
			String message ;
			if(correlationResult != null && correlationResult.trim().length() > 0) {
				message = correlationResult;
			}else if(instance != null){
				if(metricValue != null){
					// For instance "eth0", metric "cpu", severity "Critical" and value "95", the
					// text reads "eth0 : cpu has entered into Critical state with value [95]".
					message = instance + " : "+metric+" has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state with value ["+metricValue+"]";
				}else{
					message = instance +" : "+ metric + " has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state";	
				}
			}else{
				if(metricValue != null){
					message = metric+" has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state with value ["+metricValue+"]";
				}else{
					message = metric+" has entered into "+TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description"))+" state";	
				}
			}
			// Plugin-result blocks keep their "<br />" markers here, and createAlarmTicket later
			// turns each of them into a space.
			if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
				message = message + " " + correlateActionResult;
			}
			alertMessage = alertMessage.replace("$Message$", message);
			alertMessage = alertMessage.replace("$Severity$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description")));
			alertMessage = alertMessage.replace("$TimeStamp$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-triggered-time")));
		}else{
			// Non-monitor alerts carry no monitor name or host, so this template has an alert-name
			// line instead.
			alertMessage = getLogFlowMessageTemplate();
			if(correlationResult != null && correlationResult.trim().length() > 0){
				if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
					correlationResult = correlationResult + " " + correlateActionResult;
				}
				alertMessage = alertMessage.replace("$Message$", correlationResult);
				alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
			}else{
				String rawMessage = TraceOrgSDKUtil.getStringValue(alertContext.get("message"));
				if(correlateActionResult != null && correlateActionResult.trim().length() > 0){
					if(rawMessage != null){
						rawMessage = rawMessage + " " + correlateActionResult;
					}else{
						rawMessage = correlateActionResult;
					}
				}
				if(rawMessage != null){
					alertMessage = alertMessage.replace("$Message$", rawMessage);
					alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
				}else{
					// With no message at all, the placeholder is cleared so no literal "$Message$"
					// reaches the ticket.
					alertMessage = alertMessage.replace("$Message$", "");
					alertMessage = alertMessage.replace("$Notification$", "Trap Alert Notification");
				}
			}
			alertMessage = alertMessage.replace("$Severity$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-severity-description")));
			alertMessage = alertMessage.replace("$AlertName$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-name")));
			alertMessage = alertMessage.replace("$TimeStamp$", TraceOrgSDKUtil.getStringValue(alertContext.get("alert-triggered-time")));
		}
		return alertMessage;
	}
	
	/**
	 * Fetches a token for viewTicket from url plus "/api/oauth/token" with a fixed 60-second
	 * timeout. It uses the same Basic client credentials and password grant as the private
	 * overload. It accepts any non-empty body that has access_token, whatever the status code, and
	 * does not write the token to the cache. Failures return null.
	 */
	public static String getAccessToken(HashMap<String, Object> userInformation) {
		String token = null;
		try {
			byte[] encoded = Base64.encodeBase64(TraceOrgSDKUtil.getStringValue(userInformation.get("clientid")+":"+userInformation.get("clientsecret")).getBytes());
			_logger.debugIntegration("New client credentials encoded");
			// The timeout comes from parsing the string "60", so view requests do not use the
			// plugin's configured timeout.
			TraceOrgHTTPUtil httpUtil = new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(userInformation.get("url"))+"/api/oauth/token", TraceOrgSDKUtil.getIntegerValue("60"));
			if(httpUtil.init()) {
				// The same URL-encoded username, password and grant_type form as the cached-token
				// path.
				String parameters = "username="+URLEncoder.encode(String.valueOf(TraceOrgSDKUtil.getStringValue(userInformation.get("username"))), "UTF-8")
				+"&password="+URLEncoder.encode(String.valueOf(TraceOrgSDKUtil.getStringValue(userInformation.get("password"))), "UTF-8")
				+"&grant_type=password";				
				HashMap<String, Object>httpResponse = httpUtil.executeGetRequestWithParams("Basic",new String(encoded),parameters,false);
				if(httpResponse != null && httpResponse.containsKey("url-content") && httpResponse.get("url-content") != null && !TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")).isEmpty()) {
					HashMap<String, Object> urlContent = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(httpResponse.get("url-content")));
					if(urlContent != null && urlContent.containsKey("access_token") && urlContent.get("access_token") != null && !TraceOrgSDKUtil.getStringValue(urlContent.get("access_token")).isEmpty()) {
						token = TraceOrgSDKUtil.getStringValue(urlContent.get("access_token"));
						_logger.debugIntegration("New access token generated");
					}
				} else {
					_logger.debugIntegration("Fail to Generate Access Token, sending email to "+userInformation.get("email"));
					HashMap<String, Object> mailServerContext = (HashMap<String, Object>) userInformation.get("mail-server-context");		
					if(mailServerContext != null && mailServerContext.size() > 0) {
					}
				}
			}
		} catch (Exception exception) {
			_logger.error(exception);
		}
		return token;
	 }
	
	/**
	 * Answers a view request. It reads the connection settings from "plugin-params" and fetches a
	 * new token on every call. It then reads url plus "/api/request/" plus the ticket id and
	 * returns selected ticket fields as JSON. It returns null when the context is empty, the reply
	 * has no content or anything throws. The "url" field is copied from the request's
	 * "ticket-url", not from the reply.
	 */
	public String viewTicket(HashMap<String, Object> actionContext) throws Exception{
		String result = null;
		try{
			if(actionContext != null && actionContext.size() > 0){
				HashMap<String, Object> userInformation = (HashMap<String, Object>) actionContext.get("plugin-params");
				// No cached token is used here, so every view costs a token request; a null token
				// is still sent as the Bearer value.
				String token = getAccessToken(userInformation);
				HashMap<String, Object> response = null;
				TraceOrgHTTPUtil httpUtil = new TraceOrgHTTPUtil(TraceOrgSDKUtil.getStringValue(userInformation.get("url"))+"/api/request/"+actionContext.get("ticket-id"));
				if(httpUtil.init()){
					// The same address is passed to both the constructor and the GET call.
					response = httpUtil.executeGetRequest(TraceOrgSDKUtil.getStringValue(userInformation.get("url"))+"/api/request/"+actionContext.get("ticket-id"),"Bearer",token);
				}
				if(response != null && response.get("url-content") != null){
					HashMap<String, Object> ticketResponse = TraceOrgSDKUtil.deserialize(TraceOrgSDKUtil.getStringValue(response.get("url-content")));
					HashMap<String, Object> fieldValueDetails = new HashMap<String, Object>();
					HashMap<String, Object> statusDetails = new HashMap<String, Object>();
					if(ticketResponse.containsKey("fieldValueDetails")) {
						fieldValueDetails = TraceOrgSDKUtil.getMapValue(ticketResponse.get("fieldValueDetails"));
					}
					if(fieldValueDetails != null && !fieldValueDetails.isEmpty()){
						// The status sits under the string key "1" of fieldValueDetails, so {"1":
						// {"stringValue": "Open"}} yields status "Open".
						statusDetails = TraceOrgSDKUtil.getMapValue(fieldValueDetails.get(TraceOrgSDKUtil.getStringValue(1)));
					}
					HashMap<String, Object> urlData = new HashMap<String, Object>();
					if(ticketResponse.containsKey("id") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("id")) != null){
						urlData.put("ticketId", TraceOrgSDKUtil.getStringValue(ticketResponse.get("id")));
					}
					if(statusDetails != null && !statusDetails.isEmpty() && statusDetails.containsKey("stringValue") && TraceOrgSDKUtil.getStringValue(statusDetails.get("stringValue")) != null && !TraceOrgSDKUtil.getStringValue(statusDetails.get("stringValue")).isEmpty()){
						urlData.put("status", TraceOrgSDKUtil.getStringValue(statusDetails.get("stringValue")));
					}else{
						// A missing or empty status string is reported as "Close".
						urlData.put("status", "Close");
					}
					if(ticketResponse.containsKey("name") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("name")) != null){
						urlData.put("name", TraceOrgSDKUtil.getStringValue(ticketResponse.get("name")));
					}
					if(ticketResponse.containsKey("requesterName") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("requesterName")) != null){
						urlData.put("requesterName", TraceOrgSDKUtil.getStringValue(ticketResponse.get("requesterName")));
					}
					if(ticketResponse.containsKey("impact") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("impact")) != null){
						urlData.put("impact", TraceOrgSDKUtil.getStringValue(ticketResponse.get("impact")));
					}
					if(ticketResponse.containsKey("priority") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("priority")) != null){
						urlData.put("priority", TraceOrgSDKUtil.getStringValue(ticketResponse.get("priority")));
					}
					if(ticketResponse.containsKey("urgency") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("urgency")) != null){
						urlData.put("urgency", TraceOrgSDKUtil.getStringValue(ticketResponse.get("urgency")));
					}
					if(ticketResponse.containsKey("subject") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("subject")) != null){
						urlData.put("subject", TraceOrgSDKUtil.getStringValue(ticketResponse.get("subject")));
					}
					if(ticketResponse.containsKey("description") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("description")) != null){
						urlData.put("description", TraceOrgSDKUtil.getStringValue(ticketResponse.get("description")));
					}
					if(ticketResponse.containsKey("tags") && TraceOrgSDKUtil.getStringValue(ticketResponse.get("tags")) != null){
						// Tags arrive as a JSON array and are joined with commas, so ["db",
						// "prod"] becomes "db,prod".
						ArrayList<String> tags = (ArrayList<String>) ticketResponse.get("tags");
						urlData.put("tags", StringUtils.join(tags, ","));
					}
					urlData.put("url", actionContext.get("ticket-url"));
					result = TraceOrgSDKUtil.getJSON(urlData);
				}
			}
		}catch(Exception exception){
			_logger.error(exception);
		}
		return result;
	}
	
	/**
	 * A plain-text template for non-monitor alerts, with one field per line split by the platform
	 * line separator; callers fill $Notification$, $Severity$, $AlertName$, $Message$ and
	 * $TimeStamp$.
	 */
	private static String getLogFlowMessageTemplate(){
		String message = "Notification Type : $Notification$"
		+System.getProperty("line.separator")
		+ "Severity : $Severity$"
		+System.getProperty("line.separator")
		+ "Alert Name : $AlertName$"
		+System.getProperty("line.separator")
		+ "Alert Message : $Message$"
		+System.getProperty("line.separator")
		+ "TimeStamp : $TimeStamp$";
		return message;
	}

	/**
	 * A plain-text template for monitor alerts that adds monitor name and host lines;
	 * getAlertMessageDescription fills each placeholder with String.replace.
	 */
	private static String getMonitorMessageTemplate(){
		String message = "Notification Type : $Notification$"
		+System.getProperty("line.separator")
		+ "Monitor Name : $MonitorName$"
		+System.getProperty("line.separator")
		+ "IP Address/DNS Name : $MonitorHost$"
		+System.getProperty("line.separator")
		+ "Severity : $Severity$"
		+System.getProperty("line.separator")
		+ "Alert Message : $Message$"
		+System.getProperty("line.separator")
		+ "TimeStamp : $TimeStamp$";
		return message;
	}
	
	/**
	 * The HTML email body for monitor metric alerts, with $Notification$, $MonitorName$,
	 * $MonitorHost$, $AttributeName$, $Severity$, $Message$ and $TimeStamp$ rows, each filled by a
	 * literal replace in getAlertMessage.
	 */
	private static String getMetricAlertEmailTemplate(){
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
		"<html>\n" +
		"<head>\n" +
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
		"<meta property=\"og:title\" content=\"*|MC:SUBJECT|*\" />\n" +
		"<title>*|MC:SUBJECT|*</title>\n" +
		"<style type=\"text/css\">\n" +
		"body {\n" +
		"\tmargin:0px;\n" +
		"\tpadding:0px;\n" +
		"\tbackground:#fff;\n" +
		"\tfont-family:Arial, Helvetica, sans-serif;\n" +
		"\tfont-size:11px;\n" +
		"}\n" +
		"#wrapper {\n" +
		"\twidth:600px;\n" +
		"\tmargin:0px auto;\n" +
		"\tpadding:0px;\n" +
		"}\n" +
		".main-part {\n" +
		"\twidth:100%;\n" +
		"\theight:auto;\n" +
		"\tfloat:left;\n" +
		"\tpadding:10px;\n" +
		"\tmargin-top:10px;\n" +
		"\tborder:solid 1px #e6e6e6;\n" +
		"\t-moz-box-shadow: 0px 2px 4px #909090;\n" +
		"\t-webkit-box-shadow:0px 2px 1px #909090;\n" +
		"\tbox-shadow: 0px 2px 4px #909090;\n" +
		"}\n" +
		".title {\n" +
		"\twidth:98%;\n" +
		"\theight:auto;\n" +
		"\tpadding:5px 0px 10px 8px;\n" +
		"\tborder-bottom:solid 1px #e6e6e6;\n" +
		"\tfont-family:Arial, Helvetica, sans-serif;\n" +
		"\tfont-size:22px;\n" +
		"\tfont-weight:normal;\n" +
		"\tcolor:#464646;\n" +
		"}\n" +
		".footer {\n" +
		"\twidth:98%;\n" +
		"\theight:15px;\n" +
		"\tborder-top:solid 1px #e6e6e6;\n" +
		"\tpadding:5px 0px 0px 8px;\n" +
		"}\n" +
		".footer a {\n" +
		"\tfont-size:10px;\n" +
		"\tfont-weight:normal;\n" +
		"\ttext-decoration:none;\n" +
		"\tcolor:#000;\n" +
		"\tpadding-right:10px;\n" +
		"}\n" +
		".footer a:hover {\n" +
		"\tfont-size:10px;\n" +
		"\tfont-weight:normal;\n" +
		"\ttext-decoration:underline;\n" +
		"\tcolor:#000;\n" +
		"\tpadding-right:10px;\n" +
		"}\n" +
		".normal-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground:#76d247;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".warning-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground:#f9c951;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".critical-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground-color:#e9291c;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".unknown-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground-color:#848484;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_3 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#e9291c;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_1 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground:#76d247;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_4 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#848484;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_2 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#f9c951;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		"</style>\n" +
		"</head>\n" +
		"<body>\n" +
		"<div id=\"wrapper\">\n" +
		"  <div class=\"main-part\">\n" +
		"    <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n" +
		"      <tr>\n" +
		"        <td align=\"left\" valign=\"top\"><div class=\"title\">*** Belbera ***</div></td>\n" +
		"      </tr>\n" +
		"      <tr>\n" +
		"        <td align=\"left\" valign=\"top\"><table width=\"100%\" border=\"0\" align=\"left\" cellpadding=\"8\" cellspacing=\"0\">\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Notification Type</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$Notification$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Monitor Name</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$MonitorName$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>IP Address/DNS Name</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$MonitorHost$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td align=\"left\" valign=\"middle\"><strong>Alert Name</strong></td>\n" +
		"              <td align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td align=\"left\" valign=\"middle\">$AttributeName$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td align=\"left\" valign=\"middle\"><strong>Severity</strong></td>\n" +
		"              <td align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td align=\"left\" valign=\"middle\">$Severity$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td align=\"left\" valign=\"middle\"><strong>Alert Message</strong></td>\n" +
		"              <td align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td align=\"left\" valign=\"middle\">$Message$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td align=\"left\" valign=\"middle\"><strong>TimeStamp</strong></td>\n" +
		"              <td align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td align=\"left\" valign=\"middle\">$TimeStamp$</td>\n" +
		"            </tr>\n" +
		"          </table></td>\n" +
		"      </tr>\n" +
		"      <tr>\n" +
		"      </tr>\n" +
		"    </table>\n" +
		"  </div>\n" +
		"</div>\n" +
		"</body>\n" +
		"</html>";
	}

	/**
	 * The HTML body used when message text is available. Its $Notification$ and $Message$
	 * placeholders take literal replaces, while $alert-name$, $alert-severity-description$ and
	 * $alert-triggered-time$ are filled by the regex replaceAll chain.
	 */
	private static String getCorrelatedAlertEmailTemplate(){
	return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
	"<html>\n" +
	"<head>\n" +
	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
	"<meta property=\"og:title\" content=\"*|MC:SUBJECT|*\" />\n" +
	"<title>*|MC:SUBJECT|*</title>\n" +
	"<style type=\"text/css\">\n" +
	"body {\n" +
	"\tmargin:0px;\n" +
	"\tpadding:0px;\n" +
	"\tbackground:#fff;\n" +
	"\tfont-family:Arial, Helvetica, sans-serif;\n" +
	"\tfont-size:11px;\n" +
	"}\n" +
	"#wrapper {\n" +
	"\twidth:600px;\n" +
	"\tmargin:0px auto;\n" +
	"\tpadding:0px;\n" +
	"}\n" +
	".main-part {\n" +
	"\twidth:100%;\n" +
	"\theight:auto;\n" +
	"\tfloat:left;\n" +
	"\tpadding:10px;\n" +
	"\tmargin-top:10px;\n" +
	"\tborder:solid 1px #e6e6e6;\n" +
	"\t-moz-box-shadow: 0px 2px 4px #909090;\n" +
	"\t-webkit-box-shadow:0px 2px 1px #909090;\n" +
	"\tbox-shadow: 0px 2px 4px #909090;\n" +
	"}\n" +
	".title {\n" +
	"\twidth:98%;\n" +
	"\theight:auto;\n" +
	"\tpadding:5px 0px 10px 8px;\n" +
	"\tborder-bottom:solid 1px #e6e6e6;\n" +
	"\tfont-family:Arial, Helvetica, sans-serif;\n" +
	"\tfont-size:22px;\n" +
	"\tfont-weight:normal;\n" +
	"\tcolor:#464646;\n" +
	"}\n" +
	".footer {\n" +
	"\twidth:98%;\n" +
	"\theight:15px;\n" +
	"\tborder-top:solid 1px #e6e6e6;\n" +
	"\tpadding:5px 0px 0px 8px;\n" +
	"}\n" +
	".footer a {\n" +
	"\tfont-size:10px;\n" +
	"\tfont-weight:normal;\n" +
	"\ttext-decoration:none;\n" +
	"\tcolor:#000;\n" +
	"\tpadding-right:10px;\n" +
	"}\n" +
	".footer a:hover {\n" +
	"\tfont-size:10px;\n" +
	"\tfont-weight:normal;\n" +
	"\ttext-decoration:underline;\n" +
	"\tcolor:#000;\n" +
	"\tpadding-right:10px;\n" +
	"}\n" +
	".normal-icon {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tborder-radius:7px;\n" +
	"\tbackground:#76d247;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".warning-icon {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tborder-radius:7px;\n" +
	"\tbackground:#f9c951;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".critical-icon {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tborder-radius:7px;\n" +
	"\tbackground-color:#e9291c;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".unknown-icon {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tborder-radius:7px;\n" +
	"\tbackground-color:#848484;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".s_3 {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tbackground-color:#e9291c;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".s_1 {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tbackground:#76d247;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".s_4 {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tbackground-color:#848484;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	".s_2 {\n" +
	"\twidth:14px;\n" +
	"\theight:14px;\n" +
	"\tbackground-color:#f9c951;\n" +
	"\tfloat:left;\n" +
	"}\n" +
	"</style>\n" +
	"</head>\n" +
	"<body>\n" +
	"<div id=\"wrapper\">\n" +
	"  <div class=\"main-part\">\n" +
	"    <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n" +
	"      <tr>\n" +
	"        <td align=\"left\" valign=\"top\"><div class=\"title\">*** Belbera ***</div></td>\n" +
	"      </tr>\n" +
	"      <tr>\n" +
	"        <td align=\"left\" valign=\"top\"><table width=\"100%\" border=\"0\" align=\"left\" cellpadding=\"8\" cellspacing=\"0\">\n" +
	"            <tr>\n" +
	"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Notification Type</strong></td>\n" +
	"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
	"              <td width=\"70%\" align=\"left\" valign=\"middle\">$Notification$</td>\n" +
	"            </tr>\n" +
	"            <tr>\n" +
	"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Alert Name</strong></td>\n" +
	"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
	"              <td width=\"70%\" align=\"left\" valign=\"middle\">$alert-name$</td>\n" +
	"            </tr>\n" +
	"            <tr>\n" +
	"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Alert Severity</strong></td>\n" +
	"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
	"              <td width=\"70%\" align=\"left\" valign=\"middle\">$alert-severity-description$</td>\n" +
	"            </tr>\n" +
	"            <tr>\n" +
	"              <td align=\"left\" valign=\"middle\"><strong>Alert Message</strong></td>\n" +
	"              <td align=\"left\" valign=\"middle\">:</td>\n" +
	"              <td align=\"left\" valign=\"middle\">$Message$</td>\n" +
	"            </tr>\n" +
	"            <tr>\n" +
	"              <td align=\"left\" valign=\"middle\"><strong>Alert Triggered Time</strong></td>\n" +
	"              <td align=\"left\" valign=\"middle\">:</td>\n" +
	"              <td align=\"left\" valign=\"middle\">$alert-triggered-time$</td>\n" +
	"            </tr>\n" +
	"          </table></td>\n" +
	"      </tr>\n" +
	"      <tr>\n" +
	"      </tr>\n" +
	"    </table>\n" +
	"  </div>\n" +
	"</div>\n" +
	"</body>\n" +
	"</html>";
}
/**
 * The HTML body used when there is no message text at all, so it has no $Message$ row, only
 * notification type, alert name, severity and triggered time.
 */
private static String getAlertEmailTemplate(){
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
		"<html>\n" +
		"<head>\n" +
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
		"<meta property=\"og:title\" content=\"*|MC:SUBJECT|*\" />\n" +
		"<title>*|MC:SUBJECT|*</title>\n" +
		"<style type=\"text/css\">\n" +
		"body {\n" +
		"\tmargin:0px;\n" +
		"\tpadding:0px;\n" +
		"\tbackground:#fff;\n" +
		"\tfont-family:Arial, Helvetica, sans-serif;\n" +
		"\tfont-size:11px;\n" +
		"}\n" +
		"#wrapper {\n" +
		"\twidth:600px;\n" +
		"\tmargin:0px auto;\n" +
		"\tpadding:0px;\n" +
		"}\n" +
		".main-part {\n" +
		"\twidth:100%;\n" +
		"\theight:auto;\n" +
		"\tfloat:left;\n" +
		"\tpadding:10px;\n" +
		"\tmargin-top:10px;\n" +
		"\tborder:solid 1px #e6e6e6;\n" +
		"\t-moz-box-shadow: 0px 2px 4px #909090;\n" +
		"\t-webkit-box-shadow:0px 2px 1px #909090;\n" +
		"\tbox-shadow: 0px 2px 4px #909090;\n" +
		"}\n" +
		".title {\n" +
		"\twidth:98%;\n" +
		"\theight:auto;\n" +
		"\tpadding:5px 0px 10px 8px;\n" +
		"\tborder-bottom:solid 1px #e6e6e6;\n" +
		"\tfont-family:Arial, Helvetica, sans-serif;\n" +
		"\tfont-size:22px;\n" +
		"\tfont-weight:normal;\n" +
		"\tcolor:#464646;\n" +
		"}\n" +
		".footer {\n" +
		"\twidth:98%;\n" +
		"\theight:15px;\n" +
		"\tborder-top:solid 1px #e6e6e6;\n" +
		"\tpadding:5px 0px 0px 8px;\n" +
		"}\n" +
		".footer a {\n" +
		"\tfont-size:10px;\n" +
		"\tfont-weight:normal;\n" +
		"\ttext-decoration:none;\n" +
		"\tcolor:#000;\n" +
		"\tpadding-right:10px;\n" +
		"}\n" +
		".footer a:hover {\n" +
		"\tfont-size:10px;\n" +
		"\tfont-weight:normal;\n" +
		"\ttext-decoration:underline;\n" +
		"\tcolor:#000;\n" +
		"\tpadding-right:10px;\n" +
		"}\n" +
		".normal-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground:#76d247;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".warning-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground:#f9c951;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".critical-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground-color:#e9291c;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".unknown-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground-color:#848484;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_3 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#e9291c;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_1 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground:#76d247;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_4 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#848484;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_2 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#f9c951;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		"</style>\n" +
		"</head>\n" +
		"<body>\n" +
		"<div id=\"wrapper\">\n" +
		"  <div class=\"main-part\">\n" +
		"    <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n" +
		"      <tr>\n" +
		"        <td align=\"left\" valign=\"top\"><div class=\"title\">*** Belbera ***</div></td>\n" +
		"      </tr>\n" +
		"      <tr>\n" +
		"        <td align=\"left\" valign=\"top\"><table width=\"100%\" border=\"0\" align=\"left\" cellpadding=\"8\" cellspacing=\"0\">\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Notification Type</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$Notification$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Alert Name</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$alert-name$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Alert Severity</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$alert-severity-description$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td align=\"left\" valign=\"middle\"><strong>Alert Triggered Time</strong></td>\n" +
		"              <td align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td align=\"left\" valign=\"middle\">$alert-triggered-time$</td>\n" +
		"            </tr>\n" +
		"          </table></td>\n" +
		"      </tr>\n" +
		"      <tr>\n" +
		"      </tr>\n" +
		"    </table>\n" +
		"  </div>\n" +
		"</div>\n" +
		"</body>\n" +
		"</html>";
}



	/**
	 * The HTML body for correlation results. _ALERT_MESSAGE_ sits right after the last table row's
	 * closing tag, so the correlation text is placed inside the table after the triggered-time
	 * row.
	 */
	private static String getScheduledAlertEmailTemplate(){
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
		"<html>\n" +
		"<head>\n" +
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
		"<meta property=\"og:title\" content=\"*|MC:SUBJECT|*\" />\n" +
		"<title>*|MC:SUBJECT|*</title>\n" +
		"<style type=\"text/css\">\n" +
		"body {\n" +
		"\tmargin:0px;\n" +
		"\tpadding:0px;\n" +
		"\tbackground:#fff;\n" +
		"\tfont-family:Arial, Helvetica, sans-serif;\n" +
		"\tfont-size:11px;\n" +
		"}\n" +
		"#wrapper {\n" +
		"\twidth:600px;\n" +
		"\tmargin:0px auto;\n" +
		"\tpadding:0px;\n" +
		"}\n" +
		".main-part {\n" +
		"\twidth:100%;\n" +
		"\theight:auto;\n" +
		"\tfloat:left;\n" +
		"\tpadding:10px;\n" +
		"\tmargin-top:10px;\n" +
		"\tborder:solid 1px #e6e6e6;\n" +
		"\t-moz-box-shadow: 0px 2px 4px #909090;\n" +
		"\t-webkit-box-shadow:0px 2px 1px #909090;\n" +
		"\tbox-shadow: 0px 2px 4px #909090;\n" +
		"}\n" +
		".title {\n" +
		"\twidth:98%;\n" +
		"\theight:auto;\n" +
		"\tpadding:5px 0px 10px 8px;\n" +
		"\tborder-bottom:solid 1px #e6e6e6;\n" +
		"\tfont-family:Arial, Helvetica, sans-serif;\n" +
		"\tfont-size:22px;\n" +
		"\tfont-weight:normal;\n" +
		"\tcolor:#464646;\n" +
		"}\n" +
		".footer {\n" +
		"\twidth:98%;\n" +
		"\theight:15px;\n" +
		"\tborder-top:solid 1px #e6e6e6;\n" +
		"\tpadding:5px 0px 0px 8px;\n" +
		"}\n" +
		".footer a {\n" +
		"\tfont-size:10px;\n" +
		"\tfont-weight:normal;\n" +
		"\ttext-decoration:none;\n" +
		"\tcolor:#000;\n" +
		"\tpadding-right:10px;\n" +
		"}\n" +
		".footer a:hover {\n" +
		"\tfont-size:10px;\n" +
		"\tfont-weight:normal;\n" +
		"\ttext-decoration:underline;\n" +
		"\tcolor:#000;\n" +
		"\tpadding-right:10px;\n" +
		"}\n" +
		".normal-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground:#76d247;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".warning-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground:#f9c951;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".critical-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground-color:#e9291c;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".unknown-icon {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tborder-radius:7px;\n" +
		"\tbackground-color:#848484;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_3 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#e9291c;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_1 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground:#76d247;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_4 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#848484;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		".s_2 {\n" +
		"\twidth:14px;\n" +
		"\theight:14px;\n" +
		"\tbackground-color:#f9c951;\n" +
		"\tfloat:left;\n" +
		"}\n" +
		"</style>\n" +
		"</head>\n" +
		"<body>\n" +
		"<div id=\"wrapper\">\n" +
		"  <div class=\"main-part\">\n" +
		"    <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n" +
		"      <tr>\n" +
		"        <td align=\"left\" valign=\"top\"><div class=\"title\">*** Belbera ***</div></td>\n" +
		"      </tr>\n" +
		"      <tr>\n" +
		"        <td align=\"left\" valign=\"top\"><table width=\"100%\" border=\"0\" align=\"left\" cellpadding=\"8\" cellspacing=\"0\">\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Notification Type</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$Notification$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Alert Name</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$alert-name$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td width=\"25%\" align=\"left\" valign=\"middle\"><strong>Alert Severity</strong></td>\n" +
		"              <td width=\"5%\" align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td width=\"70%\" align=\"left\" valign=\"middle\">$alert-severity-description$</td>\n" +
		"            </tr>\n" +
		"            <tr>\n" +
		"              <td align=\"left\" valign=\"middle\"><strong>Alert Triggered Time</strong></td>\n" +
		"              <td align=\"left\" valign=\"middle\">:</td>\n" +
		"              <td align=\"left\" valign=\"middle\">$alert-triggered-time$</td>\n" +
		"            </tr>\n _ALERT_MESSAGE_" +
		"          </table></td>\n" +
		"      </tr>\n" +
		"      <tr>\n" +
		"      </tr>\n" +
		"    </table>\n" +
		"  </div>\n" +
		"</div>\n" +
		"</body>\n" +
		"</html>";
	}

	/**
	 * Replaces the static token cache with an empty map, which drops tokens cached for every
	 * instance. execute depends on this map, so init must run before the first execute.
	 */
	public void init(HashMap<String, Object> context) throws Exception {
		m_tokenDetails = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Releases nothing, so cached tokens stay in the static map until init runs again.
	 */
	public void destroy(HashMap<String, Object> context) throws Exception {

	}

}
