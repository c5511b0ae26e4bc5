/*
 * Turns a web service call action and its WSDL operation metadata into parsed request pieces when
 * the object is constructed: a header part, a body part, optional authentication expressions and a
 * map of custom HTTP header expressions. Header and body handling each dispatch on the concrete
 * request-handling type (simple, advanced, custom template or mapping) to build one
 * MessageRequestPart. The private builders read the component field to parse expressions, so the
 * constructor must set it before calling them. The fields afterwards hold parsed expressions and
 * part objects, not finished request text.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.microflows.ModelAdvancedRequestHandling;
import com.dravivo.integration.model.microflows.ModelCustomRequestHandling;
import com.dravivo.integration.model.microflows.ModelHttpHeaderEntry;
import com.dravivo.integration.model.microflows.ModelMappingRequestHandling;
import com.dravivo.integration.model.microflows.ModelSimpleRequestHandling;
import com.dravivo.integration.model.microflows.ModelWebServiceCallAction;
import com.dravivo.integration.model.microflows.ModelWebServiceOperationAdvancedParameterMapping;
import com.dravivo.integration.model.microflows.ModelWebServiceOperationSimpleParameterMapping;
import com.dravivo.integration.model.webservices.ModelOperationInfo;
import com.dravivo.integration.model.webservices.ModelPartEncoding;
import com.dravivo.integration.webservices.call.messageparts.AdvancedMessageMappingSubpart;
import com.dravivo.integration.webservices.call.messageparts.AdvancedMessagePart;
import com.dravivo.integration.webservices.call.messageparts.AdvancedMessageSubpart;
import com.dravivo.integration.webservices.call.messageparts.AdvancedMessageXMLSubpart;
import com.dravivo.integration.webservices.call.messageparts.CustomMessageRequestPart;
import com.dravivo.integration.webservices.call.messageparts.MappingRequestPart;
import com.dravivo.integration.webservices.call.messageparts.MessageRequestPart;
import com.dravivo.integration.webservices.call.messageparts.SimpleBodyPart;
import com.dravivo.integration.webservices.call.messageparts.SimpleHeaderPart;
import com.dravivo.integration.webservices.call.messageparts.SimpleMessageExpression;
import com.dravivo.languages.LanguageParser;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.model.microflows.ModelStringTemplate;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SoapRequestInfo is a container for data about a soap request. As such, it does not do anything on its own, but the
 * state of this object can be used to make an actual HTTP call.
 */
public class SoapRequestInfo
{
	public final String headerElementName;

	public final String bodyElementName;

	public final String primitiveReturnPath;

	public final String primitiveReturnType;

	public final MxExpression authenticationPasswordExpression;

	public final MxExpression authenticationUsernameExpression;

	/**
	 * Created empty at field initialisation and filled only in the constructor; keyed by header
	 * name, so a repeated key keeps the expression of its last entry, and as a HashMap it keeps no
	 * entry order.
	 */
	public final Map<String, MxExpression> customHttpHeaders = Maps.newHashMap();

	/**
	 * Exactly one of the four part kinds, chosen from the call action's header handling; any other
	 * handling type makes construction fail.
	 */
	public final MessageRequestPart headerPart;

	public final MessageRequestPart bodyPart;

	public final String soapAction;

	public final String serviceName;

	private final InternalIntegration integration;

	/**
	 * Read by every private builder below when parsing expressions and templates.
	 */
	private final LocalComponent component;

	/**
	 * <p>
	 * Constructs a SoapRequestInfo based on the provided {@link ModelOperationInfo} and {@link ModelWebServiceCallAction}.
	 * </p>
	 * @param integration - The {@link InternalIntegration} used to build the request parts.
	 * @param operationInfo - A {@link ModelOperationInfo} encapsulating metadata about the WSDL operation.
	 * @param callAction - A {@link ModelWebServiceCallAction} describing the actions to take to construct
	 * the SOAP request.
	 */
	public SoapRequestInfo(InternalIntegration integration, ModelOperationInfo operationInfo, ModelWebServiceCallAction callAction)
	{
		this.integration = integration;
		// Must come before createHeaderPart and createBodyPart, because those builders pass this
		// field to the expression parser and would otherwise see it unset.
		this.component = integration.component();
		this.serviceName = callAction.getServiceName();
		this.soapAction = operationInfo.getSoapAction();
		this.headerElementName = operationInfo.getRequestHeaderElementName();
		this.bodyElementName = operationInfo.getRequestBodyElementName();
		this.primitiveReturnPath = operationInfo.getPrimitiveReturnPath();
		this.primitiveReturnType = operationInfo.getPrimitiveReturnType();

		headerPart = createHeaderPart(callAction, headerElementName, operationInfo.getRequestBodyPartEncodings(),
				operationInfo.getRequestHeaderPartEncoding());
		// The body builder receives the whole operation info because the simple path checks
		// whether the body is encoded and both body paths read the part encodings.
		bodyPart = createBodyPart(callAction, bodyElementName, operationInfo);

		// set credentials if authentication needs to be used
		if (callAction.getHttpConfiguration().getUseAuthentication()) {
			authenticationUsernameExpression =
				LanguageParser.parseMxExpression(component, callAction.getHttpConfiguration().getHttpAuthenticationUserName());
			authenticationPasswordExpression =
				LanguageParser.parseMxExpression(component, callAction.getHttpConfiguration().getAuthenticationPassword());
		}
		else {
			// Both stay null when authentication is off, so code reading these fields has to
			// handle null.
			authenticationUsernameExpression = null;
			authenticationPasswordExpression = null;
		}

		// add custom http headers
		for (ModelHttpHeaderEntry header : callAction.getHttpConfiguration().getHeaderEntries()) {
			// Each header value is parsed as an expression here; the finished header value is not
			// computed in this class.
			customHttpHeaders.put(header.getKey(), LanguageParser.parseMxExpression(component, header.getValue()));
		}
	}

	/**
	 * Builds the header part by checking the handling's runtime type in a fixed order; the custom
	 * and mapping branches pass true as their last argument, where the body builder passes false
	 * for the same constructors.
	 */
	private MessageRequestPart createHeaderPart(ModelWebServiceCallAction callAction, String headerElementNamespace,
			List<ModelPartEncoding> xmlTypes, ModelPartEncoding wrapperXMLType)
	{
		final MessageRequestPart headerPart;
		if (callAction.getRequestHeaderHandling() instanceof ModelSimpleRequestHandling) {
			headerPart = createSimpleHeaderPart(
					(ModelSimpleRequestHandling) callAction.getRequestHeaderHandling(),
					headerElementNamespace, wrapperXMLType);
		}
		else if (callAction.getRequestHeaderHandling() instanceof ModelAdvancedRequestHandling) {
			headerPart = createAdvancedHeaderPart(
					(ModelAdvancedRequestHandling) callAction.getRequestHeaderHandling(),
					headerElementNamespace, xmlTypes);
		}
		else if (callAction.getRequestHeaderHandling() instanceof ModelCustomRequestHandling) {
			ModelStringTemplate stringTemplate = ((ModelCustomRequestHandling) callAction.getRequestHeaderHandling())
					.getTemplate();
			// The template's placeholders become a list of parsed expressions, handed over
			// together with the raw template text.
			List<MxExpression> expressions = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, stringTemplate);
			headerPart = new CustomMessageRequestPart(integration, stringTemplate.getText(), expressions, true);
		}
		else if (callAction.getRequestHeaderHandling() instanceof ModelMappingRequestHandling) {
			ModelMappingRequestHandling mappingRequestHandling = (ModelMappingRequestHandling) callAction
					.getRequestHeaderHandling();
			headerPart = new MappingRequestPart(integration, mappingRequestHandling.getMappingArgumentVariableName(),
					mappingRequestHandling.getMapping(), true);
		}
		else {
			// Fails construction for any handling type outside the four recognised kinds.
			throw new DravivoRuntimeException("unknown request handling type");
		}
		return headerPart;
	}

	private MessageRequestPart createSimpleHeaderPart(ModelSimpleRequestHandling requestHandling,
			String headerElementNamespace, ModelPartEncoding wrapperXMLType)
	{
		// Insertion order follows the order of the parameter mappings; if two checked mappings
		// share a path, the later expression replaces the earlier one but keeps the first one's
		// position.
		LinkedHashMap<String, SimpleMessageExpression> headerParts = Maps.newLinkedHashMap();
		for (ModelWebServiceOperationSimpleParameterMapping parameterMapping : requestHandling.getParameterMappings()) {

			String name = parameterMapping.getParameterPath();

			// Unchecked mappings are skipped entirely, so their arguments are never parsed.
			if (parameterMapping.getIsChecked()) {
				MxExpression dravivoExpression = LanguageParser.parseMxExpression(component, parameterMapping.getArgument());
				headerParts.put(name, new SimpleMessageExpression(dravivoExpression, parameterMapping));
			}
		}

		// The wrapper encoding passed here is the operation's request header part encoding handed
		// in by the constructor.
		return new SimpleHeaderPart(integration, headerParts, headerElementNamespace, wrapperXMLType);
	}

	/**
	 * Turns checked advanced parameter mappings into subparts, keeping the order of the mappings.
	 */
	private MessageRequestPart createAdvancedHeaderPart(ModelAdvancedRequestHandling requestHandling,
			String headerElementNamespace, List<ModelPartEncoding> xmlTypes)
	{
		List<AdvancedMessageSubpart> subparts = Lists.newArrayList();
		LinkedHashMap<String, String> xmlTypeMap = new LinkedHashMap<>();
		for (ModelPartEncoding xmlType : xmlTypes) {
			xmlTypeMap.put(xmlType.getPartName(), xmlType.getPartXsdType());
		}

		for (ModelWebServiceOperationAdvancedParameterMapping parameterMapping : requestHandling.getParameterMappings()) {
			// A non-empty argument takes precedence: a checked mapping with both an argument and a
			// mapping yields only an expression subpart, and a checked mapping with both empty
			// yields nothing.
			if (parameterMapping.getIsChecked() && !parameterMapping.getArgument().isEmpty()) {
				MxExpression mxExpression = LanguageParser.parseMxExpression(component, parameterMapping.getArgument());
				subparts.add(new AdvancedMessageMappingSubpart(integration, mxExpression, parameterMapping));
			}
			else if (parameterMapping.getIsChecked() && !parameterMapping.getMapping().isEmpty()) {
				// Header XML subparts are built with true as the final flag, body ones with false.
				subparts.add(new AdvancedMessageXMLSubpart(integration, parameterMapping
						.getMappingArgumentVariableName(), parameterMapping.getMapping(), true));
			}
		}

		return new AdvancedMessagePart(integration, subparts, headerElementNamespace);
	}

	/**
	 * Same dispatch as the header builder but driven by the body handling; custom and mapping
	 * parts get false as their last argument.
	 */
	private MessageRequestPart createBodyPart(ModelWebServiceCallAction callAction, String bodyElementNamespace,
			ModelOperationInfo operationInfo)
	{
		final MessageRequestPart bodyPart;
		if (callAction.getRequestBodyHandling() instanceof ModelSimpleRequestHandling) {
			bodyPart = createSimpleBodyPart(
					(ModelSimpleRequestHandling) callAction.getRequestBodyHandling(), bodyElementNamespace,
					operationInfo);
		}
		else if (callAction.getRequestBodyHandling() instanceof ModelAdvancedRequestHandling) {
			bodyPart = createAdvancedBodyPart(
					(ModelAdvancedRequestHandling) callAction.getRequestBodyHandling(), bodyElementNamespace,
					operationInfo);
		}
		else if (callAction.getRequestBodyHandling() instanceof ModelCustomRequestHandling) {
			ModelStringTemplate stringTemplate = ((ModelCustomRequestHandling) callAction.getRequestBodyHandling())
					.getTemplate();
			List<MxExpression> dravivoExpressions = MicroflowUtil.createMicroflowExpressionsFromTemplate(component,
					stringTemplate);
			bodyPart = new CustomMessageRequestPart(integration, stringTemplate.getText(), dravivoExpressions,
					false);
		}
		else if (callAction.getRequestBodyHandling() instanceof ModelMappingRequestHandling) {
			ModelMappingRequestHandling mappingRequestHandling = (ModelMappingRequestHandling) callAction
					.getRequestBodyHandling();
			bodyPart = new MappingRequestPart(integration, mappingRequestHandling.getMappingArgumentVariableName(),
					mappingRequestHandling.getMapping(), false);
		}
		else {
			// Unlike the header branch, this one throws a plain RuntimeException.
			throw new RuntimeException("unknown request handling type");
		}

		return bodyPart;
	}

	private MessageRequestPart createSimpleBodyPart(ModelSimpleRequestHandling requestHandling,
			String bodyElementNamespace, ModelOperationInfo operationInfo)
	{
		// Keyed by parameter path in mapping order; a duplicate path among checked mappings keeps
		// its first position but the last expression.
		LinkedHashMap<String, SimpleMessageExpression> bodyParts = Maps.newLinkedHashMap();
		for (ModelWebServiceOperationSimpleParameterMapping parameterMapping : requestHandling.getParameterMappings()) {

			String name = parameterMapping.getParameterPath();

			if (parameterMapping.getIsChecked()) {
				MxExpression dravivoExpression = LanguageParser.parseMxExpression(component, parameterMapping.getArgument());
				bodyParts.put(name, new SimpleMessageExpression(dravivoExpression, parameterMapping));
			}
		}

		// collect the XSD types of the body parts when the body is encoded
		LinkedHashMap<String, String> xmlTypeMap = Maps.newLinkedHashMap();
		// For an unencoded body the map stays empty rather than null, so SimpleBodyPart always
		// receives a map; with duplicate part names the last XSD type wins.
		if (operationInfo.getRequestBodyEncoded()) {
			for (ModelPartEncoding xmlType : operationInfo.getRequestBodyPartEncodings()) {
				xmlTypeMap.put(xmlType.getPartName(), xmlType.getPartXsdType());
			}
		}
		return new SimpleBodyPart(integration, bodyParts, bodyElementNamespace, xmlTypeMap);
	}

	private MessageRequestPart createAdvancedBodyPart(ModelAdvancedRequestHandling requestHandling,
			String bodyElementNamespace, ModelOperationInfo operationInfo)
	{
		List<AdvancedMessageSubpart> subparts = Lists.newArrayList();
		// Walks the advanced body mappings in order; each checked mapping contributes at most one
		// subpart.
		for (ModelWebServiceOperationAdvancedParameterMapping parameterMapping : requestHandling.getParameterMappings()) {

			LinkedHashMap<String, String> xmlTypeMap = new LinkedHashMap<>();
			for (ModelPartEncoding xmlType : operationInfo.getRequestBodyPartEncodings()) {
				xmlTypeMap.put(xmlType.getPartName(), xmlType.getPartXsdType());
			}

			// only add the argument or mapping when the mapping is not disabled
			if (parameterMapping.getIsChecked()) {
				// The argument is tried first; for example, a checked mapping with argument text
				// and an empty mapping yields an expression subpart, while empty argument text
				// with a non-empty mapping yields an XML subpart.
				if (!parameterMapping.getArgument().isEmpty()) {
					MxExpression dravivoExpression = LanguageParser.parseMxExpression(component, parameterMapping.getArgument());
					subparts.add(new AdvancedMessageMappingSubpart(integration, dravivoExpression, parameterMapping));
				}
				else if (!parameterMapping.getMapping().isEmpty()) {
					subparts.add(new AdvancedMessageXMLSubpart(integration, parameterMapping
							.getMappingArgumentVariableName(), parameterMapping.getMapping(), false));
				}
			}
		}

		// An empty subpart list still produces a part when no mapping is checked or none has
		// content.
		return new AdvancedMessagePart(integration, subparts, bodyElementNamespace);
	}

	/**
	 * @return The name of the SOAP service.
	 */
	public String getServiceName() {
		// Set once from the call action in the constructor.
		return serviceName;
	}
}
