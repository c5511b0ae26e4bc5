/*
 * Turns a call-web-service action and its operation info into prepared request pieces: the
 * endpoint location, optional HTTP authentication, custom HTTP header expressions, and one header
 * part and one body part. Every expression string is parsed once, in the constructor, with
 * LanguageParser against the integration's component, so the object holds parsed MxExpressions and
 * built MessageRequestPart objects rather than raw model text. The header and body builders are
 * each chosen by the runtime type of the action's request handling, which must be one of four
 * kinds: simple, complex, custom template or mapping. All fields are final and set during
 * construction; the only mutable state is the contents of customHttpHeaders, filled once from the
 * action's header entries.
 */
package com.dravivo.integration.webservices.call;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.microflows.ModelCallWebServiceAction;
import com.dravivo.integration.model.microflows.ModelComplexRequestHandling;
import com.dravivo.integration.model.microflows.ModelCustomRequestHandling;
import com.dravivo.integration.model.microflows.ModelHttpHeaderEntry;
import com.dravivo.integration.model.microflows.ModelMappingRequestHandling;
import com.dravivo.integration.model.microflows.ModelSimpleRequestHandling;
import com.dravivo.integration.model.microflows.ModelWebServiceOperationComplexParameterMapping;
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

public class SoapRequestInfo
{
    private final LocalComponent component;
    private final InternalIntegration integration;
    public final String soapAction;
    public final String serviceName;
    public final String headerElementName;
    public final String bodyElementName;
    public final String primitiveReturnPath;
    public final String primitiveReturnType;
    public final MessageRequestPart headerPart;
    public final MessageRequestPart bodyPart;
    public final MxExpression location;
    public final MxExpression authenticationUsernameExpression;
    public final MxExpression authenticationPasswordExpression;
    public final Map<String, MxExpression> customHttpHeaders = Maps.newHashMap();

    /**
     * Assignment order matters: component is set before any parsing, because location, both parts,
     * the authentication and the header expressions all parse against it, and the part builders
     * also read the integration field.
     */
    public SoapRequestInfo(InternalIntegration integration, ModelOperationInfo conf, ModelCallWebServiceAction action)
    {
        this.integration = integration;
        this.component = integration.component();
        // The service name comes from the action, while the SOAP action, element names and
        // primitive return details come from the operation info.
        this.serviceName = action.getServiceName();
        this.soapAction = conf.getSoapAction();
        this.headerElementName = conf.getRequestHeaderElementName();
        this.bodyElementName = conf.getRequestBodyElementName();
        this.primitiveReturnPath = conf.getPrimitiveReturnPath();
        this.primitiveReturnType = conf.getPrimitiveReturnType();
        this.location = LanguageParser.parseMxExpression(component, action.getLocation());
        this.headerPart = this.createHeaderPart(action, headerElementName, conf.getRequestBodyPartEncodings(), conf.getRequestHeaderPartEncoding());
        this.bodyPart = this.createBodyPart(action, this.bodyElementName, conf);

        // When HTTP authentication is off, both credential expressions are null rather than empty
        // expressions.
        if (action.getHttpConfiguration().getUseHttpAuthentication())
        {
            this.authenticationUsernameExpression = LanguageParser.parseMxExpression(component, action.getHttpConfiguration().getHttpAuthenticationUserName());
            this.authenticationPasswordExpression = LanguageParser.parseMxExpression(component, action.getHttpConfiguration().getHttpAuthenticationPassword());
        }
        else
        {
            this.authenticationUsernameExpression = null;
            this.authenticationPasswordExpression = null;
        }

        // Header entries go into a HashMap, so a repeated key keeps only its last value, and
        // iteration order does not follow the model's entry order.
        for (ModelHttpHeaderEntry entry : action.getHttpConfiguration().getHttpHeaderEntries())
        {
            this.customHttpHeaders.put(entry.getKey(), LanguageParser.parseMxExpression(component, entry.getValue()));
        }
    }
    
    /**
     * The instanceof tests run in order, and a handling of any other type, including null, falls
     * through to a DravivoRuntimeException.
     */
    private MessageRequestPart createHeaderPart(ModelCallWebServiceAction action, String headerElementName, List<ModelPartEncoding> encodings, ModelPartEncoding requestHeaderPartEncoding)
    {
        MessageRequestPart part = null;
        if (action.getRequestHeaderHandling() instanceof ModelSimpleRequestHandling)
        {
            part = createSimpleHeaderPart((ModelSimpleRequestHandling) action.getRequestHeaderHandling(), headerElementName, requestHeaderPartEncoding);
        }
        else if (action.getRequestHeaderHandling() instanceof ModelComplexRequestHandling)
        {
            part = createAdvancedHeaderPart((ModelComplexRequestHandling) action.getRequestHeaderHandling(), headerElementName, encodings);
        }
        else if (action.getRequestHeaderHandling() instanceof ModelCustomRequestHandling)
        {
            // The template text is kept as written, together with the expressions MicroflowUtil
            // extracts from it; the final flag is true here, as it is in the body's custom branch.
            ModelStringTemplate template = ((ModelCustomRequestHandling) action.getRequestHeaderHandling()).getTemplate();
            List<MxExpression> expressions = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, template);
            part = new CustomMessageRequestPart(integration, template.getText(), expressions, true);

        }
        else if (action.getRequestHeaderHandling() instanceof ModelMappingRequestHandling)
        {
            ModelMappingRequestHandling item = ((ModelMappingRequestHandling) action.getRequestHeaderHandling());

            // A mapping request carries only the variable name and mapping id; the final flag is
            // true for the header, while the body's mapping branch passes false.
            part = new MappingRequestPart(integration, item.getMappingVariableName(), item.getMappingId(), true);
        }
        else
        {
            throw new DravivoRuntimeException("unknown request handling type");
        }
        return part;
    }

    /**
     * Collects only checked parameter mappings, keyed by parameter path in model order. On a
     * repeated path the LinkedHashMap keeps the first position but takes the later expression:
     * paths a, b, a give keys a and b, with a bound to the third mapping.
     */
    private MessageRequestPart createSimpleHeaderPart(ModelSimpleRequestHandling handling, String headerElementName, ModelPartEncoding requestHeaderPartEncoding)
    {
        LinkedHashMap<String, SimpleMessageExpression> mappings = Maps.newLinkedHashMap();
        for (ModelWebServiceOperationSimpleParameterMapping mapping : handling.getParameterMappings())
        {
            String path = mapping.getParameterPath();

            if (mapping.getIsChecked())
            {
                MxExpression expression = LanguageParser.parseMxExpression(component, mapping.getArgument());
                mappings.put(path, new SimpleMessageExpression(expression, mapping));
            }
        }

        return new SimpleHeaderPart(integration, mappings, headerElementName, requestHeaderPartEncoding);
    }

    /**
     * Builds at most one subpart per parameter mapping, in model order. A non-empty argument wins
     * and becomes a parsed-expression subpart; otherwise a non-empty mapping becomes an XML
     * subpart with flag true; when both are empty, nothing is added.
     */
    private MessageRequestPart createAdvancedHeaderPart(ModelComplexRequestHandling handling, String rootname, List<ModelPartEncoding> requestBodyPartEncodings)
    {
        List<AdvancedMessageSubpart> parts = Lists.newArrayList();
        LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();

        for (ModelPartEncoding encoding : requestBodyPartEncodings)
        {
            types.put(encoding.getPartName(), encoding.getPartXsdType());
        }

        for (ModelWebServiceOperationComplexParameterMapping mapping : handling.getParameterMappings())
        {
            if (!mapping.getArgument().isEmpty())
            {
                MxExpression expression = LanguageParser.parseMxExpression(component, mapping.getArgument());
                parts.add(new AdvancedMessageMappingSubpart(integration, expression, mapping));
            }
            else if (!mapping.getMapping().isEmpty())
            {
                parts.add(new AdvancedMessageXMLSubpart(integration, mapping.getMappingVariableName(), mapping.getMapping(), true));
            }
        }

        return new AdvancedMessagePart(integration, parts, rootname);
    }

    /**
     * Makes the same four-way choice as createHeaderPart, applied to the body handling, but an
     * unknown or null handling throws a plain RuntimeException instead of DravivoRuntimeException.
     */
    private MessageRequestPart createBodyPart(ModelCallWebServiceAction action, String bodyElementName, ModelOperationInfo conf)
    {
        MessageRequestPart part = null;
        if (action.getRequestBodyHandling() instanceof ModelSimpleRequestHandling)
        {
            part = createSimpleBodyPart((ModelSimpleRequestHandling) action.getRequestBodyHandling(), bodyElementName, conf);
        }
        else if (action.getRequestBodyHandling() instanceof ModelComplexRequestHandling)
        {
            part = createAdvancedBodyPart((ModelComplexRequestHandling) action.getRequestBodyHandling(), bodyElementName, conf);
        }
        else if (action.getRequestBodyHandling() instanceof ModelCustomRequestHandling)
        {
            ModelStringTemplate template = ((ModelCustomRequestHandling) action.getRequestBodyHandling()).getTemplate();
            List<MxExpression> expressions = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, template);
            part = new CustomMessageRequestPart(integration, template.getText(), expressions, true);
        }
        else if (action.getRequestBodyHandling() instanceof ModelMappingRequestHandling)
        {
            ModelMappingRequestHandling item = ((ModelMappingRequestHandling) action.getRequestBodyHandling());

            part = new MappingRequestPart(integration, item.getMappingVariableName(), item.getMappingId(), false);
        }
        else
        {
            throw new RuntimeException("unknown request handling type");
        }
        return part;
    }

    /**
     * Parameter collection matches createSimpleHeaderPart: only checked mappings, keyed by path,
     * with first position and last value kept on repeats.
     */
    private MessageRequestPart createSimpleBodyPart(ModelSimpleRequestHandling handling, String bodyElementName, ModelOperationInfo conf)
    {
        LinkedHashMap<String, SimpleMessageExpression> mappings = Maps.newLinkedHashMap();
        for (ModelWebServiceOperationSimpleParameterMapping mapping : handling.getParameterMappings())
        {
            String path = mapping.getParameterPath();

            if (mapping.getIsChecked())
            {
                MxExpression expression = LanguageParser.parseMxExpression(component, mapping.getArgument());
                mappings.put(path, new SimpleMessageExpression(expression, mapping));
            }
        }

        LinkedHashMap<String, String> types = Maps.newLinkedHashMap();
        // Part types are gathered only for an encoded request body, so an unencoded body hands
        // SimpleBodyPart an empty map. With encodings (x, int) and (y, string), the map is x to
        // int, then y to string; a repeated part name keeps its last type.
        if (conf.getRequestBodyEncoded())
        {
            for (ModelPartEncoding part : conf.getRequestBodyPartEncodings())
            {
                types.put(part.getPartName(), part.getPartXsdType());
            }
        }

        return new SimpleBodyPart(integration, mappings, bodyElementName, types);
    }

    private MessageRequestPart createAdvancedBodyPart(ModelComplexRequestHandling handling, String rootname, ModelOperationInfo info)
    {
        List<AdvancedMessageSubpart> parts = Lists.newArrayList();
        for (ModelWebServiceOperationComplexParameterMapping mapping : handling.getParameterMappings())
        {
            LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();

            for (ModelPartEncoding encoding : info.getRequestBodyPartEncodings())
            {
                types.put(encoding.getPartName(), encoding.getPartXsdType());
            }

            // Unchecked mappings are skipped entirely here, unlike in the header builder. Among
            // checked ones the argument again takes precedence over the mapping, and XML subparts
            // get flag false.
            if (mapping.getIsChecked())
            {
                if (!mapping.getArgument().isEmpty())
                {
                    MxExpression expression = LanguageParser.parseMxExpression(component, mapping.getArgument());
                    parts.add(new AdvancedMessageMappingSubpart(integration, expression, mapping));
                }
                else if (!mapping.getMapping().isEmpty())
                {
                    parts.add(new AdvancedMessageXMLSubpart(integration, mapping.getMappingVariableName(), mapping.getMapping(), false));
                }
            }
        }

        return new AdvancedMessagePart(integration, parts, rootname);
    }

    public String getServiceName()
    {
        return serviceName;
    }

}
